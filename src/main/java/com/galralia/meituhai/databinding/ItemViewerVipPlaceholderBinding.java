/*
 * Binds the item_viewer_vip_placeholder layout, a FrameLayout root, to its AppCompatButton
 * btnUpgradeVip and the LinearLayout layoutNonVip. inflate builds the view and passes it to bind.
 * bind needs both children present and otherwise throws a NullPointerException naming the absent
 * id, btnUpgradeVip first when both are gone.
 */
package com.galralia.meituhai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galralia.meituhai.R;

public final class ItemViewerVipPlaceholderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatButton btnUpgradeVip;

  @NonNull
  public final LinearLayout layoutNonVip;

  /**
   * Reached only from bind, so both child fields are non-null in every instance.
   */
  private ItemViewerVipPlaceholderBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatButton btnUpgradeVip, @NonNull LinearLayout layoutNonVip) {
    this.rootView = rootView;
    this.btnUpgradeVip = btnUpgradeVip;
    this.layoutNonVip = layoutNonVip;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemViewerVipPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemViewerVipPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so layout params come from it while inflate
    // still returns the FrameLayout that bind expects.
    View root = inflater.inflate(R.layout.item_viewer_vip_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemViewerVipPlaceholderBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still in "id".
    int id;
    missingId: {
      id = R.id.btnUpgradeVip;
      AppCompatButton btnUpgradeVip = ViewBindings.findChildViewById(rootView, id);
      if (btnUpgradeVip == null) {
        break missingId;
      }

      id = R.id.layoutNonVip;
      LinearLayout layoutNonVip = ViewBindings.findChildViewById(rootView, id);
      if (layoutNonVip == null) {
        break missingId;
      }

      // The root must be a FrameLayout; the cast fails with ClassCastException otherwise, even
      // after both children were found.
      return new ItemViewerVipPlaceholderBinding((FrameLayout) rootView, btnUpgradeVip,
          layoutNonVip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
