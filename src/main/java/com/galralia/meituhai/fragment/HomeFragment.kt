/*
 * Builds the home feed as one two-column RecyclerView. Its first item is a header holding search,
 * banners, a notice and a section title, and album cards follow it. loadHome fills the banners,
 * the notice and the first albums from one request; scrolling near the end then calls loadMore for
 * further pages of latest albums, appending only albums not yet listed. isLoadingMore, hasMoreData
 * and currentPage are shared by the scroll listener and both loaders, and they keep at most one
 * page request in flight. The header binding is created once per view and reused by every callback
 * that updates it.
 */
package com.galralia.meituhai.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galralia.meituhai.AlbumDetailActivity
import com.galralia.meituhai.ModelDetailActivity
import com.galralia.meituhai.R
import com.galralia.meituhai.SearchActivity
import com.galralia.meituhai.VideoDetailActivity
import com.galralia.meituhai.databinding.ItemHomeHeaderBinding
import com.galralia.meituhai.network.AlbumItem
import com.galralia.meituhai.network.BannerItem
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.NoticeItem
import com.galralia.meituhai.network.RetrofitClient

/**
 * 首页：头部（搜索栏、轮播图、公告栏、分区标题）+ 最新专辑（两列）
 * 首屏来自 getHomeData，之后按页加载 getLatestAlbums
 */
class HomeFragment : Fragment() {

    private lateinit var header: ItemHomeHeaderBinding
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Nullable, so the span lookup can run before the adapter is set and then gives every position
     * one column.
     */
    private var adapter: HomeAdapter? = null

    private val banners = mutableListOf<BannerItem>()
    private val albumList = mutableListOf<AlbumItem>()
    // The last page of latest albums loaded; the home data's own albums count as none.
    private var currentPage = 0
    private var isLoadingMore = false
    /**
     * Stays false until the home data arrives, so scrolling cannot start paging early; loadHome
     * sets it true only when the first albums are non-empty.
     */
    private var hasMoreData = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView: RecyclerView = view.findViewById(R.id.rv_home)
        // Header and footer span both columns; albums take one each.
        layoutManager = GridLayoutManager(requireContext(), 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = if (adapter?.isFullSpan(position) == true) 2 else 1
            }
        }
        // Set before the header is inflated against the list, whose layout params come from it.
        recyclerView.layoutManager = layoutManager
        header = ItemHomeHeaderBinding.inflate(layoutInflater, recyclerView, false)
        header.searchBar.setOnClickListener {
            startActivity(Intent(requireContext(), SearchActivity::class.java))
        }
        header.tvSectionTitle.text = "最新专辑"
        // loadHome refills the same list instance passed here and then notifies the adapter,
        // instead of replacing the adapter.
        header.bannerPager.adapter = BannerAdapter(banners) { banner -> onBannerClick(banner) }
        header.bannerPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = updateDots(position)
        })

        // Both loaders change albumList in place, and each change is followed by a notify call on
        // this adapter.
        adapter = HomeAdapter(header.root, albumList) { album ->
            AlbumDetailActivity.start(requireContext(), album.albumId)
        }
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls, and passes with dy of 0, never start paging.
                if (dy <= 0) return
                // Triggers when the last visible position is within three of the end: with 21
                // items (header plus 20 albums), that is position 18 or later.
                if (!isLoadingMore && hasMoreData && layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 3) {
                    // Posted because loadMore inserts the footer, which RecyclerView rejects
                    // during a scroll callback.
                    recyclerView.post { loadMore() }
                }
            }
        })

        loadHome()
    }

    private fun loadHome() {
        HttpUtil.enqueue(RetrofitClient.apiService.getHomeData(), requireContext(), { response ->
            if (!isAdded) return@enqueue
            val data = response.data ?: return@enqueue
            banners.clear()
            banners.addAll(data.banners)
            header.bannerPager.adapter?.notifyDataSetChanged()
            header.bannerContainer.visibility = if (banners.isEmpty()) View.GONE else View.VISIBLE
            setupDots()
            bindNotice(data.notice)

            albumList.clear()
            albumList.addAll(data.latestAlbums)
            adapter?.notifyDataSetChanged()
            // A reload resets paging, so the next loadMore asks for page 1 again.
            currentPage = 0
            hasMoreData = albumList.isNotEmpty()
        })
    }

    private fun loadMore() {
        if (isLoadingMore || !hasMoreData) return
        isLoadingMore = true
        // The footer is shown before the request, and both callbacks hide it.
        adapter?.showLoadingFooter()
        HttpUtil.enqueue(RetrofitClient.apiService.getLatestAlbums(currentPage + 1), requireContext(), { response ->
            isLoadingMore = false
            // currentPage advances even when every album on the page was already listed, so the
            // next request asks for the following page instead of repeating this one.
            currentPage++
            adapter?.hideLoadingFooter()
            // Albums already listed are dropped, so one repeated across pages is shown once.
            val existingIds = albumList.map { it.albumId }.toSet()
            val newItems = response.data.list.filter { it.albumId !in existingIds }
            // Adapter position 0 is the header, so albums[i] sits at i + 1.
            val positionStart = albumList.size + 1
            albumList.addAll(newItems)
            adapter?.notifyItemRangeInserted(positionStart, newItems.size)
            // An empty page ends paging even when hasMore is true, so the nested call below cannot
            // loop on empty pages. A page of 10 albums, all already listed, with hasMore true
            // keeps hasMoreData true and fetches the next page.
            hasMoreData = response.data.hasMore && response.data.list.isNotEmpty()
            // isLoadingMore was reset at the top of this callback, so the nested loadMore below
            // passes its own guard.
            if (!hasMoreData) adapter?.showNoMoreFooter()
            // A page holding only albums already listed (as the home data overlaps page 1) goes
            // straight on to the next one.
            else if (newItems.isEmpty()) loadMore()
        }, {
            // On failure, currentPage and hasMoreData keep their values, so the next qualifying
            // scroll retries the same page.
            isLoadingMore = false
            adapter?.hideLoadingFooter()
        })
    }

    private fun bindNotice(notice: NoticeItem?) {
        // A missing notice hides the bar. A click handler set for an earlier notice stays
        // attached, but a gone view receives no clicks.
        if (notice == null) {
            header.noticeBar.visibility = View.GONE
            return
        }
        header.noticeBar.visibility = View.VISIBLE
        header.tvNoticeTitle.text = notice.noticeTitle
        header.noticeBar.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(notice.noticeTitle)
                .setMessage(notice.noticeContent)
                .setPositiveButton("知道了", null)
                .show()
        }
    }

    private fun onBannerClick(banner: BannerItem) {
        // Any type other than video or model, including an unknown one, opens an album with
        // banner.id.
        when (banner.type) {
            "video" -> VideoDetailActivity.start(requireContext(), banner.id)
            "model" -> ModelDetailActivity.start(requireContext(), banner.id)
            else -> AlbumDetailActivity.start(requireContext(), banner.id)
        }
    }

    // One dot per banner; the current one is opaque.
    private fun setupDots() {
        header.bannerDots.removeAllViews()
        // 6dp in pixels sets the dot size, and half of it sets each side margin: at density 2.0,
        // each dot is 12 px with 6 px margins.
        val size = (6 * resources.displayMetrics.density).toInt()
        repeat(banners.size) {
            header.bannerDots.addView(View(requireContext()), LinearLayout.LayoutParams(size, size).apply {
                marginStart = size / 2
                marginEnd = size / 2
            })
        }
        // The dot for the pager's current item is highlighted; a position with no matching dot
        // leaves every dot translucent.
        updateDots(header.bannerPager.currentItem)
    }

    private fun updateDots(position: Int) {
        for (i in 0 until header.bannerDots.childCount) {
            // A new drawable is built for every dot on each page change; only the dot at position
            // gets solid white, and the rest get the translucent color.
            header.bannerDots.getChildAt(i).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == position) Color.WHITE else Color.parseColor("#80FFFFFF"))
            }
        }
    }
}
