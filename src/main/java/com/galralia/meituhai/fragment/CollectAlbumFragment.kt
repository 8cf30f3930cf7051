/*
 * Shows the user's collected albums in a two-column grid, fetched page by page from the server.
 * Pull-to-refresh resets to page 1 and replaces the list, while scrolling near the bottom requests
 * the next page and appends it. Both paths go through loadAlbums. albumList is handed to
 * AlbumAdapter once and then changed in place, with the adapter notified afterwards. currentPage,
 * isLoadingMore and hasMoreData together gate paging, and the page number is rolled back when a
 * load-more request fails.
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
import com.galralia.meituhai.network.AlbumListResponse
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.widget.PullToRefreshLayout

/**
 * 收藏相册列表Fragment
 *
 * 功能：
 * - 展示用户收藏的相册列表（分页加载，每页10条）
 * - 支持下拉刷新（重置页码到第1页并重新加载）
 * - 支持上拉加载更多（滑到底部自动加载下一页）
 * - 网格布局（2列）
 * - 空状态处理（无收藏相册时显示空状态视图）
 * - 点击相册项跳转到AlbumDetailActivity
 */
class CollectAlbumFragment : Fragment() {

    /**
     * A reply shorter than this ends paging, so a value larger than the server's page size would
     * stop paging after the first page.
     */
    companion object {
        /** 每页条数 */
        private const val PAGE_SIZE = 10
    }

    private lateinit var pullToRefreshLayout: PullToRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutEmpty: View

    /**
     * Cleared and refilled on refresh, and only appended to on load-more.
     */
    private val albumList = mutableListOf<AlbumItem>()

    /** 相册列表适配器，基于统一的 AlbumAdapter（GridLayout 模式） */
    private var adapter: AlbumAdapter? = null

    /** 当前页码，从1开始 */
    private var currentPage = 1

    /** 是否正在加载更多，防止快速滑动重复触发 */
    private var isLoadingMore = false

    /** 是否还有更多数据，可加载下一页 */
    private var hasMoreData = true

    /** GridLayoutManager引用，用于尾部Footer跨列设置 */
    private lateinit var layoutManager: GridLayoutManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pullToRefreshLayout = view.findViewById(R.id.pullToRefreshLayout)
        recyclerView = view.findViewById(R.id.recyclerView)
        layoutEmpty = view.findViewById(R.id.layout_empty)

        // 设置网格布局管理器（2列）
        layoutManager = GridLayoutManager(requireContext(), 2)
        // 设置SpanSizeLookup：当Footer视图可见时跨2列（全宽），否则跨1列
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With the footer showing, the last position spans both columns. For example, with
            // itemCount 11, position 10 returns 2 and positions 0–9 return 1.
            override fun getSpanSize(position: Int): Int {
                val adapter = recyclerView.adapter
                if (adapter is AlbumAdapter) {
                    // AlbumAdapter.isFooterShowing() 检查当前是否有footer显示
                    // position == itemCount - 1 是最后一个位置（footer的位置）
                    // footer占满2列宽度
                    return if (adapter.isFooterShowing() && position == adapter.itemCount - 1) 2 else 1
                }
                // Until setupAdapter attaches an AlbumAdapter, every position takes one span.
                return 1
            }
        }
        recyclerView.layoutManager = layoutManager

        // 下拉刷新：重置页码到第1页并重新加载
        pullToRefreshLayout.setOnRefreshListener {
            refreshAlbums()
        }

        // 上拉加载更多：滑到底部自动加载下一页
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // 只有向下滑动时才触发加载
                if (dy <= 0) return
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                // 距离底部3个item时开始加载
                if (!isLoadingMore && hasMoreData
                    && totalItemCount > 0
                    && lastVisibleItemPosition >= totalItemCount - 3
                ) {
                    // Example: with 20 items, making position 17 visible triggers a load.
                    // isLoadingMore then blocks the later scroll events until the reply arrives.
                    loadMore()
                }
            }
        })

        // 首次手动触发下拉刷新
        pullToRefreshLayout.triggerRefresh()
    }

    /**
     * 刷新相册列表
     * 重置页码到第1页，重新加载第1页
     * 下拉刷新时调用
     */
    private fun refreshAlbums() {
        currentPage = 1
        // Re-enables load-more after an earlier page ended the list.
        hasMoreData = true
        loadAlbums(isRefresh = true)
    }

    /**
     * 加载下一页数据
     * 上拉加载更多时调用，页码+1后追加数据
     */
    private fun loadMore() {
        // Repeats the scroll listener's check, so a second call while a request is pending does
        // nothing.
        if (isLoadingMore || !hasMoreData) return
        isLoadingMore = true
        // 在Adapter末尾显示加载更多的Footer
        adapter?.showLoadingFooter()
        // The page is advanced before the request so that loadAlbums fetches it; the error path
        // decrements it back.
        currentPage++
        loadAlbums(isRefresh = false)
    }

    /**
     * 加载相册数据（通用方法）
     * 通过 HttpUtil.enqueue() 发起请求
     *
     * isRefresh=true: 下拉刷新 → 清空列表，全量替换，手动调用 finishRefresh()
     * isRefresh=false: 上拉加载更多 → 追加到列表末尾，Footer状态管理
     *
     * @param isRefresh 是否为下拉刷新（true=刷新, false=加载更多）
     */
    private fun loadAlbums(isRefresh: Boolean) {
        // Reads currentPage as the caller left it: 1 after a refresh, or the advanced value after
        // loadMore.
        val call = RetrofitClient.apiService.getCollectAlbums(currentPage)
        HttpUtil.enqueue(call, requireContext(), onSuccess = { response: AlbumListResponse ->
            val data = response.data

            if (isRefresh) {
                // 下拉刷新：结束刷新状态，清空列表，全量替换
                pullToRefreshLayout.finishRefresh()
                // A footer left over from an earlier load-more would otherwise stay after the list
                // is replaced.
                adapter?.hideLoadingFooter()
                albumList.clear()
                // A null or empty reply leaves the list empty, so setupAdapter then shows the
                // empty view.
                if (!data.isNullOrEmpty()) {
                    albumList.addAll(data)
                }
                setupAdapter()
                // 刷新场景：收到完整一页数据表示可能还有更多
                hasMoreData = data.size >= PAGE_SIZE
            } else {
                // 上拉加载更多：追加到列表末尾
                isLoadingMore = false
                // An empty page means the previous page was exactly the last one.
                if (data.isNullOrEmpty()) {
                    // 空数据，标记没有更多数据，显示没有更多的Footer
                    hasMoreData = false
                    adapter?.showNoMoreFooter()
                    // Returns only from this callback, which skips the page-size check below.
                    return@enqueue
                }

                // 基于albumId去重
                val existingIds = albumList.map { it.albumId }.toSet()
                // For example, if the reply holds albumIds 5, 6 and 7 and 5 is already listed,
                // only 6 and 7 are added.
                val uniqueNewItems = data.filter { it.albumId !in existingIds }

                if (uniqueNewItems.isNotEmpty()) {
                    // 有新数据才操作Adapter：先隐藏Footer
                    adapter?.hideLoadingFooter()
                    // The old size is the first index of the appended range, so only the new cells
                    // are bound.
                    val startPosition = albumList.size
                    albumList.addAll(uniqueNewItems)
                    adapter?.notifyItemRangeInserted(startPosition, uniqueNewItems.size)
                }

                // 判断是否还有下一页：服务端返回的数据不足一页说明没有更多了
                if (data.size < PAGE_SIZE) {
                    hasMoreData = false
                    adapter?.showNoMoreFooter()
                }
            }
        }, onError = { errorMsg ->
            // 请求失败时显示Toast提示用户
            if (isRefresh) {
                // 刷新失败：结束刷新状态
                pullToRefreshLayout.finishRefresh()
            } else {
                // 加载更多失败：结束加载状态，隐藏Footer，页码回退
                isLoadingMore = false
                adapter?.hideLoadingFooter()
                // Undoes the increment from loadMore, so the next attempt requests the same page
                // again.
                currentPage--
            }
            if (!isAdded) return@enqueue
            Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show()
        })
    }

    /**
     * 设置相册列表适配器
     * 首次加载时创建适配器，后续刷新通过notifyDataSetChanged更新
     * 动态切换空状态View和RecyclerView的可见性
     * 使用统一的 AlbumAdapter（GridLayout 样式：卡片式网格 + 底部加载Footer）
     */
    private fun setupAdapter() {
        // 根据数据是否为空，切换空状态View和RecyclerView的可见性
        if (albumList.isEmpty()) {
            recyclerView.visibility = View.GONE
            layoutEmpty.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            layoutEmpty.visibility = View.GONE
        }

        // The adapter is created on the first successful refresh. Before that, the adapter?. calls
        // in load-more do nothing.
        if (adapter == null) {
            adapter = AlbumAdapter(albumList) { album ->
                onAlbumClick(album)
            }
            recyclerView.adapter = adapter
        } else {
            // The whole list was replaced, so no narrower change notification applies.
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * 相册项点击事件处理
     * 跳转至AlbumDetailActivity，传入albumId
     *
     * @param album 被点击的相册数据
     */
    private fun onAlbumClick(album: AlbumItem) {
        // Only the album's ID is passed; the detail screen works from that ID alone.
        AlbumDetailActivity.start(requireContext(), album.albumId)
    }
}
