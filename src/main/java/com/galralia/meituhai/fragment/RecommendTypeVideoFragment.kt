/*
 * Shows recommended videos in a two-column grid from a paged API: pulling down reloads from the
 * start, and scrolling near the end appends the next page. onViewCreated wires the grid, refresh,
 * pull-state and scroll listeners, then starts the first refresh. Both refresh and load-more go
 * through loadVideos, whose success path either replaces videoList and binds the adapter or
 * appends and notifies the inserted range. videoList, isLoadingMore and hasMoreData are shared by
 * the scroll listener and the network callbacks and decide when another page may be requested.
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
import com.galralia.meituhai.widget.PullToRefreshLayout

/**
 * 推荐类型视频列表Fragment
 */

class RecommendTypeVideoFragment : Fragment() {
    private lateinit var pullToRefreshLayout: PullToRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Stays null until the first successful refresh creates it in setupAdapter, so every earlier
     * adapter call is skipped by the safe call.
     */
    private var adapter: VideoAdapter? = null
    /**
     * The adapter receives this exact list, so it is changed in place and followed by notify
     * calls, never reassigned.
     */
    private val videoList = mutableListOf<VideoItem>()
    /**
     * Set in loadMore and cleared by either callback of a non-refresh load, so only one page
     * request runs at a time.
     */
    private var isLoadingMore = false
    /**
     * Reset to true on refresh, then overwritten by each response's hasMore.
     */
    private var hasMoreData = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pullToRefreshLayout = view.findViewById(R.id.pullToRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)

        layoutManager = GridLayoutManager(requireContext(), 2)
        // Only the footer row, when shown as the last position, spans both columns: 10 videos plus
        // footer give itemCount 11, so position 10 gets span 2.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val adapter = recyclerView.adapter
                if (adapter is VideoAdapter && adapter.isFooterShowing() &&
                    position == adapter.itemCount - 1) {
                    return 2
                }
                return 1
            }
        }
        recyclerView.layoutManager = layoutManager
        // Null the first time, so the grid stays empty until refresh returns; if the view is
        // rebuilt later, the existing adapter and list are reattached.
        recyclerView.adapter = adapter

        pullToRefreshLayout.setOnRefreshListener {
            refreshVideos()
        }

        pullToRefreshLayout.setOnStateChangedListener { state ->
            val viewPager = findParentViewPager2(pullToRefreshLayout)
            // Parent ViewPager2 swiping is disabled while a pull is in any non-IDLE state, so
            // horizontal paging cannot take over the gesture.
            viewPager?.isUserInputEnabled = state == PullToRefreshLayout.State.IDLE
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    val totalItemCount = layoutManager.itemCount
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                    if (!isLoadingMore && hasMoreData && totalItemCount > 0) {
                        // Fires within the last three positions: with 20 items, a last visible
                        // index of 17 or more. The count includes the footer when it shows.
                        if (lastVisibleItem >= totalItemCount - 3) {
                            // Defers the footer change and request until the scroll callback has
                            // returned.
                            recyclerView.post {
                                loadMore()
                            }
                        }
                    }
                }
            }
        })

        pullToRefreshLayout.triggerRefresh()
    }

    private fun refreshVideos() {
        hasMoreData = true
        loadVideos(isRefresh = true)
    }

    private fun loadMore() {
        // Checked again because several posted calls can queue before the first one sets
        // isLoadingMore.
        if (isLoadingMore || !hasMoreData) return

        isLoadingMore = true
        adapter?.showLoadingFooter()
        loadVideos(isRefresh = false)
    }

    private fun loadVideos(isRefresh: Boolean) {
        val videoType = "1"

        // 构建请求参数
        val reset = if (isRefresh) "1" else null

        val call = RetrofitClient.apiService.getRecommendTypeVideos(
            videoType,
            reset
        )

        HttpUtil.enqueue(
            call,
            requireContext(),
            { response ->
                val newVideoList = response.data.list
                hasMoreData = response.data.hasMore

                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                    adapter?.hideLoadingFooter()
                    videoList.clear()
                    if (newVideoList.isNotEmpty()) {
                        videoList.addAll(newVideoList)
                    }
                    // Creates and attaches the adapter on the first call; later calls redraw the
                    // replaced list.
                    setupAdapter()
                    if (!hasMoreData) {
                        adapter?.showNoMoreFooter()
                    }
                } else {
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                    if (newVideoList.isNotEmpty()) {
                        // The old size is where new rows begin: 20 existing plus 10 new notifies
                        // positions 20 to 29.
                        val startPosition = videoList.size
                        videoList.addAll(newVideoList)
                        adapter?.notifyItemRangeInserted(startPosition, newVideoList.size)
                    }
                    if (!hasMoreData) {
                        adapter?.showNoMoreFooter()
                    }
                }
            },
            { message ->
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                } else {
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                }
                // requireContext throws once the fragment is detached, so the toast is skipped
                // then.
                if (!isAdded) return@enqueue
                Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun setupAdapter() {
        if (adapter == null) {
            adapter = VideoAdapter(videoList) { video ->
                onVideoClick(video)
            }
            recyclerView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Checks the view itself, then each parent, and returns the nearest ViewPager2, or null once a
     * parent is not a View.
     */
    private fun findParentViewPager2(view: View?): ViewPager2? {
        var current = view
        while (current != null) {
            if (current is ViewPager2) {
                return current
            }
            current = current.parent as? View
        }
        return null
    }

    private fun onVideoClick(video: VideoItem) {
        VideoDetailActivity.start(requireContext(), video.videoId)
    }
}
