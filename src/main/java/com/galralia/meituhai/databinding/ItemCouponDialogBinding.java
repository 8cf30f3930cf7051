/*
 * Gives typed access to the dialog's coupon row laid out by item_coupon_dialog, which has a
 * ConstraintLayout root with btn_receive, tv_expire and tv_money TextViews. The inflate overloads
 * build the view tree and hand it to bind. bind resolves the three children and throws rather than
 * return a partly filled binding.
 */
package com.galralia.meituhai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galralia.meituhai.R;

/**
 * Coupon item layout in dialog
 */
public final class ItemCouponDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnReceive;

  @NonNull
  public final TextView tvExpire;

  @NonNull
  public final TextView tvMoney;

  private ItemCouponDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnReceive, @NonNull TextView tvExpire, @NonNull TextView tvMoney) {
    this.rootView = rootView;
    this.btnReceive = btnReceive;
    this.tvExpire = tvExpire;
    this.tvMoney = tvMoney;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCouponDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached row with no parent; the three-argument form is needed when the
    // root's XML layout params must take effect.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCouponDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_coupon_dialog, parent, false);
    if (attachToParent) {
      // Attaching is left to this line rather than to the inflater, so with attachToParent true
      // the parent must be non-null or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCouponDialogBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btn_receive;
      TextView btnReceive = ViewBindings.findChildViewById(rootView, id);
      if (btnReceive == null) {
        break missingId;
      }

      id = R.id.tv_expire;
      TextView tvExpire = ViewBindings.findChildViewById(rootView, id);
      if (tvExpire == null) {
        break missingId;
      }

      id = R.id.tv_money;
      TextView tvMoney = ViewBindings.findChildViewById(rootView, id);
      if (tvMoney == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root type throws
      // ClassCastException here.
      return new ItemCouponDialogBinding((ConstraintLayout) rootView, btnReceive, tvExpire, tvMoney
          );
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
