/*
 * Maps the item_user_coupon layout, whose root is a ConstraintLayout, to six typed child
 * references: the action text, a divider, a LinearLayout and three text views. An instance comes
 * either from inflate, which passes its new view to bind, or from bind directly for a view
 * inflated elsewhere. bind checks each id in turn and builds the object only when all six are
 * found, so no field is ever null. A missing id ends binding with a NullPointerException carrying
 * that id's resource name.
 */
package com.galralia.meituhai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galralia.meituhai.R;

public final class ItemUserCouponBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnAction;

  /**
   * Typed as plain View, so the lookup accepts whatever widget carries the divider id.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final LinearLayout leftAmount;

  @NonNull
  public final TextView tvExpireTime;

  @NonNull
  public final TextView tvMinAmount;

  @NonNull
  public final TextView tvMoney;

  private ItemUserCouponBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnAction,
      @NonNull View divider, @NonNull LinearLayout leftAmount, @NonNull TextView tvExpireTime,
      @NonNull TextView tvMinAmount, @NonNull TextView tvMoney) {
    this.rootView = rootView;
    this.btnAction = btnAction;
    this.divider = divider;
    this.leftAmount = leftAmount;
    this.tvExpireTime = tvExpireTime;
    this.tvMinAmount = tvMinAmount;
    this.tvMoney = tvMoney;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserCouponBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserCouponBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the flag is false so the item root, not the parent,
    // comes back for bind.
    View root = inflater.inflate(R.layout.item_user_coupon, parent, false);
    if (attachToParent) {
      // Calling this with attachToParent true and a null parent throws at addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserCouponBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still in "id".
    int id;
    missingId: {
      // btn_action is checked first, so if both it and tv_money are missing the message names
      // btn_action.
      id = R.id.btn_action;
      TextView btnAction = ViewBindings.findChildViewById(rootView, id);
      if (btnAction == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.left_amount;
      LinearLayout leftAmount = ViewBindings.findChildViewById(rootView, id);
      if (leftAmount == null) {
        break missingId;
      }

      id = R.id.tv_expire_time;
      TextView tvExpireTime = ViewBindings.findChildViewById(rootView, id);
      if (tvExpireTime == null) {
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

      // The cast needs the root to be a ConstraintLayout; any other root type fails here with
      // ClassCastException after all lookups pass.
      return new ItemUserCouponBinding((ConstraintLayout) rootView, btnAction, divider, leftAmount,
          tvExpireTime, tvMinAmount, tvMoney);
    }
    // E.g. "Missing required view with ID: com.galralia.meituhai:id/tv_money" when tv_money is the
    // first absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
