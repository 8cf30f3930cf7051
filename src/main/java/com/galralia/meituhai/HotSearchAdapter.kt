/*
 * Shows hot search keywords as rounded chips built in code, with no layout file, and passes the
 * tapped keyword to the onClick callback.
 */
package com.galralia.meituhai

import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class HotSearchAdapter(
    private val keywords: List<String>,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<HotSearchAdapter.ViewHolder>() {

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val density = parent.context.resources.displayMetrics.density
        /**
         * Sizes are dp times density: at density 3.0 the 6dp margin is 18px, the 8dp padding is
         * 24px and the corner radius is 18px.
         */
        val tv = TextView(parent.context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                val m = (6 * density).toInt()
                setMargins(m, m, m, m)
            }
            gravity = android.view.Gravity.CENTER
            val p = (8 * density).toInt()
            setPadding(p, p, p, p)
            textSize = 13f
            setTextColor(ContextCompat.getColor(parent.context, R.color.accent))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 6 * density
                setColor(ContextCompat.getColor(parent.context, R.color.search_bar_bg))
            }
        }
        return ViewHolder(tv)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val keyword = keywords[position]
        holder.textView.text = keyword
        // The listener is replaced on each bind and captures this position's keyword, so a
        // recycled chip reports its current text rather than the text it showed before.
        holder.textView.setOnClickListener { onClick(keyword) }
    }

    override fun getItemCount() = keywords.size
}
