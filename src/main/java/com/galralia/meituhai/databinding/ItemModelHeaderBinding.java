/*
 * Wraps one inflated item_model_header layout so callers reach its nine child views through typed
 * final fields instead of repeated lookups. Both inflate overloads end in bind, which finds each
 * required view under the root. The private constructor is called only from bind, so every
 * instance has all fields set. bind throws as soon as one view is missing and names that view's
 * resource, so a layout that lacks an expected id fails when it is bound rather than at first use.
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

public final class ItemModelHeaderBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it as a MaterialCardView rather than a
   * plain View.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView btnCollect;

  @NonNull
  public final ShapeableImageView ivModelAvatar;

  @NonNull
  public final LinearLayout layoutFans;

  @NonNull
  public final LinearLayout layoutHeight;

  @NonNull
  public final LinearLayout layoutJob;

  @NonNull
  public final TextView tvModelFans;

  @NonNull
  public final TextView tvModelHeight;

  @NonNull
  public final TextView tvModelJob;

  @NonNull
  public final TextView tvModelName;

  /**
   * Only bind calls this, after every lookup has returned non-null.
   */
  private ItemModelHeaderBinding(@NonNull MaterialCardView rootView, @NonNull ImageView btnCollect,
      @NonNull ShapeableImageView ivModelAvatar, @NonNull LinearLayout layoutFans,
      @NonNull LinearLayout layoutHeight, @NonNull LinearLayout layoutJob,
      @NonNull TextView tvModelFans, @NonNull TextView tvModelHeight, @NonNull TextView tvModelJob,
      @NonNull TextView tvModelName) {
    this.rootView = rootView;
    this.btnCollect = btnCollect;
    this.ivModelAvatar = ivModelAvatar;
    this.layoutFans = layoutFans;
    this.layoutHeight = layoutHeight;
    this.layoutJob = layoutJob;
    this.tvModelFans = tvModelFans;
    this.tvModelHeight = tvModelHeight;
    this.tvModelJob = tvModelJob;
    this.tvModelName = tvModelName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container; use the
   * three-argument form when the card will live in a ViewGroup.
   */
  @NonNull
  public static ItemModelHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemModelHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params from parent
    // while still returning the card itself; with attach true, inflate would return parent and
    // bind would search the wrong view.
    View root = inflater.inflate(R.layout.item_model_header, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemModelHeaderBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still in "id".
    int id;
    missingId: {
      id = R.id.btnCollect;
      // Views are looked up in a fixed order, so when several are absent the error names the
      // earliest one, here btnCollect before ivModelAvatar.
      ImageView btnCollect = ViewBindings.findChildViewById(rootView, id);
      if (btnCollect == null) {
        break missingId;
      }

      id = R.id.ivModelAvatar;
      ShapeableImageView ivModelAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivModelAvatar == null) {
        break missingId;
      }

      id = R.id.layoutFans;
      LinearLayout layoutFans = ViewBindings.findChildViewById(rootView, id);
      if (layoutFans == null) {
        break missingId;
      }

      id = R.id.layoutHeight;
      LinearLayout layoutHeight = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeight == null) {
        break missingId;
      }

      id = R.id.layoutJob;
      LinearLayout layoutJob = ViewBindings.findChildViewById(rootView, id);
      if (layoutJob == null) {
        break missingId;
      }

      id = R.id.tvModelFans;
      TextView tvModelFans = ViewBindings.findChildViewById(rootView, id);
      if (tvModelFans == null) {
        break missingId;
      }

      id = R.id.tvModelHeight;
      TextView tvModelHeight = ViewBindings.findChildViewById(rootView, id);
      if (tvModelHeight == null) {
        break missingId;
      }

      id = R.id.tvModelJob;
      TextView tvModelJob = ViewBindings.findChildViewById(rootView, id);
      if (tvModelJob == null) {
        break missingId;
      }

      id = R.id.tvModelName;
      TextView tvModelName = ViewBindings.findChildViewById(rootView, id);
      if (tvModelName == null) {
        break missingId;
      }

      // rootView must itself be a MaterialCardView or this cast throws ClassCastException, even
      // when every child view was found.
      return new ItemModelHeaderBinding((MaterialCardView) rootView, btnCollect, ivModelAvatar,
          layoutFans, layoutHeight, layoutJob, tvModelFans, tvModelHeight, tvModelJob, tvModelName);
    }
    // getResourceName gives "package:type/entry", e.g. "com.galralia.meituhai:id/tvModelName" when
    // only that last view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
