/*
 * Shows hot models in a two-column grid with pull-to-refresh and paged loading. The first load and
 * every pull go through refreshModels, which resets paging and calls loadModels with a reset flag.
 * Scrolling near the end calls loadMore instead, guarded by isLoadingMore and hasMoreData. Both
 * paths fill the shared modelList, which the adapter wraps, and then notify the adapter. The
 * adapter is only created on the first successful refresh, so until then the grid is empty and the
 * footer calls do nothing.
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
import com.galralia.meituhai.ModelDetailActivity
import com.galralia.meituhai.R
import com.galralia.meituhai.network.HotModelItem
import com.galralia.meituhai.network.HotModelRecommendResponse
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.widget.PullToRefreshLayout

class HotModelFragment : Fragment() {

    private lateinit var pullToRefreshLayout: PullToRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager
    private var adapter: ModelListAdapter? = null

    /**
     * The adapter holds this same list, so items are changed here in place and the adapter is then
     * notified.
     */
    private val modelList = mutableListOf<HotModelItem>()
    /**
     * Set by loadMore and cleared in both callbacks of a load-more request, so load-more requests
     * never overlap.
     */
    private var isLoadingMore = false
    /**
     * Reset to true on each refresh; set to false after an empty or final page, which stops the
     * scroll trigger.
     */
    private var hasMoreData = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pullToRefreshLayout = view.findViewById(R.id.pullToRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)

        layoutManager = GridLayoutManager(requireContext(), 2)

        // 设置 SpanSizeLookup：footer 占满两列，普通项占一列
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Only the last position spans two columns, and only while the footer shows; e.g.
            // itemCount 11 gives span 2 at position 10 and span 1 everywhere else.
            override fun getSpanSize(position: Int): Int {
                val currentAdapter = recyclerView.adapter
                return if (currentAdapter is ModelListAdapter &&
                    currentAdapter.isFooterShowing() &&
                    position == currentAdapter.itemCount - 1
                ) 2 else 1
            }
        }

        recyclerView.layoutManager = layoutManager
        // The adapter is still null on first creation; setupAdapter attaches it once the first
        // refresh succeeds.
        recyclerView.adapter = adapter

        // 下拉刷新监听器
        pullToRefreshLayout.setOnRefreshListener {
            refreshModels()
        }

        // 刷新状态变化时，禁用/启用父级 ViewPager2 滑动
        pullToRefreshLayout.setOnStateChangedListener { state ->
            findParentViewPager2(pullToRefreshLayout)?.isUserInputEnabled =
                state == PullToRefreshLayout.State.IDLE
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can reach the bottom, so upward or purely horizontal moves
                // are ignored.
                if (dy <= 0) return
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                if (!isLoadingMore && hasMoreData && totalItemCount > 0) {
                    // 预加载阈值：距离底部还有3条时触发
                    if (lastVisibleItem >= totalItemCount - 3) {
                        // Several posts can queue before one runs, so loadMore checks the flags
                        // again itself.
                        recyclerView.post { loadMore() }
                    }
                }
            }
        })

        // 初始加载：程序化触发刷新
        pullToRefreshLayout.triggerRefresh()
    }

    private fun refreshModels() {
        // Turns paging back on, so a list that reached its end can page again after a refresh.
        hasMoreData = true
        loadModels(isRefresh = true)
    }

    private fun loadMore() {
        if (isLoadingMore || !hasMoreData) return
        isLoadingMore = true
        // The footer is shown before the request; the success and error callbacks both hide it.
        adapter?.showLoadingFooter()
        loadModels(isRefresh = false)
    }

    private fun loadModels(isRefresh: Boolean) {
        // A refresh sends reset "1", and load-more sends null.
        val reset = if (isRefresh) "1" else null
        val call = RetrofitClient.apiService.getHotModels(reset)
        // On both success and error, a refresh stops the spinner first and a load-more clears
        // isLoadingMore; the error toast is skipped once the fragment is no longer added, since
        // requireContext would throw then.
        HttpUtil.enqueue(call, requireContext(),
            onSuccess = { response: HotModelRecommendResponse ->
                val result = response.data
                val newItems = result.list
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                    adapter?.hideLoadingFooter()
                    // A refresh replaces the whole list rather than appending to it.
                    modelList.clear()
                    if (newItems.isNotEmpty()) {
                        modelList.addAll(newItems)
                    }
                    // Builds the adapter on the first refresh; after that it redraws everything,
                    // since all items were replaced.
                    setupAdapter()
                    hasMoreData = result.hasMore
                } else {
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                    // An empty page ends paging without reading result.hasMore.
                    if (newItems.isEmpty()) {
                        hasMoreData = false
                        adapter?.showNoMoreFooter()
                    } else {
                        // The inserted range starts at the old size: with 20 items and 10 new
                        // ones, positions 20 to 29 are notified.
                        val startPos = modelList.size
                        modelList.addAll(newItems)
                        adapter?.notifyItemRangeInserted(startPos, newItems.size)
                        hasMoreData = result.hasMore
                        if (!hasMoreData) {
                            adapter?.showNoMoreFooter()
                        }
                    }
                }
            },
            onError = { errMsg: String ->
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                } else {
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                }
                if (!isAdded) return@enqueue
                Toast.makeText(requireContext(), errMsg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun setupAdapter() {
        if (adapter == null) {
            adapter = ModelListAdapter(modelList) { model ->
                onModelClick(model)
            }
            recyclerView.adapter = adapter
        } else {
            adapter!!.notifyDataSetChanged()
        }
    }

    private fun onModelClick(model: HotModelItem) {
        ModelDetailActivity.start(requireContext(), model.modelId)
    }

    /**
     * Walks up the parent chain until it finds a ViewPager2 or runs out of View parents, and then
     * returns null.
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
