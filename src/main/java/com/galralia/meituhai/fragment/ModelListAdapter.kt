/*
 * Adapts a list of hot models into rows, optionally followed by one footer row at index
 * models.size. The footer shows either a loading indicator or a "no more" hint, chosen by isNoMore
 * when it is bound. The list is only read here, so a caller that changes it must notify the
 * adapter. Footer calls must also match the current list size.
 */
package com.galralia.meituhai.fragment

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.RoundedCornersTransformation
import com.galralia.meituhai.R
import com.galralia.meituhai.databinding.ItemLoadingFooterBinding
import com.galralia.meituhai.databinding.ItemModelBinding
import com.galralia.meituhai.network.HotModelItem

class ModelListAdapter(
    private val models: List<HotModelItem>,
    private val onItemClick: (HotModelItem) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var showFooter = false
    private var isNoMore = false

    companion object {
        private const val VIEW_TYPE_NORMAL = 0
        private const val VIEW_TYPE_FOOTER = 1

        /**
         * Counts of 10000 or more become tenths of 万, rounded. For example, 12345 gives 12.345,
         * which rounds to 12, giving 1.2. 10000 gives 1.0, so the decimal is dropped. 9999 is
         * printed as is.
         */
        fun formatViews(count: Long): String {
            return if (count >= 10000) {
                val wan = Math.round(count / 1000.0f) / 10.0f
                if (wan % 1.0f == 0f) "${wan.toInt()}万次浏览" else "%.1f万次浏览".format(wan)
            } else {
                "${count}次浏览"
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // A footer position exists only while showFooter is set, one past the last model.
        return if (showFooter && position == models.size) VIEW_TYPE_FOOTER else VIEW_TYPE_NORMAL
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_FOOTER) {
            val binding = ItemLoadingFooterBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            FooterViewHolder(binding)
        } else {
            val binding = ItemModelBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            )
            ViewHolder(binding)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FooterViewHolder) {
            // Each bind re-reads isNoMore, so notifyItemChanged is enough to switch the footer's
            // look.
            if (isNoMore) {
                holder.binding.footerIndicator.visibility = android.view.View.GONE
                holder.binding.tvFooterHint.text = "没有更多了"
                holder.binding.tvFooterHint.setTextColor(Color.parseColor("#BDBDBD"))
            } else {
                holder.binding.footerIndicator.visibility = android.view.View.VISIBLE
                holder.binding.tvFooterHint.text = "加载中…"
                holder.binding.tvFooterHint.setTextColor(Color.parseColor("#999999"))
            }
            return
        }

        val viewHolder = holder as ViewHolder
        val item = models[position]
        val binding = viewHolder.binding
        binding.ivAvatar.load(item.avatar) {
            crossfade(true)
            placeholder(R.drawable.ic_recommend)
            transformations(RoundedCornersTransformation(8f))
        }
        binding.tvName.text = item.name
        binding.tvViews.text = formatViews(item.views)
        // Set on every bind so a recycled holder clicks through to its current item.
        viewHolder.itemView.setOnClickListener { onItemClick(item) }
    }

    // Adds one row for the footer when it is visible.
    override fun getItemCount(): Int = if (showFooter) models.size + 1 else models.size

    fun showLoadingFooter() {
        if (!showFooter) {
            showFooter = true
            notifyItemInserted(models.size)
        }
    }

    fun hideLoadingFooter() {
        if (showFooter) {
            showFooter = false
            // Clears the no-more state so a later showLoadingFooter shows the spinner again.
            isNoMore = false
            notifyItemRemoved(models.size)
        }
    }

    // Inserts the footer if absent; otherwise rebinds the existing footer in place in its no-more
    // state.
    fun showNoMoreFooter() {
        isNoMore = true
        if (!showFooter) {
            showFooter = true
            notifyItemInserted(models.size)
        } else {
            notifyItemChanged(models.size)
        }
    }

    fun isFooterShowing(): Boolean = showFooter

    class ViewHolder(val binding: ItemModelBinding) : RecyclerView.ViewHolder(binding.root)
    class FooterViewHolder(val binding: ItemLoadingFooterBinding) : RecyclerView.ViewHolder(binding.root)
}
