/*
 * Shows a two-column grid of one tag's albums with pull-to-refresh and scroll-triggered paging.
 * Refreshes and load-mores both go through loadAlbums, which either replaces or extends albumList.
 * The adapter is created only after the first successful refresh. The flags isLoadingMore and
 * hasMoreData decide whether a scroll may start another page, and every response or failure
 * updates them.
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
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.widget.PullToRefreshLayout

class TagAlbumFragment : Fragment() {

    companion object {
        private const val ARG_TAG_ID = "tag_id"

        /**
         * onCreate reads this id back with requireArguments, which throws if the fragment was
         * built without these arguments.
         */
        fun newInstance(tagId: Int): TagAlbumFragment {
            return TagAlbumFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_TAG_ID, tagId)
                }
            }
        }
    }

    private var tagId: Int = 0

    private lateinit var pullToRefreshLayout: PullToRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager
    private var adapter: AlbumAdapter? = null
    /**
     * This list is only cleared, refilled or appended to, never replaced, and it is handed to the
     * adapter when the adapter is created.
     */
    private val albumList = mutableListOf<AlbumItem>()

    private var isLoadingMore = false
    /**
     * Reset to true on each refresh, then set from the server's hasMore flag, or set to false when
     * a page comes back empty.
     */
    private var hasMoreData = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tagId = requireArguments().getInt(ARG_TAG_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pullToRefreshLayout = view.findViewById(R.id.pullToRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)

        // 使用 GridLayoutManager，底部加载项占满整行
        layoutManager = GridLayoutManager(requireContext(), 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val currentAdapter = recyclerView.adapter
                    // With 10 albums plus the footer, itemCount is 11, so position 10 gets span 2
                    // and all others get 1; without a footer every item gets 1.
                    return if (currentAdapter is AlbumAdapter && currentAdapter.isFooterShowing()) {
                        if (position == currentAdapter.itemCount - 1) 2 else 1
                    } else {
                        1
                    }
                }
            }
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        pullToRefreshLayout.setOnRefreshListener {
            refreshAlbums()
        }

        // 下拉过程中禁止外层 ViewPager2 横向滑动
        pullToRefreshLayout.setOnStateChangedListener { state ->
            val viewPager = findParentViewPager2(pullToRefreshLayout)
            // Input comes back only when the state returns to IDLE.
            viewPager?.isUserInputEnabled = (state == PullToRefreshLayout.State.IDLE)
        }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    val totalItemCount = layoutManager.itemCount
                    val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                    if (!isLoadingMore && hasMoreData && totalItemCount > 0) {
                        // Only downward scrolls count; with 20 items this fires once position 17
                        // is visible.
                        if (lastVisibleItemPosition >= totalItemCount - 3) {
                            // Posted because loadMore may insert the footer row, and RecyclerView
                            // warns against adapter changes made inside a scroll callback.
                            recyclerView.post { loadMore() }
                        }
                    }
                }
            }
        })

        pullToRefreshLayout.triggerRefresh()
    }

    private fun refreshAlbums() {
        // Clears a no-more state from earlier paging, so scrolling can page again after the
        // refresh.
        hasMoreData = true
        loadAlbums(isRefresh = true)
    }

    private fun loadMore() {
        // Checked again because several scroll events can post calls before the first one runs.
        if (isLoadingMore || !hasMoreData) return

        isLoadingMore = true
        adapter?.showLoadingFooter()

        loadAlbums(isRefresh = false)
    }

    private fun loadAlbums(isRefresh: Boolean) {
        // A refresh always sends reset "1". A load-more sends no reset value.
        val reset = if (isRefresh) "1" else null

        HttpUtil.enqueue(
            RetrofitClient.apiService.getTagAlbums(tagId, reset),
            requireContext(),
            { response ->
                val newData = response.data.list
                if (isRefresh) {
                    // Any footer is hidden before the list is replaced, so none is left behind
                    // under the new data.
                    pullToRefreshLayout.finishRefresh()
                    adapter?.hideLoadingFooter()
                    albumList.clear()
                    if (newData.isNotEmpty()) {
                        albumList.addAll(newData)
                    }
                    // Creates the adapter on the first refresh; later refreshes redraw every row.
                    setupAdapter()
                    hasMoreData = response.data.hasMore
                } else {
                    isLoadingMore = false

                    adapter?.hideLoadingFooter()
                    // An empty page ends paging even if the server claimed more, and the footer
                    // switches to its no-more state.
                    if (newData.isEmpty()) {
                        hasMoreData = false
                        adapter?.showNoMoreFooter()
                        return@enqueue
                    }

                    val startPosition = albumList.size
                    albumList.addAll(newData)
                    // With 20 albums and 10 new ones, this notifies positions 20 to 29.
                    adapter?.notifyItemRangeInserted(startPosition, newData.size)

                    hasMoreData = response.data.hasMore
                    if (!hasMoreData) {
                        adapter?.showNoMoreFooter()
                    }
                }
            },
            { msg ->
                if (isRefresh) {
                    pullToRefreshLayout.finishRefresh()
                } else {
                    // Failure clears isLoadingMore and the footer just as success does, so
                    // scrolling can retry the load-more; hasMoreData is left as it was.
                    isLoadingMore = false
                    adapter?.hideLoadingFooter()
                }
                // The toast needs a context, so it is skipped once the fragment is detached.
                if (!isAdded) return@enqueue
                Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show()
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

    private fun findParentViewPager2(view: View?): ViewPager2? {
        var current: View? = view
        // Starts with the view itself and returns null when a parent is not a View, such as the
        // window root.
        while (current != null) {
            if (current is ViewPager2) {
                return current
            }
            current = current.parent as? View
        }
        return null
    }
}
