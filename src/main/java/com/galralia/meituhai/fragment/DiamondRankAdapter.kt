/*
 * Binds diamond ranking entries to cards. The top three ranks get gold, silver and bronze styling
 * with emoji badges and larger text, and all other ranks get a plain style with the rank number.
 * Each bind also sizes and loads the avatar and formats the diamond total, using the 万 unit from
 * ten thousand up. Card taps go to onItemClick, which does nothing by default.
 */
package com.galralia.meituhai.fragment

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.RoundedCornersTransformation

import com.galralia.meituhai.R
import com.galralia.meituhai.databinding.ItemDiamondRankBinding
import com.galralia.meituhai.network.DiamondRankItem

/**
 * items is read by position and its size is the item count; nothing here tells the adapter when
 * the list changes.
 */
class DiamondRankAdapter(
    private val items: List<DiamondRankItem>,
    private val onItemClick: (DiamondRankItem) -> Unit = {}
) : RecyclerView.Adapter<DiamondRankAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemDiamondRankBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemDiamondRankBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        // Used to turn dp values into pixels; for example, 44 dp at density 2.0 gives 88 px.
        val density = context.resources.displayMetrics.density

        with(holder.binding) {
            val rank = item.rank

            // Set on every bind to a fixed 44 dp square, replacing whatever size the avatar's
            // layout params held.
            val avatarSize = (44 * density).toInt()
            val layoutParams = ivAvatar.layoutParams
            layoutParams.width = avatarSize
            layoutParams.height = avatarSize
            ivAvatar.layoutParams = layoutParams

            // 根据排名设置样式
            tvName.setTextColor(ContextCompat.getColor(context, R.color.text_primary))
            // Holders are recycled, so every branch sets the card background, stroke colour and
            // width, the rank text, size and colour, the name size, and the diamond size and
            // colour. Only rank 1 sets the name colour, so it is reset to text_primary just above
            // for the other ranks.
            when (rank) {
                1 -> {
                    // 第一名：金色
                    root.setCardBackgroundColor(Color.parseColor("#FFF8E1"))
                    root.strokeColor = Color.parseColor("#FFD700")
                    // Pixel widths are truncated to whole numbers: 2 dp at density 1.5 gives 3 px.
                    root.strokeWidth = (2 * density).toInt()
                    tvRank.text = "👑"
                    tvRank.textSize = 22f
                    tvRank.setTextColor(Color.parseColor("#FFD700"))
                    tvName.textSize = 17f
                    tvName.setTextColor(Color.parseColor("#8B6914"))
                    tvDiamonds.textSize = 15f
                    tvDiamonds.setTextColor(Color.parseColor("#DAA520"))
                }
                2 -> {
                    // 第二名：银色
                    root.setCardBackgroundColor(Color.parseColor("#F5F5F5"))
                    root.strokeColor = Color.parseColor("#C0C0C0")
                    // After truncation, 1.5 dp gives 1 px at density 1.0 and 4 px at density 3.0.
                    root.strokeWidth = (1.5f * density).toInt()
                    tvRank.text = "🥈"
                    tvRank.textSize = 20f
                    tvRank.setTextColor(Color.parseColor("#757575"))
                    tvName.textSize = 16f
                    tvDiamonds.textSize = 14f
                    tvDiamonds.setTextColor(Color.parseColor("#757575"))
                }
                3 -> {
                    // 第三名：铜色
                    root.setCardBackgroundColor(Color.parseColor("#FFF3E0"))
                    root.strokeColor = Color.parseColor("#CD7F32")
                    root.strokeWidth = (1.5f * density).toInt()
                    tvRank.text = "🥉"
                    tvRank.textSize = 20f
                    tvRank.setTextColor(Color.parseColor("#CD7F32"))
                    tvName.textSize = 15f
                    tvDiamonds.textSize = 14f
                    tvDiamonds.setTextColor(Color.parseColor("#CD7F32"))
                }
                else -> {
                    // 其他排名：普通样式
                    root.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_bg))
                    // A stroke width of zero removes a border left over from a top-three binding.
                    root.strokeColor = 0
                    root.strokeWidth = 0
                    tvRank.text = "$rank"
                    tvRank.textSize = 16f
                    tvRank.setTextColor(Color.GRAY)
                    tvName.textSize = 14f
                    tvDiamonds.textSize = 13f
                    tvDiamonds.setTextColor(ContextCompat.getColor(context, R.color.accent))
                }
            }

            // 加载头像（使用Coil加载圆角图片）
            if (!item.avatar.isNullOrEmpty()) {
                // A URL that fails to load falls back to the launcher icon, the same image shown
                // when no avatar is set.
                ivAvatar.load(item.avatar) {
                    crossfade(true)
                    placeholder(R.drawable.placeholder_album)
                    error(R.mipmap.ic_launcher)
                    transformations(RoundedCornersTransformation(8f))
                }
            } else {
                // A null or empty avatar skips the network and loads the launcher icon directly,
                // still with rounded corners so it matches the other avatars.
                ivAvatar.load(R.mipmap.ic_launcher) {
                    crossfade(true)
                    transformations(RoundedCornersTransformation(8f))
                }
            }

            // 显示名称
            tvName.text = item.name

            // 格式化钻石显示
            val diamondsText = if (item.totalDiamonds >= 10000) {
                // Rounds to one decimal place of 万. For 12345: 12345 / 1000 = 12.345, which rounds
                // to 12, and dividing by 10 gives 1.2, shown as "1.2万钻". For 20000 the result is
                // 2.0, which the whole-number check below prints as "2万钻".
                val wan = Math.round(item.totalDiamonds / 1000f) / 10f
                if (wan % 1f == 0f) {
                    "${wan.toInt()}万钻"
                } else {
                    // String.format uses the device's default locale, so the decimal separator
                    // follows that locale.
                    String.format("%.1f万钻", wan)
                }
            } else {
                "${item.totalDiamonds}钻"
            }
            tvDiamonds.text = diamondsText

            // Set again on each bind so the listener captures this item and not one from an
            // earlier use of the recycled holder.
            root.setOnClickListener { onItemClick(item) }
        }
    }

    override fun getItemCount(): Int = items.size
}
