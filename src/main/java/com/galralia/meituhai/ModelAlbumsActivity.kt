/*
 * Shows a model's albums in a two-column grid that loads more pages as the user scrolls down, and
 * opens an album's detail screen when one is tapped. The activity reads the model id from its
 * intent and requests pages through HttpUtil.enqueue. Each page is appended to albumList, the same
 * list object the adapter reads, so the adapter shows new items once it is notified. The
 * activity's loading and end-of-data flags are copied into the adapter through setLoading and
 * setHasMore before each notify, because the adapter's footer row decides its text from those
 * copies.
 */
package com.galralia.meituhai

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation

import com.galralia.meituhai.databinding.ActivityModelAlbumsBinding
import com.galralia.meituhai.databinding.ItemAlbumBinding
import com.galralia.meituhai.network.AlbumItem
import com.galralia.meituhai.network.AlbumListResponse
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient

class ModelAlbumsActivity : BaseActivity() {

    private lateinit var binding: ActivityModelAlbumsBinding
    private var modelId: String = ""
    /**
     * One-based page number sent with the next request; it advances only after a non-empty page
     * arrives.
     */
    private var currentPage = 1
    /**
     * Set while a request is in flight, so scroll events and loadAlbums cannot start a second
     * request for the same page.
     */
    private var isLoadingMore = false
    /**
     * Becomes false after an empty page or a page shorter than PAGE_SIZE, and no further requests
     * are made after that.
     */
    private var hasMore = true
    private var adapter: AlbumListAdapter? = null
    private val albumList = mutableListOf<AlbumItem>()

    companion object {
        private const val PAGE_SIZE = 10

        // The name is optional; a blank name makes onCreate show the generic title instead of the
        // model's name.
        fun start(context: Context, modelId: String, modelName: String = "") {
            context.startActivity(Intent(context, ModelAlbumsActivity::class.java).apply {
                putExtra("model_id", modelId)
                putExtra("model_name", modelName)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityModelAlbumsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        // A missing extra becomes an empty id, and the screen closes before any list setup or
        // network call.
        modelId = intent.getStringExtra("model_id") ?: ""
        if (modelId.isEmpty()) {
            Toast.makeText(this, "模特ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        val modelName = intent.getStringExtra("model_name") ?: ""
        binding.tvTitle.text = if (modelName.isNotBlank()) "${modelName}的作品" else "全部作品"

        binding.btnBack.setOnClickListener { finish() }

        val layoutManager = GridLayoutManager(this, 2)
        // The footer spans the whole row
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // The footer is always the last position, albums.size, and takes both columns;
                // before the adapter is assigned the lookup returns 1.
                return if (adapter?.getItemViewType(position) == AlbumListAdapter.VIEW_TYPE_FOOTER) 2 else 1
            }
        }
        binding.rvAlbums.layoutManager = layoutManager

        // Load the next page when scrolling down near the end of the list
        binding.rvAlbums.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy <= 0) return
                val lm = recyclerView.layoutManager as GridLayoutManager
                val totalItemCount = lm.itemCount
                val lastVisibleItemPosition = lm.findLastVisibleItemPosition()

                // The count includes the footer, so with 10 albums plus the footer (11 items) the
                // next page loads once position 8 or later is visible.
                if (!isLoadingMore && hasMore && totalItemCount > 0 && lastVisibleItemPosition >= totalItemCount - 3) {
                    loadAlbums()
                }
            }
        })

        adapter = AlbumListAdapter(albumList) { album -> AlbumDetailActivity.start(this, album.albumId) }
        binding.rvAlbums.adapter = adapter
        loadAlbums()
    }

    /**
     * Called once from onCreate and afterwards only from the scroll listener; the guard below
     * makes repeated calls harmless while a request is pending or after the last page.
     */
    private fun loadAlbums() {
        if (isLoadingMore || !hasMore) return
        isLoadingMore = true
        adapter?.setLoading(true)

        // Rebinds only the footer so it can show the loading text without redrawing the album
        // rows.
        adapter?.notifyFooterChanged()
        HttpUtil.enqueue<AlbumListResponse>(
            call = RetrofitClient.apiService.getModelAlbums(modelId, currentPage),
            context = this,
            onSuccess = { data ->
                isLoadingMore = false
                adapter?.setLoading(false)

                if (data.data.isEmpty()) {
                    // An empty page leaves currentPage unchanged and updates only the footer,
                    // skipping the full refresh below.
                    hasMore = false
                    adapter?.setHasMore(false)
                    adapter?.notifyFooterChanged()
                    return@enqueue
                }
                albumList.addAll(data.data)
                currentPage++

                if (data.data.size < PAGE_SIZE) {
                    // For example, 7 albums with a PAGE_SIZE of 10 marks the end; the full refresh
                    // that follows also redraws the footer.
                    hasMore = false
                    adapter?.setHasMore(false)
                }

                adapter?.notifyDataSetChanged()
            },
            onError = { errorMsg ->
                isLoadingMore = false
                adapter?.setLoading(false)
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
                adapter?.notifyFooterChanged()
            }
        )
    }

    /**
     * Holds no copy of the data: it reads the list it is given, and the footer is always one extra
     * row after the albums.
     */
    class AlbumListAdapter(
        private val albums: MutableList<AlbumItem>,
        private val onAlbumClick: (AlbumItem) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            const val VIEW_TYPE_ALBUM = 0
            const val VIEW_TYPE_FOOTER = 1

            /**
             * 12345 → round(12.345) = 12 → 1.2 → "1.2万次浏览"; 20000 → 2.0 → "2万次浏览"; counts under
             * 10000 are shown whole.
             */
            fun formatViews(count: Long): String {
                return if (count >= 10000) {
                    val value = Math.round(count / 1000f) / 10f
                    if (value % 1f == 0f) "${value.toInt()}万次浏览" else String.format("%.1f万次浏览", value)
                } else {
                    "${count}次浏览"
                }
            }
        }

        /**
         * Copies of the activity's flags, used only by bindFooter; they must be set before the
         * footer is notified.
         */
        private var isLoading = false
        private var hasMore = true

        override fun getItemViewType(position: Int): Int {
            return if (position == albums.size) VIEW_TYPE_FOOTER else VIEW_TYPE_ALBUM
        }

        override fun getItemCount(): Int {
            return albums.size + 1
        }

        /**
         * The footer is a plain TextView built in code, and its padding is in pixels.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == VIEW_TYPE_FOOTER) {
                val footerView = TextView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    gravity = android.view.Gravity.CENTER
                    textSize = 13f
                    setPadding(0, 24, 0, 24)
                }
                return FooterViewHolder(footerView)
            }

            val binding = ItemAlbumBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            return AlbumViewHolder(binding)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is AlbumViewHolder -> bindAlbum(holder, position)
                is FooterViewHolder -> bindFooter(holder)
            }
        }

        private fun bindAlbum(holder: AlbumViewHolder, position: Int) {
            val album = albums[position]
            val binding = holder.binding

            val ivAvatar = binding.ivAvatar
            val imageLoader = Coil.imageLoader(ivAvatar.context)
            val request = ImageRequest.Builder(ivAvatar.context)
                .data(album.avatar)
                .target(ivAvatar)
                .crossfade(true)
                .placeholder(R.drawable.placeholder_album)
                .transformations(RoundedCornersTransformation(8f, 8f, 8f, 8f))
                .build()
            imageLoader.enqueue(request)
            binding.tvTitle.text = album.title

            val ctx = binding.root.context
            // Converts 4dp to pixels for the level badge's corner radius.
            val dp4 = ctx.resources.displayMetrics.density * 4f

            // A level above 0 gets a badge in the app's accent color; any other level gets a free
            // label on a fixed hex color.
            binding.tvLevel.text = if (album.level > 0) "VIP" else "免费"
            binding.tvLevel.setTextColor(Color.WHITE)
            binding.tvLevel.background = GradientDrawable().apply {
                setColor(
                    if (album.level > 0) ContextCompat.getColor(ctx, R.color.accent)
                    else Color.parseColor("#66BB6A")
                )
                cornerRadius = dp4
            }

            binding.tvViews.text = formatViews(album.views)

            // The listener is replaced on every bind, so a recycled holder reports the album it is
            // showing now.
            holder.itemView.setOnClickListener { onAlbumClick(album) }
        }

        private fun bindFooter(holder: FooterViewHolder) {
            with(holder.tvFooter) {
                // The branches are checked in order: an empty list shows the no-albums text even
                // while the first page is loading, and the loading text wins over the end-of-list
                // text.
                when {
                    albums.isEmpty() -> {
                        visibility = View.VISIBLE
                        text = "暂无作品"
                        setTextColor(Color.parseColor("#BDBDBD"))
                    }
                    isLoading -> {
                        visibility = View.VISIBLE
                        text = "加载中..."
                        setTextColor(Color.GRAY)
                    }
                    !hasMore -> {
                        visibility = View.VISIBLE
                        text = "没有更多了"
                        setTextColor(Color.parseColor("#BDBDBD"))
                    }
                    else -> {
                        // Hidden when more pages may exist and no request is running.
                        visibility = View.GONE
                    }
                }
            }
        }

        class AlbumViewHolder(val binding: ItemAlbumBinding) : RecyclerView.ViewHolder(binding.root)
        class FooterViewHolder(val tvFooter: TextView) : RecyclerView.ViewHolder(tvFooter)

        fun setLoading(loading: Boolean) { isLoading = loading }
        fun setHasMore(more: Boolean) { hasMore = more }

        fun notifyFooterChanged() {
            // The footer sits at index albums.size, right after the last album.
            if (albums.size < itemCount) notifyItemChanged(albums.size)
        }
    }
}
