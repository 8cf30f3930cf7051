/*
 * Binds the item_picture_grid layout, a CardView holding a picture plus an overlay frame with a
 * count label, to three typed fields. inflate creates the card and delegates to bind, which
 * resolves each child by id. bind builds the instance only when all three children exist and
 * otherwise throws with the missing view's resource name.
 */
package com.galralia.meituhai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galralia.meituhai.R;

public final class ItemPictureGridBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final ImageView ivPicture;

  @NonNull
  public final FrameLayout overlayMore;

  @NonNull
  public final TextView tvMoreCount;

  private ItemPictureGridBinding(@NonNull CardView rootView, @NonNull ImageView ivPicture,
      @NonNull FrameLayout overlayMore, @NonNull TextView tvMoreCount) {
    this.rootView = rootView;
    this.ivPicture = ivPicture;
    this.overlayMore = overlayMore;
    this.tvMoreCount = tvMoreCount;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPictureGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPictureGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only to derive layout params; attaching is done separately below so
    // the returned view is the card, not the parent.
    View root = inflater.inflate(R.layout.item_picture_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPictureGridBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still in "id".
    int id;
    missingId: {
      id = R.id.ivPicture;
      ImageView ivPicture = ViewBindings.findChildViewById(rootView, id);
      if (ivPicture == null) {
        break missingId;
      }

      id = R.id.overlayMore;
      FrameLayout overlayMore = ViewBindings.findChildViewById(rootView, id);
      if (overlayMore == null) {
        break missingId;
      }

      id = R.id.tvMoreCount;
      TextView tvMoreCount = ViewBindings.findChildViewById(rootView, id);
      if (tvMoreCount == null) {
        break missingId;
      }

      // Reached only when ivPicture, overlayMore and tvMoreCount were all found; the root must
      // also be a CardView for the cast to succeed.
      return new ItemPictureGridBinding((CardView) rootView, ivPicture, overlayMore, tvMoreCount);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message is "Missing required view with ID: " followed by the resource name, e.g. ending
    // in "id/overlayMore" when only that frame is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
