/*
 * Renders each guard-ranking entry as a card row. The top three ranks get their own background,
 * border, medal emoji and larger text, and every other rank shows its number in a neutral style.
 * Each bind also loads a circular avatar through Coil, shows or hides a VIP level tag, and formats
 * the diamond count. Holders are recycled, so sizes and colors are set again on every bind instead
 * of relying on what the row showed before.
 */
package com.galralia.meituhai

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.galralia.meituhai.databinding.ItemDiamondRankBinding
import com.galralia.meituhai.network.GuardRankItem
import com.galralia.meituhai.util.VipLevelUtil

/**
 * The list is read by position and is not copied, so a caller that changes the same list must send
 * the matching notify calls itself.
 */
class GuardRankAdapter(
    private val items: List<GuardRankItem>
) : RecyclerView.Adapter<GuardRankAdapter.ViewHolder>() {

    class ViewHolder(val binding: ItemDiamondRankBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemDiamondRankBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val b = holder.binding
        val item = items[position]
        val ctx = b.root.context
        val density = ctx.resources.displayMetrics.density

        // The avatar is forced to 44dp square on every bind; at density 2.0 that is 88px a side.
        b.ivAvatar.layoutParams = b.ivAvatar.layoutParams.apply {
            height = (44 * density).toInt()
            width = (44 * density).toInt()
        }

        // 前三名：背景 + 字号 + 彩色勋章
        b.tvName.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary))
        // The name color is reset just above because ranks 2, 3 and the default branch never set
        // it, and a recycled rank-1 holder would otherwise keep its brown name.
        when (item.rank) {
            1 -> {
                b.root.setCardBackgroundColor(Color.parseColor("#FFF8E1"))
                b.root.strokeColor = Color.parseColor("#FFD700")
                b.root.strokeWidth = (2 * density).toInt()
                b.tvRank.text = "👑"
                b.tvRank.textSize = 22f
                b.tvRank.setTextColor(Color.parseColor("#FFD700"))
                b.tvName.textSize = 17f
                b.tvName.setTextColor(Color.parseColor("#8B6914"))
                b.tvDiamonds.textSize = 15f
                b.tvDiamonds.setTextColor(Color.parseColor("#DAA520"))
            }
            2 -> {
                b.root.setCardBackgroundColor(Color.parseColor("#F5F5F5"))
                b.root.strokeColor = Color.parseColor("#C0C0C0")
                b.root.strokeWidth = (1.5f * density).toInt()
                b.tvRank.text = "🥈"
                b.tvRank.textSize = 20f
                b.tvRank.setTextColor(Color.parseColor("#757575"))
                b.tvName.textSize = 16f
                b.tvDiamonds.textSize = 14f
                b.tvDiamonds.setTextColor(Color.parseColor("#757575"))
            }
            3 -> {
                b.root.setCardBackgroundColor(Color.parseColor("#FFF3E0"))
                b.root.strokeColor = Color.parseColor("#CD7F32")
                b.root.strokeWidth = (1.5f * density).toInt()
                b.tvRank.text = "🥉"
                b.tvRank.textSize = 20f
                b.tvRank.setTextColor(Color.parseColor("#CD7F32"))
                b.tvName.textSize = 15f
                b.tvDiamonds.textSize = 14f
                b.tvDiamonds.setTextColor(Color.parseColor("#CD7F32"))
            }
            else -> {
                b.root.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.card_bg))
                // A zero width removes the border that a recycled top-three card had.
                b.root.strokeWidth = 0
                b.tvRank.text = item.rank.toString()
                b.tvRank.textSize = 16f
                b.tvRank.setTextColor(Color.GRAY)
                b.tvName.textSize = 14f
                b.tvDiamonds.textSize = 13f
                b.tvDiamonds.setTextColor(ContextCompat.getColor(ctx, R.color.accent))
            }
        }

        // 头像
        val avatarUrl = item.avatar?.takeIf { it.isNotEmpty() }
        // A null or empty URL skips the network load and shows the launcher icon, which is also
        // where a failed load of a real URL ends up through error().
        if (avatarUrl != null) {
            b.ivAvatar.load(avatarUrl) {
                crossfade(true)
                placeholder(R.drawable.ic_avatar)
                error(R.mipmap.ic_launcher)
                transformations(CircleCropTransformation())
            }
        } else {
            b.ivAvatar.load(R.mipmap.ic_launcher) {
                crossfade(true)
                transformations(CircleCropTransformation())
            }
        }

        // 名字
        b.tvName.text = item.name

        // VIP等级标签
        if (item.level > 0) {
            b.tvLevelTag.visibility = View.VISIBLE
            VipLevelUtil.applyLevelStyle(item.level, b.tvLevelTag, density)
            // The padding is set after applyLevelStyle, so these 6dp by 1dp values are what the
            // tag keeps.
            b.tvLevelTag.setPadding(
                (6 * density).toInt(), (1 * density).toInt(),
                (6 * density).toInt(), (1 * density).toInt()
            )
        } else {
            b.tvLevelTag.visibility = View.GONE
        }

        // 钻石值
        b.tvDiamonds.text = when {
            item.diamondNum >= 10000 -> {
                // Dividing by 1000, rounding, then dividing by 10 keeps one decimal: 12345 becomes
                // 12.345, rounds to 12 and ends as 1.2, while 99999 rounds to 100 and ends as
                // 10.0.
                val wan = Math.round(item.diamondNum / 1000f) / 10f
                // Whole values drop the decimal, so 20000 shows "2万钻" and 99999 shows "10万钻",
                // while 12345 shows "1.2万钻".
                if (wan % 1f == 0f) "${wan.toInt()}万钻" else String.format("%.1f万钻", wan)
            }
            else -> "${item.diamondNum}钻"
        }
    }

    override fun getItemCount() = items.size
}
