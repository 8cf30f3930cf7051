/*
 * Shows a two-column grid of hot albums that reloads on pull-to-refresh and appends pages as the
 * user scrolls near the end. Rows are held in albumList. The AlbumAdapter is created only after
 * the first successful refresh, so until then adapter is null and every adapter? call does
 * nothing. isLoadingMore and hasMoreData gate the scroll-triggered loadMore, and loadAlbums'
 * callbacks reset them and drive the footer. onViewCreated starts the first load through
 * triggerRefresh. While the pull layout is not idle, an enclosing ViewPager2 cannot be swiped.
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
import com.galralia.meituhai.AlbumDetailActivity
import com.galralia.meituhai.R
import com.galralia.meituhai.network.AlbumItem
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RecommendResponse
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.widget.PullToRefreshLayout

class HotAlbumFragment : Fragment() {

    private lateinit var pullToRefreshLayout: PullToRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Stays null until setupAdapter runs after the first successful refresh.
     */
    private var adapter: AlbumAdapter? = null

    private val albumList = mutableListOf<AlbumItem>()
    private var isLoadingMore = false
    /**
     * Set back to true on each refresh; cleared when a page comes back empty or the response says
     * there is no more.
     */
    private var hasMoreData = true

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

        layoutManager = GridLayoutManager(requireContext(), 2)

        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val adapter = recyclerView.adapter as? AlbumAdapter
                // Only the footer row spans both columns; every other position takes one. Example:
                // 11 items with the footer showing gives position 10 a span of 2.
                return if (adapter != null && adapter.isFooterShowing() && position == adapter.itemCount - 1) 2 else 1
            }
        }

        recyclerView.layoutManager = layoutManager
        // Assigns null the first time the view is created; the real adapter is attached in
        // setupAdapter.
        recyclerView.adapter = adapter

        pullToRefreshLayout.setOnRefreshListener {
            refreshAlbums()
        }

        pullToRefreshLayout.setOnStateChangedListener { state ->
            val viewPager = findParentViewPager2(pullToRefreshLayout)
            // Pager swiping is turned off whenever the pull layout leaves IDLE, so the pager does
            // not take over the pull drag.
            viewPager?.isUserInputEnabled = state == PullToRefreshLayout.State.IDLE
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward scrolls and purely horizontal moves never load more.
                if (dy <= 0) return

                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                // Fires when the last visible position is among the last three. With 20 items,
                // that starts at position 17. Posting moves loadMore, which notifies the adapter,
                // out of the scroll callback, where RecyclerView rejects adapter updates.
                if (!isLoadingMore && hasMoreData && totalItemCount > 0 && lastVisibleItem >= totalItemCount - 3) {
                    recyclerView.post { loadMore() }
                }
            }
        })

        pullToRefreshLayout.triggerRefresh()
    }

    private fun findParentViewPager2(view: View?): ViewPager2? {
        var current = view
        while (current != null) {
            if (current is ViewPager2) return current
            // Walks up the parent chain and stops at a parent that is not a View, such as the view
            // root.
            current = current.parent as? View
        }
        return null
    }

    private fun refreshAlbums() {
        hasMoreData = true
        loadAlbums(isRefresh = true)
    }

    private fun loadMore() {
        // Re-checks the flags because more than one posted call can be queued before the first one
        // runs.
        if (isLoadingMore || !hasMoreData) return
        isLoadingMore = true
        adapter?.showLoadingFooter()
        loadAlbums(isRefresh = false)
    }

    private fun loadAlbums(isRefresh: Boolean) {
        // A refresh passes "1" and a load-more passes null.
        val call = RetrofitClient.apiService.getHotAlbums(
            if (isRefresh) "1" else null
        )

        HttpUtil.enqueue<RecommendResponse>(
            call,
            requireContext(),
            { response ->
                val albums = response.data.list
                if (isRefresh) {
                    // A refresh replaces the whole list. hideLoadingFooter also clears the
                    // adapter's no-more state.
                    pullToRefreshLayout.finishRefresh()
                    adapter?.hideLoadingFooter()
                    albumList.clear()
                    if (albums.isNotEmpty()) albumList.addAll(albums)
                    // Creates and attaches the adapter the first time; after that it redraws every
                    // row.
                    setupAdapter()
                    hasMoreData = response.data.hasMore
                } else {
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                    // An empty page ends paging whatever the previous response's hasMore said.
                    if (albums.isEmpty()) {
                        hasMoreData = false
                        adapter?.showNoMoreFooter()
                    } else {
                        val startPos = albumList.size
                        albumList.addAll(albums)
                        // New rows are announced starting at the old size: 20 items plus 10 new
                        // ones inserts positions 20 to 29.
                        adapter?.notifyItemRangeInserted(startPos, albums.size)
                        hasMoreData = response.data.hasMore
                        if (!hasMoreData) adapter?.showNoMoreFooter()
                    }
                }
            },
            { error ->
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                } else {
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                }
                // requireContext throws once the fragment is detached, so the toast is skipped
                // then. The loading state has already been reset above.
                if (!isAdded) return@enqueue
                Toast.makeText(requireContext(), error, Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun setupAdapter() {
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
