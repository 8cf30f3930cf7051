/*
 * Shows recent search keywords as rounded tags whose views are built in code rather than inflated.
 * The keyword list and the delete-mode flag are fixed when the adapter is constructed, and nothing
 * here changes them. In normal mode, tapping a tag passes its keyword to onClick. In delete mode,
 * that tap is ignored, and a close icon in the tag's top-right corner passes the keyword to
 * onDelete instead.
 */
package com.galralia.meituhai

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

internal class RecentAdapter(
    private val keywords: List<String>,
    private val isDeleteMode: Boolean,
    private val onClick: (String) -> Unit,
    private val onDelete: (String) -> Unit
) : RecyclerView.Adapter<RecentAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Sizes in dp are turned into pixels by multiplying by density. For example, at density
        // 2.0 the 6dp margin becomes 12px.
        val density = parent.context.resources.displayMetrics.density

        // 最外层容器 FrameLayout
        val container = FrameLayout(parent.context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        // 关键词文字
        val textView = TextView(parent.context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                val m = (6f * density).toInt()
                // The margin leaves room around the tag so the corner delete icon overlaps its
                // edge rather than the text.
                setMargins(m, m, m, m)
            }
            gravity = Gravity.CENTER
            setPadding(
                (8f * density).toInt(), (8f * density).toInt(),
                (8f * density).toInt(), (8f * density).toInt()
            )
            textSize = 13f
            setTextColor(ContextCompat.getColor(context, R.color.text_hint))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 6f * density
                setColor(ContextCompat.getColor(context, R.color.search_bar_bg))
            }
            id = View.generateViewId()
        }
        container.addView(textView)

        // 删除按钮（右顶角，仅删除模式显示）
        val deleteBtn = ImageView(parent.context).apply {
            val size = (18f * density).toInt()
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                gravity = Gravity.TOP or Gravity.END
            }
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            // The icon starts hidden. onBindViewHolder sets its visibility on every bind.
            visibility = View.GONE
            id = View.generateViewId()
        }
        container.addView(deleteBtn)

        return ViewHolder(container, textView, deleteBtn)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val keyword = keywords[position]
        holder.textView.text = keyword
        // This is set on every bind because holders are reused across positions.
        holder.deleteBtn.visibility = if (isDeleteMode) View.VISIBLE else View.GONE

        holder.textView.setOnClickListener {
            // While in delete mode, a tap on the text does nothing, so the icon is the only
            // action.
            if (!isDeleteMode) onClick(keyword)
        }
        // The listener is attached in both modes. Outside delete mode the icon is GONE, so it
        // cannot be tapped.
        holder.deleteBtn.setOnClickListener { onDelete(keyword) }
    }

    override fun getItemCount() = keywords.size

    /**
     * The holder keeps direct references to both views, so binding needs no lookups by id.
     */
    class ViewHolder(
        container: View,
        val textView: TextView,
        val deleteBtn: ImageView
    ) : RecyclerView.ViewHolder(container)
}
