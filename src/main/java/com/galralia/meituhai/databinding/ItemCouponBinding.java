/*
 * Gives typed access to the coupon list row laid out by item_coupon, which has a LinearLayout root
 * and six TextViews. Both inflate overloads end in bind, and bind can also wrap a row view that
 * already exists. bind looks each child up by id under the root and creates an instance only when
 * all six are found, so every public field is non-null on any instance.
 */
package com.galralia.meituhai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galralia.meituhai.R;

/**
 * Coupon list item
 */
public final class ItemCouponBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnReceive;

  @NonNull
  public final TextView tvCouponName;

  @NonNull
  public final TextView tvExpireInfo;

  @NonNull
  public final TextView tvMinAmount;

  @NonNull
  public final TextView tvMoney;

  @NonNull
  public final TextView tvRemain;

  private ItemCouponBinding(@NonNull LinearLayout rootView, @NonNull TextView btnReceive,
      @NonNull TextView tvCouponName, @NonNull TextView tvExpireInfo,
      @NonNull TextView tvMinAmount, @NonNull TextView tvMoney, @NonNull TextView tvRemain) {
    this.rootView = rootView;
    this.btnReceive = btnReceive;
    this.tvCouponName = tvCouponName;
    this.tvExpireInfo = tvExpireInfo;
    this.tvMinAmount = tvMinAmount;
    this.tvMoney = tvMoney;
    this.tvRemain = tvRemain;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCouponBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and does not attach, so the root gets no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCouponBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build the root's layout params. Attaching is
    // done by hand below, so attachToParent true with a null parent throws from parent.addView.
    View root = inflater.inflate(R.layout.item_coupon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCouponBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups run in the order below, and id is set before each one. If tv_money and tv_remain are
    // both absent, the break happens at tv_money and only that id is reported.
    missingId: {
      id = R.id.btn_receive;
      TextView btnReceive = ViewBindings.findChildViewById(rootView, id);
      if (btnReceive == null) {
        break missingId;
      }

      id = R.id.tv_coupon_name;
      TextView tvCouponName = ViewBindings.findChildViewById(rootView, id);
      if (tvCouponName == null) {
        break missingId;
      }

      id = R.id.tv_expire_info;
      TextView tvExpireInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvExpireInfo == null) {
        break missingId;
      }

      id = R.id.tv_min_amount;
      TextView tvMinAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvMinAmount == null) {
        break missingId;
      }

      id = R.id.tv_money;
      TextView tvMoney = ViewBindings.findChildViewById(rootView, id);
      if (tvMoney == null) {
        break missingId;
      }

      id = R.id.tv_remain;
      TextView tvRemain = ViewBindings.findChildViewById(rootView, id);
      if (tvRemain == null) {
        break missingId;
      }

      return new ItemCouponBinding((LinearLayout) rootView, btnReceive, tvCouponName, tvExpireInfo,
          tvMinAmount, tvMoney, tvRemain);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
