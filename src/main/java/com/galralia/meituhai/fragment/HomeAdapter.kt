/*
 * Feeds a RecyclerView with a fixed header view at position 0, then one row per album, then an
 * optional footer after the last album. Positions map as header at 0, album i at i + 1, and footer
 * at albums.size + 1 when shown, so getItemViewType, getItemCount and onBindViewHolder all shift
 * by one. The owner toggles the footer with showLoadingFooter, showNoMoreFooter and
 * hideLoadingFooter. These change showFooter and isNoMore before notifying, so the rebind sees the
 * new state. isFullSpan lets a grid layout give the header and footer a whole row.
 */
package com.galralia.meituhai.fragment

import android.graphics.Color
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

class HomeAdapter(
    private val headerView: View,
    private val albums: List<AlbumItem>,
    private val onItemClick: (AlbumItem) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_ALBUM = 1
        private const val VIEW_TYPE_FOOTER = 2
    }

    // showFooter adds one to the item count, and isNoMore picks which footer content is bound.
    private var showFooter = false
    private var isNoMore = false

    override fun getItemViewType(position: Int): Int {
        return when {
            // The header test runs first, so position 0 is always the header. With no albums and a
            // footer shown, the count is 2 and position 1 is the footer.
            isHeaderPosition(position) -> VIEW_TYPE_HEADER
            isFooterPosition(position) -> VIEW_TYPE_FOOTER
            else -> VIEW_TYPE_ALBUM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // Wraps the header view passed into the constructor; this adapter never inflates or
            // binds it.
            VIEW_TYPE_HEADER -> HeaderViewHolder(headerView)
            VIEW_TYPE_FOOTER -> {
                val binding = ItemLoadingFooterBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                FooterViewHolder(binding)
            }
            else -> {
                val binding = ItemAlbumBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                AlbumViewHolder(binding)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) return

        if (holder is FooterViewHolder) {
            // One layout serves both footer looks: the no-more state hides the spinner and shows a
            // lighter hint, while the loading state shows the spinner and a darker hint.
            if (isNoMore) {
                holder.binding.footerIndicator.visibility = View.GONE
                holder.binding.tvFooterHint.text = "没有更多了"
                holder.binding.tvFooterHint.setTextColor(Color.parseColor("#BDBDBD"))
            } else {
                holder.binding.footerIndicator.visibility = View.VISIBLE
                holder.binding.tvFooterHint.text = "加载中…"
                holder.binding.tvFooterHint.setTextColor(Color.parseColor("#999999"))
            }
            return
        }

        if (holder !is AlbumViewHolder) return

        // Skips the header: position 3 reads albums[2].
        val item = albums[position - 1]
        holder.binding.ivAvatar.load(item.avatar) { crossfade(true); placeholder(R.drawable.ic_recommend); transformations(RoundedCornersTransformation(8f, 8f, 8f, 8f)) }
        holder.binding.tvTitle.text = item.title

        val density = holder.binding.root.context.resources.displayMetrics.density
        if (item.level > 0) {
            holder.binding.tvLevel.visibility = View.VISIBLE
            holder.binding.tvLevel.text = if (item.level >= 3) "白金" else "VIP"
            // Level 1 takes level 2's colours, so levels 1 and 2 look the same, while levels 3 and
            // above get a different label.
            val displayLevel = if (item.level == 1) 2 else item.level
            holder.binding.tvLevel.setTextColor(VipLevelUtil.getLevelTextColor(displayLevel))
            holder.binding.tvLevel.background = VipLevelUtil.createLevelDrawable(displayLevel, density)
        } else {
            holder.binding.tvLevel.visibility = View.GONE
        }

        holder.binding.tvViews.text = AlbumAdapter.formatViews(item.views)
        // Shows at most the first 10 characters of time; shorter strings are shown whole.
        holder.binding.tvTime.text = if (item.time.length >= 10) item.time.substring(0, 10) else item.time

        // The listener is set on every bind, so a recycled row reports the item it now shows.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    // Example: 5 albums with the footer shown gives 1 + 5 + 1 = 7 items, with the footer at
    // position 6.
    override fun getItemCount(): Int = 1 + albums.size + if (showFooter) 1 else 0

    fun showLoadingFooter() {
        // showFooter is set before notifying, so itemCount - 1 is already the new footer position.
        if (!showFooter) { showFooter = true; notifyItemInserted(itemCount - 1) }
    }

    fun hideLoadingFooter() {
        // Once showFooter is cleared, itemCount equals the old footer index. isNoMore is also
        // reset, so the next footer shown starts in the loading state.
        if (showFooter) { showFooter = false; isNoMore = false; notifyItemRemoved(itemCount) }
    }

    fun showNoMoreFooter() {
        // isNoMore is set before either notification so the bind shows the no-more content. A
        // footer already on screen is rebound in place instead of inserted.
        isNoMore = true
        if (!showFooter) { showFooter = true; notifyItemInserted(itemCount - 1) }
        else notifyItemChanged(itemCount - 1)
    }

    private fun isHeaderPosition(position: Int) = position == 0
    private fun isFooterPosition(position: Int) = showFooter && position == itemCount - 1
    // True for the header and footer, so a grid's span lookup can stretch them across every
    // column.
    fun isFullSpan(position: Int): Boolean = isHeaderPosition(position) || isFooterPosition(position)

    class HeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view)
    class AlbumViewHolder(val binding: ItemAlbumBinding) : RecyclerView.ViewHolder(binding.root)
    class FooterViewHolder(val binding: ItemLoadingFooterBinding) : RecyclerView.ViewHolder(binding.root)
}
