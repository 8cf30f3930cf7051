/*
 * Holds typed references to the views of the video detail screen's layout, so callers read fields
 * instead of searching the view tree. The two inflate methods both end in bind, and a caller that
 * already has an inflated root can call bind directly. bind resolves each id once, in a fixed
 * order, and hands the results to the private constructor. The constructor stores them in final
 * fields, so every returned instance has all of its references filled. The comment area is exposed
 * as its own LayoutCommentSectionBinding rather than as a plain view, which gives access to the
 * views inside it.
 */
package com.galralia.meituhai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galralia.meituhai.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

/**
 * Instances cannot change once built. The only constructor is private and is reached only from
 * bind, so each field keeps pointing at the view found there for the life of the object.
 */
public final class ActivityVideoDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnJoinVip;

  @NonNull
  public final TextView btnJoinVipBar;

  @NonNull
  public final Button btnSubscribe;

  @NonNull
  public final TextView btnSubscribeBar;

  @NonNull
  public final MaterialCardView cardModelInfo;

  /**
   * The view found under R.id.commentSection is wrapped in its own binding. Its inner views are
   * reached through that binding's fields, not through this class.
   */
  @NonNull
  public final LayoutCommentSectionBinding commentSection;

  @NonNull
  public final ImageView ivFullscreen;

  @NonNull
  public final ShapeableImageView ivModelAvatar;

  @NonNull
  public final ImageView ivPlayButton;

  @NonNull
  public final ImageView ivVideoCover;

  @NonNull
  public final FrameLayout playerContainer;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final CircularProgressIndicator progressBar;

  @NonNull
  public final NestedScrollView scrollContent;

  @NonNull
  public final LinearLayout subscribeBar;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvModelJob;

  @NonNull
  public final TextView tvModelName;

  @NonNull
  public final TextView tvPrice;

  @NonNull
  public final TextView tvPriceBar;

  @NonNull
  public final TextView tvVideoTitle;

  @NonNull
  public final TextView tvVideoViews;

  @NonNull
  public final TextView tvVipHint;

  @NonNull
  public final LinearLayout vipOverlay;

  private ActivityVideoDetailBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnJoinVip,
      @NonNull TextView btnJoinVipBar, @NonNull Button btnSubscribe,
      @NonNull TextView btnSubscribeBar, @NonNull MaterialCardView cardModelInfo,
      @NonNull LayoutCommentSectionBinding commentSection, @NonNull ImageView ivFullscreen,
      @NonNull ShapeableImageView ivModelAvatar, @NonNull ImageView ivPlayButton,
      @NonNull ImageView ivVideoCover, @NonNull FrameLayout playerContainer,
      @NonNull PlayerView playerView, @NonNull CircularProgressIndicator progressBar,
      @NonNull NestedScrollView scrollContent, @NonNull LinearLayout subscribeBar,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvModelJob, @NonNull TextView tvModelName,
      @NonNull TextView tvPrice, @NonNull TextView tvPriceBar, @NonNull TextView tvVideoTitle,
      @NonNull TextView tvVideoViews, @NonNull TextView tvVipHint, @NonNull LinearLayout vipOverlay) {
    this.rootView = rootView;
    this.btnJoinVip = btnJoinVip;
    this.btnJoinVipBar = btnJoinVipBar;
    this.btnSubscribe = btnSubscribe;
    this.btnSubscribeBar = btnSubscribeBar;
    this.cardModelInfo = cardModelInfo;
    this.commentSection = commentSection;
    this.ivFullscreen = ivFullscreen;
    this.ivModelAvatar = ivModelAvatar;
    this.ivPlayButton = ivPlayButton;
    this.ivVideoCover = ivVideoCover;
    this.playerContainer = playerContainer;
    this.playerView = playerView;
    this.progressBar = progressBar;
    this.scrollContent = scrollContent;
    this.subscribeBar = subscribeBar;
    this.toolbar = toolbar;
    this.tvModelJob = tvModelJob;
    this.tvModelName = tvModelName;
    this.tvPrice = tvPrice;
    this.tvPriceBar = tvPriceBar;
    this.tvVideoTitle = tvVideoTitle;
    this.tvVideoViews = tvVideoViews;
    this.tvVipHint = tvVipHint;
    this.vipOverlay = vipOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root is returned detached and the layout params
    // declared on the XML root get no parent to be built against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when the caller asked to attach. With true, the
    // inflater would return the parent rather than the layout's own root, and bind would then be
    // handed the wrong view.
    View root = inflater.inflate(R.layout.activity_video_detail, parent, false);
    // Attaching is done by hand after inflation. If attachToParent is true, parent must be
    // non-null, or addView fails with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Returns a binding only when all 24 child lookups succeed. Otherwise it throws, so a caller
   * never receives a partly filled instance.
   */
  @NonNull
  public static ActivityVideoDetailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the id of the lookup in progress, so after any break the code below the
    // block can name the exact view that was absent. Lookups run in field order and stop at the
    // first miss. For example, if both btn_subscribe and tv_price were absent, only btn_subscribe
    // would be reported. A view that is present but of another class fails with ClassCastException
    // at its assignment instead of producing the missing-view message.
    missingId: {
      id = R.id.btn_join_vip;
      Button btnJoinVip = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinVip == null) {
        break missingId;
      }

      id = R.id.btn_join_vip_bar;
      TextView btnJoinVipBar = ViewBindings.findChildViewById(rootView, id);
      if (btnJoinVipBar == null) {
        break missingId;
      }

      id = R.id.btn_subscribe;
      Button btnSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscribe == null) {
        break missingId;
      }

      id = R.id.btn_subscribe_bar;
      TextView btnSubscribeBar = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscribeBar == null) {
        break missingId;
      }

      id = R.id.cardModelInfo;
      MaterialCardView cardModelInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardModelInfo == null) {
        break missingId;
      }

      id = R.id.commentSection;
      // Fetched as a plain View because it is handed straight to another binding. Anything
      // LayoutCommentSectionBinding.bind throws propagates from this method before the remaining
      // lookups run.
      View commentSection = ViewBindings.findChildViewById(rootView, id);
      if (commentSection == null) {
        break missingId;
      }
      LayoutCommentSectionBinding binding_commentSection = LayoutCommentSectionBinding.bind(commentSection);

      id = R.id.ivFullscreen;
      ImageView ivFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (ivFullscreen == null) {
        break missingId;
      }

      id = R.id.ivModelAvatar;
      ShapeableImageView ivModelAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivModelAvatar == null) {
        break missingId;
      }

      id = R.id.ivPlayButton;
      ImageView ivPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (ivPlayButton == null) {
        break missingId;
      }

      id = R.id.ivVideoCover;
      ImageView ivVideoCover = ViewBindings.findChildViewById(rootView, id);
      if (ivVideoCover == null) {
        break missingId;
      }

      id = R.id.playerContainer;
      FrameLayout playerContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerContainer == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      CircularProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.scrollContent;
      NestedScrollView scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }

      id = R.id.subscribe_bar;
      LinearLayout subscribeBar = ViewBindings.findChildViewById(rootView, id);
      if (subscribeBar == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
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

      id = R.id.tv_price;
      TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
      if (tvPrice == null) {
        break missingId;
      }

      id = R.id.tv_price_bar;
      TextView tvPriceBar = ViewBindings.findChildViewById(rootView, id);
      if (tvPriceBar == null) {
        break missingId;
      }

      id = R.id.tvVideoTitle;
      TextView tvVideoTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoTitle == null) {
        break missingId;
      }

      id = R.id.tvVideoViews;
      TextView tvVideoViews = ViewBindings.findChildViewById(rootView, id);
      if (tvVideoViews == null) {
        break missingId;
      }

      id = R.id.tv_vip_hint;
      TextView tvVipHint = ViewBindings.findChildViewById(rootView, id);
      if (tvVipHint == null) {
        break missingId;
      }

      id = R.id.vipOverlay;
      LinearLayout vipOverlay = ViewBindings.findChildViewById(rootView, id);
      if (vipOverlay == null) {
        break missingId;
      }

      // Reached only when every lookup found its view. The cast assumes the layout root is a
      // ConstraintLayout, and any other root type throws ClassCastException here.
      return new ActivityVideoDetailBinding((ConstraintLayout) rootView, btnJoinVip, btnJoinVipBar,
          btnSubscribe, btnSubscribeBar, cardModelInfo, binding_commentSection, ivFullscreen,
          ivModelAvatar, ivPlayButton, ivVideoCover, playerContainer, playerView, progressBar,
          scrollContent, subscribeBar, toolbar, tvModelJob, tvModelName, tvPrice, tvPriceBar,
          tvVideoTitle, tvVideoViews, tvVipHint, vipOverlay);
    }
    // Reached only through a break, so id is the first missing one in lookup order.
    // getResourceName turns the number into a readable resource name of the form package:id/entry
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces at bind time as an unchecked NullPointerException. It is not deferred
    // until some later access to a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
