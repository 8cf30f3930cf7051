/*
 * Shows a paged two-column grid of latest videos with pull-to-refresh and infinite scroll. A
 * refresh resets to page 1 and replaces the list. Scrolling near the end requests the next page
 * and appends only videos whose ids are new. Paging state (currentPage, isLoadingMore,
 * hasMoreData) is shared between the scroll listener and the request callbacks. The shared
 * videoList is handed to the adapter, which is created on the first successful refresh and only
 * notified afterwards.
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

class LatestVideoFragment : Fragment() {

    private lateinit var pullToRefreshLayout: PullToRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager

    /**
     * Same instance the adapter receives, so changes here must be followed by an adapter notify
     * call.
     */
    private val videoList = mutableListOf<VideoItem>()
    private var currentPage = 1
    private var isLoadingMore = false
    private var hasMoreData = true
    private var adapter: VideoAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pullToRefreshLayout = view.findViewById(R.id.pullToRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)

        // Footer row spans both columns; every other position takes one of the two spans.
        layoutManager = GridLayoutManager(requireContext(), 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val adapter = recyclerView.adapter
                    return if (adapter is VideoAdapter && adapter.isFooterShowing() && position == adapter.itemCount - 1) {
                        2
                    } else {
                        1
                    }
                }
            }
        }
        recyclerView.layoutManager = layoutManager
        // Null until the first refresh succeeds; if the view is recreated, this reattaches the
        // adapter kept in the field.
        recyclerView.adapter = adapter

        pullToRefreshLayout.setOnRefreshListener {
            refreshVideos()
        }

        // Parent ViewPager2 swiping stays off for any state other than IDLE, so the pull gesture
        // is not taken as a page swipe.
        pullToRefreshLayout.setOnStateChangedListener { state ->
            val pager = findParentViewPager2(pullToRefreshLayout)
            pager?.isUserInputEnabled = (state == PullToRefreshLayout.State.IDLE)
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and dy == 0 callbacks never trigger paging.
                if (dy <= 0) return
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                // Fires within the last three positions, e.g. 20 items and last visible 17 gives
                // 17 >= 17. The count includes the footer row when it is shown.
                if (!isLoadingMore && hasMoreData && totalItemCount > 0 && lastVisibleItem >= totalItemCount - 3) {
                    loadMore()
                }
            }
        })

        // Runs after all listeners are attached, so any refresh or state change it causes reaches
        // them.
        pullToRefreshLayout.triggerRefresh()
    }

    private fun refreshVideos() {
        currentPage = 1
        hasMoreData = true
        loadVideos(isRefresh = true)
    }

    /**
     * The page number is advanced before the request, and the error callback decrements it back so
     * a retry asks for the same page.
     */
    private fun loadMore() {
        if (isLoadingMore || !hasMoreData) return
        isLoadingMore = true
        adapter?.showLoadingFooter()
        currentPage++
        loadVideos(isRefresh = false)
    }

    private fun loadVideos(isRefresh: Boolean) {
        HttpUtil.enqueue(
            RetrofitClient.apiService.getLatestVideos(currentPage),
            requireContext(),
            { response ->
                val list = response.data.list
                hasMoreData = response.data.hasMore
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                    adapter?.hideLoadingFooter()
                    // The old list is cleared only once the response arrives, so the grid keeps
                    // its content while a refresh is in flight.
                    videoList.clear()
                    if (list.isNotEmpty()) videoList.addAll(list)
                    setupAdapter()
                    if (!hasMoreData) adapter?.showNoMoreFooter()
                } else {
                    isLoadingMore = false
                    // An empty page ends paging even if the server reported hasMore.
                    if (list.isEmpty()) {
                        hasMoreData = false
                        adapter?.showNoMoreFooter()
                    } else {
                        // Drops repeats across pages, e.g. existing ids {1,2,3} and page {3,4}
                        // insert only 4 at position 3.
                        val existingIds = videoList.map { it.videoId }.toSet()
                        val newItems = list.filter { it.videoId !in existingIds }
                        adapter?.hideLoadingFooter()
                        if (newItems.isNotEmpty()) {
                            val positionStart = videoList.size
                            videoList.addAll(newItems)
                            adapter?.notifyItemRangeInserted(positionStart, newItems.size)
                        }
                        if (!hasMoreData) adapter?.showNoMoreFooter()
                    }
                }
            },
            { msg ->
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                } else {
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                    currentPage--
                }
                // requireContext throws once the fragment is detached, so the toast is skipped
                // then.
                if (!isAdded) return@enqueue
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun setupAdapter() {
        if (adapter == null) {
            adapter = VideoAdapter(videoList) { video -> onVideoClick(video) }
            recyclerView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    private fun onVideoClick(video: VideoItem) {
        VideoDetailActivity.start(requireContext(), video.videoId)
    }

    /**
     * Checks the view itself first, then walks parents until one is not a View, such as the root's
     * parent.
     */
    private fun findParentViewPager2(view: View?): ViewPager2? {
        var current = view
        while (current != null) {
            if (current is ViewPager2) return current
            current = current.parent as? View
        }
        return null
    }
}
