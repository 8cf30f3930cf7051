/*
 * Shows the user's collected models in a two-column grid that pages in from the server.
 * Pull-to-refresh reloads from page one, and scrolling near the end appends the next page.
 * onViewCreated wires the views and listeners and then starts a refresh. refreshModels and
 * loadMore both set the paging state and then call loadModels, whose callbacks update modelList
 * and pass display work to the adapter. The scroll listener and these callbacks share currentPage,
 * isLoadingMore and hasMoreData, which keep only one load-more request running and stop paging
 * once a short or empty page arrives.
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

import com.galralia.meituhai.ModelDetailActivity
import com.galralia.meituhai.R
import com.galralia.meituhai.network.HotModelItem
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.widget.PullToRefreshLayout

class CollectModelFragment : Fragment() {

    private lateinit var pullToRefreshLayout: PullToRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Null until the first successful refresh, and every footer and notify call goes through ?.,
     * so calls made before then do nothing.
     */
    private var adapter: ModelListAdapter? = null
    private val modelList = mutableListOf<HotModelItem>()
    /**
     * The 1-based page number of the last page requested; it is raised before a load-more request
     * and lowered again if that request fails.
     */
    private var currentPage: Int = 1
    private var isLoadingMore = false
    private var hasMoreData = true

    companion object {
        /**
         * Not sent with the request; a page with fewer items than this is taken as the last one.
         */
        private const val PAGE_SIZE = 10
    }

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
        layoutEmpty = view.findViewById(R.id.layout_empty)

        layoutManager = GridLayoutManager(requireContext(), 2)
        // When the adapter reports its footer as showing, the footer sits at the last position and
        // takes both columns so it spans the grid, while every other cell takes one column.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val adapter = recyclerView.adapter
                return if (adapter is ModelListAdapter && adapter.isFooterShowing()) {
                    if (position == adapter.itemCount - 1) 2 else 1
                } else {
                    1
                }
            }
        }
        recyclerView.layoutManager = layoutManager

        pullToRefreshLayout.setOnRefreshListener {
            refreshModels()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls are checked. With 20 items and the last visible item at
                // position 17, 17 >= 20 - 3, so the next page is requested before the user reaches
                // the end.
                if (dy > 0) {
                    val totalItemCount = layoutManager.itemCount
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    if (!isLoadingMore && hasMoreData && totalItemCount > 0) {
                        if (lastVisibleItem >= totalItemCount - 3) {
                            loadMore()
                        }
                    }
                }
            }
        })

        // Issued last, once the layout manager and both listeners are in place.
        pullToRefreshLayout.triggerRefresh()
    }

    private fun refreshModels() {
        // Resetting hasMoreData lets paging resume after an earlier short page ended it.
        currentPage = 1
        hasMoreData = true
        loadModels(true)
    }

    private fun loadMore() {
        // Checked again here so a second call before the first response adds no extra request and
        // no extra page increment.
        if (isLoadingMore || !hasMoreData) return
        isLoadingMore = true
        adapter?.showLoadingFooter()
        // Incremented before the request so that loadModels asks for the next page; onError
        // decrements it if the request fails.
        currentPage++
        loadModels(false)
    }

    private fun loadModels(isRefresh: Boolean) {
        val call = RetrofitClient.apiService.getCollectModels(currentPage)

        HttpUtil.enqueue(call, requireContext(),
            onSuccess = { response ->
                val models = response.data

                if (isRefresh) {
                    // On refresh the list is replaced as a whole, and setupAdapter either creates
                    // the adapter or calls notifyDataSetChanged. An empty first page leaves
                    // modelList empty, so the empty layout is shown and paging stops.
                    pullToRefreshLayout.finishRefresh()
                    adapter?.hideLoadingFooter()
                    modelList.clear()
                    if (models.isNotEmpty()) {
                        modelList.addAll(models)
                    }
                    setupAdapter()
                    // For example, a page of 10 items gives true and a page of 7 gives false.
                    hasMoreData = models.size >= PAGE_SIZE
                } else {
                    isLoadingMore = false
                    if (models.isEmpty()) {
                        hasMoreData = false
                        adapter?.showNoMoreFooter()
                    } else {
                        // Items whose modelId is already in the list are dropped, so a page that
                        // overlaps earlier ones only inserts its new rows at the end, starting at
                        // startIndex.
                        val existingIds = modelList.map { it.modelId }.toSet()
                        val newItems = models.filter { it.modelId !in existingIds }
                        if (newItems.isNotEmpty()) {
                            adapter?.hideLoadingFooter()
                            val startIndex = modelList.size
                            modelList.addAll(newItems)
                            adapter?.notifyItemRangeInserted(startIndex, newItems.size)
                        }
                        // The size check uses the full page as received, duplicates included.
                        if (models.size < PAGE_SIZE) {
                            hasMoreData = false
                            adapter?.showNoMoreFooter()
                        }
                    }
                }
            },
            onError = { msg ->
                if (isRefresh) {
                    // A failed refresh only stops the refresh indicator and keeps the current
                    // list.
                    pullToRefreshLayout.finishRefresh()
                } else {
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                    // Undoes the increment made in loadMore, so the next attempt asks for the same
                    // page again.
                    currentPage--
                }
                if (!isAdded) return@enqueue
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun setupAdapter() {
        // Switches between the grid and the empty placeholder after each refresh.
        if (modelList.isEmpty()) {
            recyclerView.visibility = View.GONE
            layoutEmpty.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            layoutEmpty.visibility = View.GONE
        }

        val currentAdapter = adapter
        if (currentAdapter == null) {
            // Built once with modelList; later refreshes reuse this adapter and only signal a full
            // data change.
            adapter = ModelListAdapter(modelList, onItemClick = { model ->
                onModelClick(model)
            })
            recyclerView.adapter = adapter
        } else {
            currentAdapter.notifyDataSetChanged()
        }
    }

    private fun onModelClick(model: HotModelItem) {
        // Opens the detail screen using only the modelId.
        ModelDetailActivity.start(requireContext(), model.modelId)
    }
}
