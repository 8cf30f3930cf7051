/*
 * Gives typed access to the loading footer laid out by item_loading_footer: a LinearLayout root
 * with a CircularProgressIndicator and a hint TextView. The inflate overloads hand the built view
 * to bind. bind finds both children under the root and throws if either is missing, so both fields
 * are non-null on every instance.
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
import com.google.android.material.progressindicator.CircularProgressIndicator;

public final class ItemLoadingFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CircularProgressIndicator footerIndicator;

  @NonNull
  public final TextView tvFooterHint;

  private ItemLoadingFooterBinding(@NonNull LinearLayout rootView,
      @NonNull CircularProgressIndicator footerIndicator, @NonNull TextView tvFooterHint) {
    this.rootView = rootView;
    this.footerIndicator = footerIndicator;
    this.tvFooterHint = tvFooterHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLoadingFooterBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating the footer with no parent and without attaching it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLoadingFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_loading_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLoadingFooterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // footerIndicator is looked up first, so if both children are absent the message names
    // footerIndicator and never tvFooterHint.
    missingId: {
      id = R.id.footerIndicator;
      CircularProgressIndicator footerIndicator = ViewBindings.findChildViewById(rootView, id);
      if (footerIndicator == null) {
        break missingId;
      }

      id = R.id.tvFooterHint;
      TextView tvFooterHint = ViewBindings.findChildViewById(rootView, id);
      if (tvFooterHint == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other type throws ClassCastException at this cast.
      return new ItemLoadingFooterBinding((LinearLayout) rootView, footerIndicator, tvFooterHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
