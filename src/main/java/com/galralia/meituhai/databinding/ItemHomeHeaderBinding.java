/*
 * Gives typed access to the home screen header laid out by item_home_header. Its LinearLayout root
 * holds a banner area (a FrameLayout, a ViewPager2 and a LinearLayout for dots), a notice bar with
 * its title, a search bar and a section title. Both inflate overloads build the header and pass it
 * to bind. bind checks all seven children in turn and returns a binding only when each is present;
 * otherwise it throws, naming the first missing id.
 */
package com.galralia.meituhai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.galralia.meituhai.R;

public final class ItemHomeHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout bannerContainer;

  @NonNull
  public final LinearLayout bannerDots;

  /**
   * Declared as ViewPager2, so the view with id banner_pager must be a ViewPager2 or bind fails at
   * the assignment.
   */
  @NonNull
  public final ViewPager2 bannerPager;

  @NonNull
  public final LinearLayout noticeBar;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final TextView tvNoticeTitle;

  @NonNull
  public final TextView tvSectionTitle;

  private ItemHomeHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout bannerContainer, @NonNull LinearLayout bannerDots,
      @NonNull ViewPager2 bannerPager, @NonNull LinearLayout noticeBar,
      @NonNull LinearLayout searchBar, @NonNull TextView tvNoticeTitle,
      @NonNull TextView tvSectionTitle) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.bannerDots = bannerDots;
    this.bannerPager = bannerPager;
    this.noticeBar = noticeBar;
    this.searchBar = searchBar;
    this.tvNoticeTitle = tvNoticeTitle;
    this.tvSectionTitle = tvSectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout attributes are not turned into layout params here
    // and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater build the root's layout params for that
    // parent type, while attaching stays under attachToParent.
    View root = inflater.inflate(R.layout.item_home_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Lookups follow the field order, banner_container first and tv_section_title last. If
    // notice_bar and search_bar are both absent, the break happens at notice_bar and only that id
    // is reported.
    missingId: {
      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.banner_dots;
      LinearLayout bannerDots = ViewBindings.findChildViewById(rootView, id);
      if (bannerDots == null) {
        break missingId;
      }

      id = R.id.banner_pager;
      ViewPager2 bannerPager = ViewBindings.findChildViewById(rootView, id);
      if (bannerPager == null) {
        break missingId;
      }

      id = R.id.notice_bar;
      LinearLayout noticeBar = ViewBindings.findChildViewById(rootView, id);
      if (noticeBar == null) {
        break missingId;
      }

      id = R.id.search_bar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.tv_notice_title;
      TextView tvNoticeTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNoticeTitle == null) {
        break missingId;
      }

      id = R.id.tv_section_title;
      TextView tvSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionTitle == null) {
        break missingId;
      }

      return new ItemHomeHeaderBinding((LinearLayout) rootView, bannerContainer, bannerDots,
          bannerPager, noticeBar, searchBar, tvNoticeTitle, tvSectionTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
