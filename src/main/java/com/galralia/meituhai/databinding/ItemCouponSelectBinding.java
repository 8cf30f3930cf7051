/*
 * Gives typed access to the row for picking a coupon to use, laid out by item_coupon_select: a
 * LinearLayout root holding a check-mark ImageView and three TextViews. Instances come only from
 * bind, called directly or through either inflate overload. bind returns one only after all four
 * children are found under the root, so no field is ever null.
 */
package com.galralia.meituhai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galralia.meituhai.R;

/**
 * Select coupon to use
 */
public final class ItemCouponSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final TextView tvCouponName;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvMoney;

  /**
   * Private, so the only way to get an instance is through bind's full set of lookups.
   */
  private ItemCouponSelectBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivCheck,
      @NonNull TextView tvCouponName, @NonNull TextView tvInfo, @NonNull TextView tvMoney) {
    this.rootView = rootView;
    this.ivCheck = ivCheck;
    this.tvCouponName = tvCouponName;
    this.tvInfo = tvInfo;
    this.tvMoney = tvMoney;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCouponSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCouponSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_coupon_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCouponSelectBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Any failed lookup jumps to the shared error path below with id still set to the view just
    // searched. For example, if the check mark is absent, the error names iv_check.
    missingId: {
      id = R.id.iv_check;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.tv_coupon_name;
      TextView tvCouponName = ViewBindings.findChildViewById(rootView, id);
      if (tvCouponName == null) {
        break missingId;
      }

      id = R.id.tv_info;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tv_money;
      TextView tvMoney = ViewBindings.findChildViewById(rootView, id);
      if (tvMoney == null) {
        break missingId;
      }

      return new ItemCouponSelectBinding((LinearLayout) rootView, ivCheck, tvCouponName, tvInfo,
          tvMoney);
    }
    // A NullPointerException carrying the resource name makes a layout without a required id fail
    // while binding, not later when the field is first used.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
