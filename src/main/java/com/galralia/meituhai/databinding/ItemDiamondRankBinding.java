/*
 * Gives typed access to a diamond ranking entry laid out by item_diamond_rank: a MaterialCardView
 * root with an avatar ImageView and TextViews for diamonds, level tag, name and rank. inflate
 * builds the card and passes it to bind. bind finds the five children under the root and only then
 * creates the binding; a missing child ends in an exception naming its id.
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

public final class ItemDiamondRankBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView tvDiamonds;

  @NonNull
  public final TextView tvLevelTag;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvRank;

  private ItemDiamondRankBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView ivAvatar, @NonNull TextView tvDiamonds, @NonNull TextView tvLevelTag,
      @NonNull TextView tvName, @NonNull TextView tvRank) {
    this.rootView = rootView;
    this.ivAvatar = ivAvatar;
    this.tvDiamonds = tvDiamonds;
    this.tvLevelTag = tvLevelTag;
    this.tvName = tvName;
    this.tvRank = tvRank;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    // Returns the same card object that was passed to bind, typed as MaterialCardView rather than
    // plain View.
    return rootView;
  }

  @NonNull
  public static ItemDiamondRankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiamondRankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_diamond_rank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Every inflate path goes through bind, so inflated cards and cards supplied by callers are
    // checked the same way.
    return bind(root);
  }

  @NonNull
  public static ItemDiamondRankBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ivAvatar;
      // findChildViewById searches only below the root, not the root itself. Ids that other
      // layouts also use, such as ivAvatar in item_model, therefore resolve within this card.
      ImageView ivAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivAvatar == null) {
        break missingId;
      }

      id = R.id.tvDiamonds;
      TextView tvDiamonds = ViewBindings.findChildViewById(rootView, id);
      if (tvDiamonds == null) {
        break missingId;
      }

      id = R.id.tvLevelTag;
      TextView tvLevelTag = ViewBindings.findChildViewById(rootView, id);
      if (tvLevelTag == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvRank;
      TextView tvRank = ViewBindings.findChildViewById(rootView, id);
      if (tvRank == null) {
        break missingId;
      }

      // Casting to MaterialCardView assumes the card is the layout's root element; another root
      // type throws ClassCastException.
      return new ItemDiamondRankBinding((MaterialCardView) rootView, ivAvatar, tvDiamonds,
          tvLevelTag, tvName, tvRank);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
