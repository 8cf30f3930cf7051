/*
 * Shows a paged ranking of models in a vertical RecyclerView. Page 1 loads on pull-to-refresh, and
 * later pages load as the user scrolls near the end. onViewCreated wires the views and the scroll
 * listener, then starts a refresh, which resets the paging state and calls loadData. On success, a
 * refresh replaces rankList and goes through setupAdapter, while a load-more appends only items
 * whose modelId is not yet listed. currentPage, hasMoreData and isLoadingMore are shared by the
 * scroll listener and the request callbacks, so a second page request cannot start while one is
 * pending.
 */
package com.galralia.meituhai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galralia.meituhai.ModelDetailActivity
import com.galralia.meituhai.R
import com.galralia.meituhai.network.DiamondRankItem
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.widget.PullToRefreshLayout

/**
 * 钻石排行榜 Fragment，支持下拉刷新、上拉加载更多
 */
class DiamondRankFragment : Fragment() {

    private lateinit var pullToRefreshLayout: PullToRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutEmpty: View
    /**
     * The list passed to DiamondRankAdapter; each append to it is followed by an adapter
     * notification.
     */
    private val rankList = mutableListOf<DiamondRankItem>()
    /**
     * 1-based page number sent to getDiamondRank; loadMore advances it before a request and
     * onError rolls it back.
     */
    private var currentPage = 1
    private var hasMoreData = true
    /**
     * Set while a load-more request is pending and cleared in both callbacks.
     */
    private var isLoadingMore = false
    private var adapter: DiamondRankAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pullToRefreshLayout = view.findViewById(R.id.pullToRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        layoutEmpty = view.findViewById(R.id.layout_empty)

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // On first creation adapter is still null here; if the view is recreated, the existing
        // adapter is reattached.
        recyclerView.adapter = adapter

        pullToRefreshLayout.setOnRefreshListener {
            refresh()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    val lm = rv.layoutManager as LinearLayoutManager
                    val total = lm.itemCount
                    val lastVisible = lm.findLastVisibleItemPosition()
                    // Fires once the last visible position reaches the final three items, e.g.
                    // with 20 items when position 17 or later is visible.
                    if (!isLoadingMore && hasMoreData && total > 0 && lastVisible >= total - 3) {
                        loadMore()
                    }
                }
            }
        })

        // The first load takes the same path as a user pull.
        pullToRefreshLayout.triggerRefresh()
    }

    private fun refresh() {
        currentPage = 1
        hasMoreData = true
        loadData(true)
    }

    private fun loadMore() {
        if (isLoadingMore || !hasMoreData) return
        isLoadingMore = true
        // Incremented before the request so loadData fetches the next page.
        currentPage++
        loadData(false)
    }

    private fun loadData(isRefresh: Boolean) {
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.getDiamondRank(currentPage),
            context = requireContext(),
            onSuccess = { data ->
                val newItems = data.data.list
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                    rankList.clear()
                    if (newItems.isNotEmpty()) rankList.addAll(newItems)
                    // Toggles between the empty view and the list, then creates the adapter or
                    // rebinds all rows.
                    setupAdapter()
                    hasMoreData = data.data.hasMore
                } else {
                    isLoadingMore = false
                    if (newItems.isEmpty()) {
                        hasMoreData = false
                    } else {
                        // Skips items already shown, so a page that overlaps earlier results adds
                        // no duplicate rows.
                        val existingIds = rankList.map { it.modelId }.toSet()
                        val uniqueNewItems = newItems.filter { it.modelId !in existingIds }
                        if (uniqueNewItems.isNotEmpty()) {
                            // e.g. with 20 rows and 3 unique new items, positions 20 to 22 are
                            // inserted.
                            val startPos = rankList.size
                            rankList.addAll(uniqueNewItems)
                            adapter?.notifyItemRangeInserted(startPos, uniqueNewItems.size)
                        }
                        hasMoreData = data.data.hasMore
                    }
                }
            },
            onError = { msg ->
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                } else {
                    isLoadingMore = false
                    // Undoes the increment from loadMore so the next scroll retries the same page.
                    currentPage--
                }
                if (!isAdded) return@enqueue
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun setupAdapter() {
        if (rankList.isEmpty()) {
            recyclerView.visibility = View.GONE
            layoutEmpty.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            layoutEmpty.visibility = View.GONE
        }

        // The first successful refresh creates the adapter; later refreshes notify a full change
        // because the list was cleared and refilled.
        if (adapter == null) {
            adapter = DiamondRankAdapter(rankList) { item ->
                onItemClick(item)
            }
            recyclerView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    private fun onItemClick(item: DiamondRankItem) {
        ModelDetailActivity.start(requireContext(), item.modelId)
    }
}
