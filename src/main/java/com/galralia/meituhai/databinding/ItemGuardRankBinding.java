/*
 * Gives typed access to the guard ranking block laid out by item_guard_rank. The LinearLayout root
 * holds a send-diamond TextView, a LinearLayout for the rank list, and hint, see-more and
 * view-rank TextViews. inflate builds the block and bind wires the fields, failing with the id of
 * the first child it cannot find. The root is exposed twice, through getRoot and as guardRankRoot.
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

public final class ItemGuardRankBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnSendDiamond;

  /**
   * Same object as rootView; bind takes it from the root instead of looking it up, so it is never
   * null.
   */
  @NonNull
  public final LinearLayout guardRankRoot;

  @NonNull
  public final LinearLayout rankListContainer;

  @NonNull
  public final TextView tvGuardHint;

  @NonNull
  public final TextView tvSeeMore;

  @NonNull
  public final TextView tvViewRank;

  private ItemGuardRankBinding(@NonNull LinearLayout rootView, @NonNull TextView btnSendDiamond,
      @NonNull LinearLayout guardRankRoot, @NonNull LinearLayout rankListContainer,
      @NonNull TextView tvGuardHint, @NonNull TextView tvSeeMore, @NonNull TextView tvViewRank) {
    this.rootView = rootView;
    this.btnSendDiamond = btnSendDiamond;
    this.guardRankRoot = guardRankRoot;
    this.rankListContainer = rankListContainer;
    this.tvGuardHint = tvGuardHint;
    this.tvSeeMore = tvSeeMore;
    this.tvViewRank = tvViewRank;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGuardRankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGuardRankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_guard_rank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGuardRankBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnSendDiamond;
      TextView btnSendDiamond = ViewBindings.findChildViewById(rootView, id);
      if (btnSendDiamond == null) {
        break missingId;
      }

      // A child search cannot match the root itself, so this field comes from casting rootView
      // rather than from a lookup.
      LinearLayout guardRankRoot = (LinearLayout) rootView;

      id = R.id.rankListContainer;
      // The result is assigned to a LinearLayout, so the view with this id must be a LinearLayout
      // or this line throws ClassCastException.
      LinearLayout rankListContainer = ViewBindings.findChildViewById(rootView, id);
      if (rankListContainer == null) {
        break missingId;
      }

      id = R.id.tvGuardHint;
      TextView tvGuardHint = ViewBindings.findChildViewById(rootView, id);
      if (tvGuardHint == null) {
        break missingId;
      }

      id = R.id.tvSeeMore;
      TextView tvSeeMore = ViewBindings.findChildViewById(rootView, id);
      if (tvSeeMore == null) {
        break missingId;
      }

      id = R.id.tvViewRank;
      TextView tvViewRank = ViewBindings.findChildViewById(rootView, id);
      if (tvViewRank == null) {
        break missingId;
      }

      return new ItemGuardRankBinding((LinearLayout) rootView, btnSendDiamond, guardRankRoot,
          rankListContainer, tvGuardHint, tvSeeMore, tvViewRank);
    }
    // Reached only through a break, with id holding the last id tried. For example, this is
    // tvSeeMore when that child is missing and the earlier ones were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
