/*
 * Exposes the six child views of the item_video card, two image views and four text labels, as
 * typed final fields beside its MaterialCardView root. Both inflate overloads create the layout
 * and hand the root to bind, which resolves each view by id in declaration order. bind calls the
 * private constructor only when every lookup succeeds. Otherwise it throws a NullPointerException
 * that names the first missing id.
 */
package com.galralia.meituhai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galralia.meituhai.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemVideoBinding implements ViewBinding {
  /**
   * Private so callers go through getRoot, whose return type is already MaterialCardView and needs
   * no cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivPlayIcon;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final TextView tvLevel;

  @NonNull
  public final TextView tvTime;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvViews;

  private ItemVideoBinding(@NonNull MaterialCardView rootView, @NonNull ImageView ivPlayIcon,
      @NonNull ImageView ivPoster, @NonNull TextView tvLevel, @NonNull TextView tvTime,
      @NonNull TextView tvTitle, @NonNull TextView tvViews) {
    this.rootView = rootView;
    this.ivPlayIcon = ivPlayIcon;
    this.ivPoster = ivPoster;
    this.tvLevel = tvLevel;
    this.tvTime = tvTime;
    this.tvTitle = tvTitle;
    this.tvViews = tvViews;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): with no parent, the root gets no layout params until
    // it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemVideoBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still in "id".
    int id;
    missingId: {
      // ivPlayIcon is checked before ivPoster and the four text views, so its absence is the one
      // reported even if others are missing too.
      id = R.id.ivPlayIcon;
      ImageView ivPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayIcon == null) {
        break missingId;
      }

      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.tvLevel;
      TextView tvLevel = ViewBindings.findChildViewById(rootView, id);
      if (tvLevel == null) {
        break missingId;
      }

      id = R.id.tvTime;
      TextView tvTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTime == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tvViews;
      TextView tvViews = ViewBindings.findChildViewById(rootView, id);
      if (tvViews == null) {
        break missingId;
      }

      return new ItemVideoBinding((MaterialCardView) rootView, ivPlayIcon, ivPoster, tvLevel, tvTime,
          tvTitle, tvViews);
    }
    // The label and this String share the name missingId without clashing, since Java keeps
    // statement labels apart from variable names.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
