/*
 * Shows a two-column grid of purchased videos that loads one page at a time, with pull-to-refresh
 * and loading of the next page while scrolling. onViewCreated sets up the grid, the refresh
 * listener and the scroll listener, then starts the first refresh. refresh and loadMore set the
 * page state and then call loadData. loadData's callbacks update the shared videoList, the
 * isLoadingMore and hasMoreData flags, and the adapter footer. A refresh replaces the whole list,
 * while loadMore appends only videos whose videoId is not already in the list.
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
import com.galralia.meituhai.R
import com.galralia.meituhai.VideoDetailActivity
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.network.VideoItem
import com.galralia.meituhai.network.VideoListSimpleResponse
import com.galralia.meituhai.widget.PullToRefreshLayout

/**
 * 订阅页面视频列表Fragment
 * GridLayoutManager + 上拉/下拉功能 + 去重
 */
class SubscribeVideoFragment : Fragment() {

    /**
     * Stays null until a refresh first returns videos, so the footer calls made through ?. do
     * nothing before then.
     */
    private var adapter: VideoAdapter? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var pullToRefreshLayout: PullToRefreshLayout

    // 视频列表数据
    private val videoList = mutableListOf<VideoItem>()

    // 加载状态管理
    private var isLoadingMore = false
    private var hasMoreData = true
    /**
     * Holds the page number of the latest request; loadMore raises it before sending the request.
     */
    private var currentPage = 1

    // GridLayoutManager 字段
    private lateinit var layoutManager: GridLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflated layout must contain pullToRefreshLayout, recyclerView and layout_empty,
        // which are looked up next.
        return inflater.inflate(R.layout.fragment_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 初始化控件
        pullToRefreshLayout = view.findViewById(R.id.pullToRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        layoutEmpty = view.findViewById(R.id.layout_empty)

        // 初始化 GridLayoutManager
        layoutManager = GridLayoutManager(requireContext(), 2)

        // 设置 SpanSizeLookup，让 footer 占满一行
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Example: with 5 videos and a footer showing, itemCount is 6, so position 5 spans
            // both columns and positions 0 to 4 take one column each.
            override fun getSpanSize(position: Int): Int {
                val adapter = recyclerView.adapter
                return if (adapter is VideoAdapter && adapter.isFooterShowing() && position == adapter.itemCount - 1) {
                    2 // footer 占满一行
                } else {
                    1 // 数据项占一列
                }
            }
        }

        recyclerView.layoutManager = layoutManager

        pullToRefreshLayout.setOnRefreshListener {
            refresh()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    val totalItemCount = layoutManager.itemCount
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                    if (!isLoadingMore && hasMoreData && totalItemCount > 0) {
                        // Starts loading when one of the last three items is visible. Example:
                        // with 20 items, a last visible position of 17 meets 17 >= 17.
                        if (lastVisibleItemPosition >= totalItemCount - 3) {
                            loadMore()
                        }
                    }
                }
            }
        })

        // 触发初始刷新
        pullToRefreshLayout.triggerRefresh()
    }

    /**
     * 刷新：重置页码和数据
     */
    private fun refresh() {
        currentPage = 1
        hasMoreData = true
        loadData(true)
    }

    /**
     * 加载更多
     */
    private fun loadMore() {
        // onScrolled fires many times per gesture, so this guard stops parallel requests for the
        // next page.
        if (isLoadingMore || !hasMoreData) return
        isLoadingMore = true
        adapter?.showLoadingFooter()
        // The page is advanced before the request, and onError steps it back so a retry asks for
        // the same page.
        currentPage++
        loadData(false)
    }

    /**
     * 加载数据
     */
    private fun loadData(isRefresh: Boolean) {
        HttpUtil.enqueue(
            RetrofitClient.apiService.getPurchasedVideos(page = currentPage),
            requireContext(),
            onSuccess = { response: VideoListSimpleResponse ->
                val result = response.data ?: emptyList()

                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                    adapter?.hideLoadingFooter()
                    videoList.clear()
                    videoList.addAll(result)
                    setupAdapter()
                    // A full page means more may follow. Example: 10 results keep paging on, while
                    // 7 turn it off without showing the no-more footer.
                    hasMoreData = result.size >= PAGE_SIZE
                } else {
                    isLoadingMore = false
                    if (result.isEmpty()) {
                        hasMoreData = false
                        adapter?.showNoMoreFooter()
                    } else {
                        // 去重处理
                        val existingIds = videoList.map { it.videoId }.toSet()
                        val newVideos = result.filter { it.videoId !in existingIds }

                        adapter?.hideLoadingFooter()
                        if (newVideos.isNotEmpty()) {
                            val startPosition = videoList.size
                            videoList.addAll(newVideos)
                            // startPosition is the old size, so the new range follows the existing
                            // items in the list the adapter shares.
                            adapter?.notifyItemRangeInserted(startPosition, newVideos.size)
                        }

                        // Uses the raw page size, so a full page made only of duplicates still
                        // allows another load.
                        if (result.size < PAGE_SIZE) {
                            hasMoreData = false
                            adapter?.showNoMoreFooter()
                        }
                    }
                }
            },
            onError = { msg ->
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                } else {
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                    // Undoes the increment made in loadMore.
                    currentPage--
                }
                if (!isAdded) return@enqueue
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    /**
     * 设置适配器
     */
    private fun setupAdapter() {
        // An empty result shows the empty layout instead of the grid.
        if (videoList.isEmpty()) {
            recyclerView.visibility = View.GONE
            layoutEmpty.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            layoutEmpty.visibility = View.GONE
            // The adapter is built once around videoList. Later refreshes change that same list in
            // place, so they only need notifyDataSetChanged.
            if (adapter == null) {
                adapter = VideoAdapter(videoList) { video ->
                    VideoDetailActivity.start(requireContext(), video.videoId)
                }
                recyclerView.adapter = adapter
            } else {
                adapter?.notifyDataSetChanged()
            }
        }
    }

    companion object {
        /**
         * A page shorter than this counts as the last page.
         */
        private const val PAGE_SIZE = 10
    }
}
