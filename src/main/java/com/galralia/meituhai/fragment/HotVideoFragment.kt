/*
 * Shows a two-column grid of hot videos from the backend, with pull-to-refresh and paging
 * triggered by scrolling. A refresh runs once when the view is created and again on each pull; it
 * calls loadVideos with reset "1", replaces videoList and builds the adapter on its first success.
 * Scrolling near the end calls loadMore, which is guarded by isLoadingMore and hasMoreData, shows
 * a loading footer and requests without reset. While the refresh layout is not idle, the enclosing
 * ViewPager2 ignores swipes.
 */
package com.galralia.meituhai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galralia.meituhai.R
import com.galralia.meituhai.VideoDetailActivity
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.network.VideoItem
import com.galralia.meituhai.network.VideoListResponse
import com.galralia.meituhai.widget.PullToRefreshLayout

/**
 * 视频页热门 Fragment
 * 展示热门视频列表（两列网格布局），支持下拉刷新和上拉加载更多
 * 下拉刷新过程中，通知父 ViewPager2 禁止左右滑动
 * 点击视频可跳转到视频详情页
 */
class HotVideoFragment : Fragment() {

    private lateinit var pullToRefreshLayout: PullToRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager

    /**
     * Shared with VideoAdapter by reference, so every change here must be followed by a notify
     * call on the adapter.
     */
    private val videoList = mutableListOf<VideoItem>()
    /**
     * Null until the first successful refresh builds it in setupAdapter; the ?. calls do nothing
     * before then.
     */
    private var adapter: VideoAdapter? = null

    // 分页状态
    private var hasMoreData = true
    /**
     * Set only in loadMore and cleared in both load-more callbacks, so scrolling cannot start a
     * second page request while one is pending.
     */
    private var isLoadingMore = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pullToRefreshLayout = view.findViewById(R.id.pullToRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)

        // 设置两列网格布局
        layoutManager = GridLayoutManager(requireContext(), 2)

        // 底部加载提示跨满两列
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Only the last position gets two spans while a footer is showing: with itemCount 11
            // and a footer shown, position 10 spans both columns and positions 0–9 span one each.
            override fun getSpanSize(position: Int): Int {
                val adapter = recyclerView.adapter as? VideoAdapter
                return if (adapter != null && adapter.isFooterShowing() && position == adapter.itemCount - 1) {
                    2 // 底部提示占满两列
                } else {
                    1 // 普通项占一列
                }
            }
        }

        recyclerView.layoutManager = layoutManager
        // On first creation this is null; if the view is recreated while the fragment keeps its
        // adapter, the existing adapter is reattached here.
        recyclerView.adapter = adapter

        // 设置下拉刷新监听
        pullToRefreshLayout.setOnRefreshListener {
            refreshVideos()
        }

        // 监听刷新状态变化，控制 ViewPager2 的滑动
        // 当处于非 IDLE 状态（下拉、刷新、释放等）时，禁止 ViewPager2 左右滑动
        pullToRefreshLayout.setOnStateChangedListener { state ->
            val viewPager = findParentViewPager2(pullToRefreshLayout)
            // The parent chain is searched on every state change; with no ViewPager2 ancestor,
            // nothing happens.
            viewPager?.isUserInputEnabled = (state == PullToRefreshLayout.State.IDLE)
        }

        // 添加滚动监听，实现上拉加载更多
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // dy > 0 表示向下滚动
                if (dy > 0) {
                    val totalItemCount = layoutManager.itemCount
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                    // 当滚动到倒数第 3 项时，触发加载更多
                    val visibleThreshold = 3
                    if (!isLoadingMore && hasMoreData && totalItemCount > 0) {
                        // Example: totalItemCount 20 and threshold 3 trigger loading once the last
                        // visible position reaches 17.
                        if (lastVisibleItemPosition >= totalItemCount - visibleThreshold) {
                            // Posting runs loadMore after the scroll callback returns, so the
                            // footer is not added to the adapter during the scroll pass.
                            recyclerView.post {
                                loadMore()
                            }
                        }
                    }
                }
            }
        })

        // 首次自动刷新加载数据
        pullToRefreshLayout.triggerRefresh()
    }

    /**
     * 下拉刷新：重新加载第一页数据
     */
    private fun refreshVideos() {
        // Reset before the request so paging works again after an earlier end of list.
        hasMoreData = true
        loadVideos(isRefresh = true)
    }

    /**
     * 上拉加载更多：加载下一页数据
     */
    private fun loadMore() {
        if (isLoadingMore || !hasMoreData) return
        isLoadingMore = true

        // 显示加载中提示
        adapter?.showLoadingFooter()

        loadVideos(isRefresh = false)
    }

    /**
     * 请求后端热门视频列表 API
     *
     * @param isRefresh true-刷新（参数传 "1"）；false-加载更多（参数传 null）
     */
    private fun loadVideos(isRefresh: Boolean) {
        // No page index is sent; refresh and load-more differ only in this argument.
        val reset = if (isRefresh) "1" else null

        HttpUtil.enqueue(
            RetrofitClient.apiService.getHotVideos(reset),
            requireContext(),
            onSuccess = { response: VideoListResponse ->
                val newList = response.data.list

                if (isRefresh) {
                    // 刷新：完成下拉动画，清空列表，重新加载
                    pullToRefreshLayout.finishRefresh()
                    // Removes any loading footer left by a load-more before the list is replaced.
                    adapter?.hideLoadingFooter()
                    videoList.clear()
                    if (newList.isNotEmpty()) {
                        videoList.addAll(newList)
                    }
                    // The first success creates and attaches the adapter; later refreshes redraw
                    // everything with notifyDataSetChanged.
                    setupAdapter()
                    hasMoreData = response.data.hasMore
                } else {
                    // 加载更多
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()

                    // An empty page ends paging whatever hasMore says.
                    if (newList.isEmpty()) {
                        hasMoreData = false
                        adapter?.showNoMoreFooter()
                    } else {
                        // Taken before addAll so the inserted range starts at the old end: 20
                        // existing items plus 10 new ones notifies positions 20–29.
                        val startPosition = videoList.size
                        videoList.addAll(newList)
                        adapter?.notifyItemRangeInserted(startPosition, newList.size)
                        hasMoreData = response.data.hasMore

                        if (!hasMoreData) {
                            adapter?.showNoMoreFooter()
                        }
                    }
                }
            },
            onError = { msg: String ->
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                } else {
                    // hasMoreData is left as it was, so a later scroll can retry the page.
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                }
                if (!isAdded) return@enqueue
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    /**
     * 初始化或更新 Adapter
     * 点击视频时跳转到视频详情页
     */
    private fun setupAdapter() {
        if (adapter == null) {
            adapter = VideoAdapter(videoList) { video ->
                // 点击视频，跳转到视频详情页
                onVideoClick(video)
            }
            recyclerView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * 视频点击处理 — 跳转到视频详情页
     */
    private fun onVideoClick(video: VideoItem) {
        VideoDetailActivity.start(requireContext(), video.videoId)
    }

    /**
     * 从自身开始向上查找 ViewPager2 控件
     */
    private fun findParentViewPager2(view: View): ViewPager2? {
        // Starts with the view itself and climbs parents until it finds a ViewPager2 or reaches a
        // parent that is not a View, in which case it returns null.
        var current: View? = view
        while (current != null) {
            if (current is ViewPager2) return current
            current = current.parent as? View
        }
        return null
    }
}
