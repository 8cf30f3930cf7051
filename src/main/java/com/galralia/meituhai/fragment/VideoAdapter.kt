/*
 * Binds a list of VideoItem to cards showing poster, title, VIP badge, date and view count, plus
 * an optional trailing footer row. The footer is one extra position past the last video and is
 * tracked by showFooter and isNoMore. Callers switch it between its loading and no-more states
 * with the footer methods, which send the matching insert, remove or change notice. Item clicks
 * are passed to onItemClick.
 */
package com.galralia.meituhai.fragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.RoundedCornersTransformation
import com.galralia.meituhai.R
import com.galralia.meituhai.databinding.ItemLoadingFooterBinding
import com.galralia.meituhai.databinding.ItemVideoBinding
import com.galralia.meituhai.network.VideoItem
import com.galralia.meituhai.util.VipLevelUtil

class VideoAdapter(
    private val videos: List<VideoItem>,
    private val onItemClick: (VideoItem) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_NORMAL = 0
        private const val VIEW_TYPE_FOOTER = 1

        /**
         * Counts of 10000 or more are shown in units of 万 to one decimal, and a zero decimal is
         * dropped: 12345 becomes 1.2 and 20000 becomes 2, while 9999 stays a plain count.
         */
        fun formatViews(count: Long): String {
            return if (count >= 10000) {
                val wan = Math.round(count / 1000f) / 10f
                if (wan % 1f == 0f) "${wan.toInt()}万次播放"
                else "%.1f万次播放".format(wan)
            } else {
                "${count}次播放"
            }
        }
    }

    private var showFooter = false
    private var isNoMore = false
    // The footer can only sit at videos.size, one past the last video, and only while showFooter
    // is set.
    private fun isFooter(position: Int) = position == videos.size && showFooter

    override fun getItemViewType(position: Int): Int {
        return if (isFooter(position)) VIEW_TYPE_FOOTER else VIEW_TYPE_NORMAL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_FOOTER) {
            val binding = ItemLoadingFooterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            FooterViewHolder(binding)
        } else {
            val binding = ItemVideoBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            ViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FooterViewHolder) {
            // A footer bound in the no-more state hides the indicator; otherwise it shows the
            // loading state.
            if (isNoMore) {
                holder.binding.footerIndicator.visibility = android.view.View.GONE
                holder.binding.tvFooterHint.text = "没有更多了"
                holder.binding.tvFooterHint.setTextColor(android.graphics.Color.parseColor("#BDBDBD"))
            } else {
                holder.binding.footerIndicator.visibility = android.view.View.VISIBLE
                holder.binding.tvFooterHint.text = "加载中…"
                holder.binding.tvFooterHint.setTextColor(android.graphics.Color.parseColor("#999999"))
            }
            return
        }

        // Any holder that is not a footer was created as ViewHolder, since onCreateViewHolder only
        // makes these two types.
        val realHolder = holder as ViewHolder
        val video = videos[position]
        val ctx = realHolder.itemView.context
        val density = ctx.resources.displayMetrics.density

        // 封面图（顶部圆角），avatar 为空时使用 poster
        val posterUrl = video.avatar.ifEmpty { video.poster }
        realHolder.binding.ivPoster.load(posterUrl) {
            crossfade(true)
            placeholder(R.drawable.placeholder_album)
            // Only the top corners are rounded, by 8dp. Coil takes these radii in pixels.
            transformations(RoundedCornersTransformation(8f * density, 8f * density, 0f, 0f))
        }

        realHolder.binding.tvTitle.text = video.title

        if (video.level > 0) {
            realHolder.binding.tvLevel.visibility = android.view.View.VISIBLE
            realHolder.binding.tvLevel.text = if (video.level >= 3) "白金" else "VIP"
            // Level 1 borrows level 2's colors, so levels 1 and 2 show the same badge; level 3 and
            // above get the other label and their own level's colors.
            val displayLevel = if (video.level == 1) 2 else video.level
            realHolder.binding.tvLevel.setTextColor(VipLevelUtil.getLevelTextColor(displayLevel))
            realHolder.binding.tvLevel.background = VipLevelUtil.createLevelDrawable(displayLevel, density)
        } else {
            // Hidden explicitly because a recycled row may still show a badge from an earlier
            // item.
            realHolder.binding.tvLevel.visibility = android.view.View.GONE
        }

        // Keeps only the first ten characters of longer time strings; shorter ones are shown
        // whole.
        realHolder.binding.tvTime.text = if (video.time.length >= 10) video.time.substring(0, 10) else video.time
        realHolder.binding.tvViews.text = formatViews(video.views)

        // Set on every bind so that a recycled row reports the video now bound to it.
        realHolder.itemView.setOnClickListener { onItemClick(video) }
    }

    override fun getItemCount(): Int = videos.size + if (showFooter) 1 else 0

    fun showLoadingFooter() {
        if (!showFooter) { showFooter = true; notifyItemInserted(videos.size) }
    }

    fun hideLoadingFooter() {
        // Hiding also clears isNoMore, so the next footer shown starts in the loading state unless
        // showNoMoreFooter is called.
        if (showFooter) { showFooter = false; isNoMore = false; notifyItemRemoved(videos.size) }
    }

    fun showNoMoreFooter() {
        isNoMore = true
        // A missing footer is inserted already in the no-more state; a footer already shown is
        // rebound in place to switch from loading to no-more.
        if (!showFooter) { showFooter = true; notifyItemInserted(videos.size) }
        else { notifyItemChanged(videos.size) }
    }

    fun isFooterShowing(): Boolean = showFooter

    class ViewHolder(val binding: ItemVideoBinding) : RecyclerView.ViewHolder(binding.root)
    class FooterViewHolder(val binding: ItemLoadingFooterBinding) : RecyclerView.ViewHolder(binding.root)
}
