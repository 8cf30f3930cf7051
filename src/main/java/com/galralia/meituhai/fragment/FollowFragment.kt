/*
 * Shows followed albums in a two-column grid with the same refresh and load-more flow as the
 * ranking list. The end of paging is inferred from page length: a page shorter than PAGE_SIZE is
 * taken as the last one. loadMore puts a loading footer on the adapter before requesting. Success
 * or failure removes that footer, and a no-more footer is shown once paging ends. A span lookup
 * makes whichever footer is showing stretch across both columns, so it sits on its own row beneath
 * the albums. Tapping an album opens its detail screen by albumId.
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
import com.galralia.meituhai.AlbumDetailActivity
import com.galralia.meituhai.R
import com.galralia.meituhai.network.AlbumItem
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.widget.PullToRefreshLayout

/**
 * 关注相册 Fragment，支持下拉刷新、上拉加载更多
 */
class FollowFragment : Fragment() {

    companion object {
        /**
         * Number of albums in a full page; fewer means the server has nothing after it.
         */
        private const val PAGE_SIZE = 10
    }

    private lateinit var pullToRefreshLayout: PullToRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutEmpty: View
    private val albumList = mutableListOf<AlbumItem>()
    private var currentPage = 1
    private var hasMoreData = true
    private var isLoadingMore = false
    private var adapter: AlbumAdapter? = null
    /**
     * Kept as a field so the span lookup and the scroll listener use the same manager.
     */
    private lateinit var layoutManager: GridLayoutManager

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

        layoutManager = GridLayoutManager(requireContext(), 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the adapter from recyclerView because the field stays null until the first
                // refresh succeeds.
                val adapter = recyclerView.adapter
                if (adapter is AlbumAdapter) {
                    // While a footer shows it is the last position, e.g. 10 albums plus footer
                    // give itemCount 11, and position 10 takes both spans.
                    if (adapter.isFooterShowing() && position == adapter.itemCount - 1) {
                        return 2
                    }
                }
                return 1
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        pullToRefreshLayout.setOnRefreshListener {
            refreshAlbums()
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    val total = layoutManager.itemCount
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    // Same trigger as the ranking list: within the last three positions while
                    // scrolling down.
                    if (!isLoadingMore && hasMoreData && total > 0 && lastVisible >= total - 3) {
                        loadMore()
                    }
                }
            }
        })

        pullToRefreshLayout.triggerRefresh()
    }

    private fun refreshAlbums() {
        currentPage = 1
        hasMoreData = true
        loadAlbums(true)
    }

    private fun loadMore() {
        if (isLoadingMore || !hasMoreData) return
        isLoadingMore = true
        // The footer appears before the request is sent, so progress is visible while it is
        // pending.
        adapter?.showLoadingFooter()
        currentPage++
        loadAlbums(false)
    }

    private fun loadAlbums(isRefresh: Boolean) {
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.getFollowAlbums(currentPage),
            context = requireContext(),
            onSuccess = { response ->
                val data = response.data
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                    // Clears a footer that a load-more may have left before the list is replaced.
                    adapter?.hideLoadingFooter()
                    albumList.clear()
                    if (data.isNotEmpty()) albumList.addAll(data)
                    setupAdapter()
                    // e.g. 10 albums keeps paging on, while 7 albums marks this as the only page.
                    hasMoreData = data.size >= PAGE_SIZE
                } else {
                    isLoadingMore = false
                    if (data.isEmpty()) {
                        hasMoreData = false
                        // An empty page ends paging and swaps the loading footer for the no-more
                        // footer.
                        adapter?.showNoMoreFooter()
                    } else {
                        val existingIds = albumList.map { it.albumId }.toSet()
                        val uniqueNewItems = data.filter { it.albumId !in existingIds }
                        // The loading footer is removed before rows are inserted, even when every
                        // item turns out to be a duplicate.
                        adapter?.hideLoadingFooter()
                        if (uniqueNewItems.isNotEmpty()) {
                            val startPos = albumList.size
                            albumList.addAll(uniqueNewItems)
                            adapter?.notifyItemRangeInserted(startPos, uniqueNewItems.size)
                        }
                        // Checks the raw page length, not the deduplicated count, so a short page
                        // ends paging even if all its albums were already listed.
                        if (data.size < PAGE_SIZE) {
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
                    // Rolls back the increment from loadMore so the same page is requested again.
                    currentPage--
                }
                if (!isAdded) return@enqueue
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun setupAdapter() {
        if (albumList.isEmpty()) {
            recyclerView.visibility = View.GONE
            layoutEmpty.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            layoutEmpty.visibility = View.GONE
        }

        // Created on the first successful refresh; later refreshes rebind every cell because
        // albumList was refilled.
        if (adapter == null) {
            adapter = AlbumAdapter(albumList) { album ->
                onAlbumClick(album)
            }
            recyclerView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    private fun onAlbumClick(album: AlbumItem) {
        AlbumDetailActivity.start(requireContext(), album.albumId)
    }
}
