/*
 * Shows recommended albums in a two-column grid with pull-to-refresh and scroll-triggered paging,
 * fetched through RetrofitClient and HttpUtil. onViewCreated wires the grid, the refresh and
 * scroll listeners, then starts the first refresh. Both refreshes and page loads go through
 * loadAlbums, which writes results into the shared albumList that the adapter displays. The
 * adapter is created only after the first successful refresh, so earlier adapter calls do nothing.
 * isLoadingMore and hasMoreData decide whether scrolling may request another page.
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

class RecommendTypeFragment : Fragment() {
    
    private lateinit var pullToRefreshLayout: PullToRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Stays null until the first successful refresh; every use goes through ?., so footer and
     * notify calls made before then are skipped.
     */
    private var adapter: AlbumAdapter? = null
    /**
     * The adapter is built on this same list, so each change here has to be followed by a notify
     * call on the adapter.
     */
    private val albumList = mutableListOf<AlbumItem>()
    
    private var isLoadingMore = false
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
        
        layoutManager = GridLayoutManager(requireContext(), 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val adapter = recyclerView.adapter as? AlbumAdapter
                    // The footer, when shown, is the last position and spans both columns; every
                    // album cell takes one span.
                    return if (adapter?.isFooterShowing() == true && position == adapter.itemCount - 1) {
                        2
                    } else {
                        1
                    }
                }
            }
        }
        recyclerView.layoutManager = layoutManager
        // On first creation this sets a null adapter; the real one is attached in setupAdapter.
        recyclerView.adapter = adapter
        
        pullToRefreshLayout.setOnRefreshListener {
            refreshAlbums()
        }
        
        // Block ViewPager2 swiping while a pull gesture is in progress
        pullToRefreshLayout.setOnStateChangedListener { state ->
            val viewPager = findParentViewPager2(pullToRefreshLayout)
            // Swiping between pages is allowed again only once the pull layout is back to IDLE.
            viewPager?.isUserInputEnabled = state == PullToRefreshLayout.State.IDLE
        }
        
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    val totalItemCount = layoutManager.itemCount
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    
                    if (!isLoadingMore && hasMoreData && totalItemCount > 0) {
                        // Loading starts within three items of the end, e.g. with 20 items it
                        // fires once position 17 is visible.
                        if (lastVisibleItem >= totalItemCount - 3) {
                            // Posting defers loadMore until after the scroll callback, since it
                            // changes the adapter's footer; several posts can queue, so loadMore
                            // checks the flags again.
                            rv.post { loadMore() }
                        }
                    }
                }
            }
        })
        
        pullToRefreshLayout.triggerRefresh()
    }
    
    private fun refreshAlbums() {
        // Paging is allowed again after a refresh even if an earlier page said there was no more
        // data.
        hasMoreData = true
        loadAlbums(isRefresh = true)
    }
    
    private fun loadMore() {
        if (isLoadingMore || !hasMoreData) return
        
        isLoadingMore = true
        adapter?.showLoadingFooter()
        loadAlbums(isRefresh = false)
    }
    
    private fun loadAlbums(isRefresh: Boolean) {
        // "1" is sent as the reset argument only on refresh; the first argument is "1" for both
        // kinds of load.
        val reset = if (isRefresh) "1" else null
        val call = RetrofitClient.apiService.getRecommendTypeAlbums("1", reset)
        
        HttpUtil.enqueue(
            call,
            requireContext(),
            onSuccess = { response: RecommendResponse ->
                val albums = response.data.list
                hasMoreData = response.data.hasMore
                
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                    adapter?.hideLoadingFooter()
                    // The list is replaced in place, and setupAdapter then either creates the
                    // adapter or redraws everything.
                    albumList.clear()
                    if (albums.isNotEmpty()) {
                        albumList.addAll(albums)
                    }
                    setupAdapter()
                    if (!hasMoreData) {
                        adapter?.showNoMoreFooter()
                    }
                } else {
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                    if (albums.isNotEmpty()) {
                        // New albums are appended after the existing ones, e.g. 20 existing plus
                        // 10 new notifies positions 20 to 29.
                        val startPos = albumList.size
                        albumList.addAll(albums)
                        adapter?.notifyItemRangeInserted(startPos, albums.size)
                    }
                    if (!hasMoreData) {
                        adapter?.showNoMoreFooter()
                    }
                }
            },
            onError = { error ->
                if (isRefresh) {
                    // Loading state is cleared before the isAdded check, so the flags are reset
                    // even if the view is gone.
                    pullToRefreshLayout.finishRefresh()
                } else {
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                }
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
            // The adapter is attached only once data exists, so the footer and grid start empty
            // until the first response.
            recyclerView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }
    
    private fun onAlbumClick(album: AlbumItem) {
        AlbumDetailActivity.start(requireContext(), album.albumId)
    }
    
    /**
     * Walks up the parent chain until it meets a ViewPager2 or a parent that is not a View,
     * returning null in that case.
     */
    private fun findParentViewPager2(view: View?): ViewPager2? {
        var current: View? = view
        while (current != null) {
            if (current is ViewPager2) return current
            val parent = current.parent
            current = parent as? View
        }
        return null
    }
}
