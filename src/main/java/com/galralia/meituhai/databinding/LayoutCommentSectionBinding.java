/*
 * Holds the seven views of the layout_comment_section layout under its LinearLayout root: the
 * submit card, the comment list container, the input field and four text views. inflate creates
 * the layout and passes it to bind, which looks up every id and throws on the first one missing.
 * Because the constructor is private, a successful bind is the only way to get an instance, so
 * code using these fields never needs a null check.
 */
package com.galralia.meituhai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galralia.meituhai.R;
import com.google.android.material.card.MaterialCardView;

public final class LayoutCommentSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView btnSubmit;

  @NonNull
  public final LinearLayout commentListContainer;

  @NonNull
  public final EditText etComment;

  @NonNull
  public final TextView tvCharCount;

  @NonNull
  public final TextView tvEmptyComment;

  @NonNull
  public final TextView tvLoadMore;

  @NonNull
  public final TextView tvLoginTip;

  private LayoutCommentSectionBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView btnSubmit, @NonNull LinearLayout commentListContainer,
      @NonNull EditText etComment, @NonNull TextView tvCharCount, @NonNull TextView tvEmptyComment,
      @NonNull TextView tvLoadMore, @NonNull TextView tvLoginTip) {
    this.rootView = rootView;
    this.btnSubmit = btnSubmit;
    this.commentListContainer = commentListContainer;
    this.etComment = etComment;
    this.tvCharCount = tvCharCount;
    this.tvEmptyComment = tvEmptyComment;
    this.tvLoadMore = tvLoadMore;
    this.tvLoginTip = tvLoginTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Gives a detached section with no parent layout params; callers must add it to a container
   * themselves.
   */
  @NonNull
  public static LayoutCommentSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutCommentSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With parent given and attach set to false, the inflater uses parent for layout params only
    // and returns the section root, which is what bind must receive.
    View root = inflater.inflate(R.layout.layout_comment_section, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutCommentSectionBinding bind(@NonNull View rootView) {
    // The first missing view leaves the block with its id still in "id".
    int id;
    missingId: {
      // The order of checks decides the error: btnSubmit first, tvLoginTip last, so a layout
      // missing both tvLoadMore and tvLoginTip reports tvLoadMore.
      id = R.id.btnSubmit;
      MaterialCardView btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.commentListContainer;
      LinearLayout commentListContainer = ViewBindings.findChildViewById(rootView, id);
      if (commentListContainer == null) {
        break missingId;
      }

      id = R.id.etComment;
      EditText etComment = ViewBindings.findChildViewById(rootView, id);
      if (etComment == null) {
        break missingId;
      }

      id = R.id.tvCharCount;
      TextView tvCharCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCharCount == null) {
        break missingId;
      }

      id = R.id.tvEmptyComment;
      TextView tvEmptyComment = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyComment == null) {
        break missingId;
      }

      id = R.id.tvLoadMore;
      TextView tvLoadMore = ViewBindings.findChildViewById(rootView, id);
      if (tvLoadMore == null) {
        break missingId;
      }

      id = R.id.tvLoginTip;
      TextView tvLoginTip = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginTip == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; a root of another type throws ClassCastException here
      // after all seven lookups succeed.
      return new LayoutCommentSectionBinding((LinearLayout) rootView, btnSubmit,
          commentListContainer, etComment, tvCharCount, tvEmptyComment, tvLoadMore, tvLoginTip);
    }
    // getResourceName turns the int id back into its "package:type/entry" name, e.g.
    // "com.galralia.meituhai:id/etComment" when etComment is the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
