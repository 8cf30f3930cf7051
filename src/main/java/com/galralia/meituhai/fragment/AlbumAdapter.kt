/*
 * Renders a fixed list of albums followed by an optional footer row. The footer shows either a
 * loading spinner or a no-more message. Two flags hold the footer state: showFooter decides
 * whether an extra position exists at index albums.size, and isNoMore picks how it looks. The
 * showLoadingFooter, hideLoadingFooter and showNoMoreFooter methods update those flags and send
 * the matching insert, remove or change notification at that index. The album list is taken as
 * given in the constructor and is never changed here.
 */
package com.galralia.meituhai.fragment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.RoundedCornersTransformation

import com.galralia.meituhai.R
import com.galralia.meituhai.databinding.ItemAlbumBinding
import com.galralia.meituhai.databinding.ItemLoadingFooterBinding
import com.galralia.meituhai.network.AlbumItem
import com.galralia.meituhai.util.VipLevelUtil

/**
 * 图集列表 Adapter，支持加载更多 Footer
 * ViewType: [VIEW_TYPE_NORMAL] 普通Item, [VIEW_TYPE_FOOTER] 加载更多尾部
 */
class AlbumAdapter(
    private val albums: List<AlbumItem>,
    private val onItemClick: (AlbumItem) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_NORMAL = 0
        private const val VIEW_TYPE_FOOTER  = 1

        /**
         * Counts of 10000 or more are shown in units of 万 with one decimal. For example, 12345
         * becomes 12345/1000 = 12.345, which rounds to 12 and divides to 1.2, giving "1.2万次浏览".
         * 20000 gives "2万次浏览", and 9999 gives "9999次浏览".
         */
        fun formatViews(count: Long): String = when {
            count >= 10000 -> {
                val w = Math.round(count / 1000f) / 10f
                if (w % 1f == 0f) "${w.toInt()}万次浏览" else "%.1f万次浏览".format(w)
            }
            else -> "${count}次浏览"
        }
    }

    class ViewHolder(val binding: ItemAlbumBinding) : RecyclerView.ViewHolder(binding.root)
    class FooterViewHolder(val binding: ItemLoadingFooterBinding) : RecyclerView.ViewHolder(binding.root)

    /** 是否显示底部加载指示器 */
    private var showFooter = false
    /** 是否已无更多数据 */
    private var isNoMore = false

    // The footer takes the slot just after the last album, and only while showFooter is true.
    override fun getItemViewType(position: Int): Int =
        if (showFooter && position == albums.size) VIEW_TYPE_FOOTER else VIEW_TYPE_NORMAL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == VIEW_TYPE_FOOTER) {
            FooterViewHolder(ItemLoadingFooterBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        } else {
            ViewHolder(ItemAlbumBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Footer rows return early, so the album binding below never sees them.
        if (holder is FooterViewHolder) {
            if (isNoMore) {
                // 已无更多：隐藏进度条，显示文字
                holder.binding.footerIndicator.visibility = View.GONE
                holder.binding.tvFooterHint.text = "没有更多了"
                holder.binding.tvFooterHint.setTextColor(android.graphics.Color.parseColor("#BDBDBD"))
            } else {
                // 加载中：显示进度条
                holder.binding.footerIndicator.visibility = View.VISIBLE
                holder.binding.tvFooterHint.text = "加载中…"
                holder.binding.tvFooterHint.setTextColor(android.graphics.Color.parseColor("#999999"))
            }
            return
        }
        // Every non-footer position is created as ViewHolder in onCreateViewHolder, so this cast
        // holds.
        holder as ViewHolder
        val item = albums[position]
        holder.binding.apply {
            // 缩略图
            ivAvatar.load(item.avatar) {
                crossfade(true)
                placeholder(R.drawable.ic_recommend)
                transformations(RoundedCornersTransformation(8f, 8f, 8f, 8f))
            }

            tvTitle.text = item.title

            // Density is passed through so the level badge drawable can scale to the screen.
            val density = root.context.resources.displayMetrics.density
            // VIP等级标识（level=1 按 level=2 的样式显示，level>=3 显示白金）
            if (item.level > 0) {
                tvLevel.visibility = View.VISIBLE
                tvLevel.text = if (item.level >= 3) "白金" else "VIP"
                val displayLevel = if (item.level == 1) 2 else item.level
                tvLevel.setTextColor(VipLevelUtil.getLevelTextColor(displayLevel))
                tvLevel.background = VipLevelUtil.createLevelDrawable(displayLevel, density)
            } else {
                tvLevel.visibility = View.GONE
            }

            // 浏览量
            tvViews.text = formatViews(item.views)

            // 时间（只显示前10位日期部分）
            tvTime.text = if (item.time.length >= 10) item.time.substring(0, 10) else item.time
        }
        // The click listener is reset on every bind so a recycled row reports its current album.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    /** 总数量 = 数据数 + （有footer?1:0） */
    override fun getItemCount(): Int = albums.size + (if (showFooter) 1 else 0)

    /** 显示"加载中…"底部指示器 */
    fun showLoadingFooter() {
        // The guard stops repeated calls from announcing a second insert at the same index.
        if (!showFooter) {
            showFooter = true
            notifyItemInserted(albums.size)
        }
    }

    /** 隐藏底部指示器 */
    fun hideLoadingFooter() {
        if (showFooter) {
            showFooter = false
            // Clearing isNoMore here means a later showLoadingFooter shows the spinner again, not
            // the no-more text.
            isNoMore = false
            notifyItemRemoved(albums.size)
        }
    }

    /** 显示"没有更多了"底部指示器 */
    fun showNoMoreFooter() {
        // The flag is set before notifying, so the bind that the insert or change triggers shows
        // the no-more text. If the footer is already visible, a change notification redraws it in
        // place instead of inserting it.
        isNoMore = true
        if (!showFooter) {
            showFooter = true
            notifyItemInserted(albums.size)
        } else {
            notifyItemChanged(albums.size)
        }
    }

    fun isFooterShowing(): Boolean = showFooter
}
