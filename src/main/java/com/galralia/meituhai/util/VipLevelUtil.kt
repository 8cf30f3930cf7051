/*
 * Maps an integer member level to a display name, a text colour and a rounded GradientDrawable,
 * and styles a TextView label with them. applyLevelStyle is the main entry point. It first calls
 * stopShimmer to undo any earlier styling, then sets the text, size, bold type and density-scaled
 * padding, and picks a background for the level. Only level 5 also starts a looping colour
 * rotation through startShimmerAnimation. The running animator is kept in the view's tag, which is
 * the state shared by startShimmerAnimation, stopShimmer and the attach listener.
 * createLevelDrawable builds a similar background without touching any view, and getLevelTextColor
 * supplies the text colour.
 */
package com.galralia.meituhai.util

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView

/**
 * VIP 等级样式工具 - 统一管理等级名称、颜色、背景效果
 * 1=炫银, 2=黄金, 3=白金（银色）, 4=钻石（渐变蓝）, 5=至尊（流动紫）, 其他=普通（灰色）
 */
object VipLevelUtil {

    /**
     * Only 1 to 5 have their own names; 0, negative values and anything above 5 fall through to
     * the else name.
     */
    fun getLevelName(level: Int): String = when (level) {
        1 -> "炫银会员"
        2 -> "黄金会员"
        3 -> "白金会员"
        4 -> "钻石会员"
        5 -> "至尊会员"
        else -> "普通用户"
    }

    /**
     * 将等级样式应用到 TextView 上（用户名旁的等级标签）
     */
    fun applyLevelStyle(level: Int, tv: TextView, density: Float) {
        // Must run before anything else, so that reusing the same TextView for a new level cancels
        // the level-5 animator and clears the tag left by an earlier call.
        stopShimmer(tv)
        tv.text = getLevelName(level)
        tv.textSize = 12f
        tv.setTypeface(null, Typeface.BOLD)
        // Pixel sizes are truncated toward zero, so with density 2.75 the vertical padding is 5 px
        // (from 5.5) and the horizontal padding is 27 px (from 27.5).
        val dp2 = (2 * density).toInt()
        val dp10 = (10 * density).toInt()
        tv.setPadding(dp10, dp2, dp10, dp2)

        val cornerPx = 10f * density
        tv.paint.shader = null  // 清除文字着色器

        when (level) {
            5 -> {
                // A fresh drawable is built on every call, so the animator started next mutates
                // only this label's background.
                val bg = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(
                        Color.parseColor("#8B5CF6"),
                        Color.parseColor("#C4B5FD"),
                        Color.parseColor("#6D28D9"),
                        Color.parseColor("#DDD6FE"),
                        Color.parseColor("#7C3AED")
                    )
                ).apply { cornerRadius = cornerPx }
                tv.background = bg
                // Gets the same drawable instance that was just set as the background, so changing
                // its colours redraws the label in place.
                startShimmerAnimation(tv, bg)
            }
            4 -> {
                val bg = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(
                        Color.parseColor("#4facfe"),
                        Color.parseColor("#00f2fe"),
                        Color.parseColor("#667eea")
                    )
                ).apply { cornerRadius = cornerPx }
                tv.background = bg
            }
            3 -> {
                val bg = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(
                        Color.parseColor("#d4d4d8"),
                        Color.parseColor("#f8f9fa"),
                        Color.parseColor("#a8a8b3"),
                        Color.parseColor("#e9e9ed"),
                        Color.parseColor("#c0c0c8")
                    )
                ).apply { cornerRadius = cornerPx }
                tv.background = bg
            }
            2 -> {
                val bg = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(Color.parseColor("#fff8e0"), Color.parseColor("#ffe0e0"))
                ).apply { cornerRadius = cornerPx }
                tv.background = bg
            }
            1 -> {
                val bg = GradientDrawable().apply {
                    setColor(Color.parseColor("#f0f4ff"))
                    cornerRadius = cornerPx
                }
                tv.background = bg
            }
            else -> {
                val bg = GradientDrawable().apply {
                    setColor(Color.parseColor("#f0f0f0"))
                    cornerRadius = cornerPx
                }
                tv.background = bg
                tv.setTextColor(Color.parseColor("#999999"))
            }
        }

        // Runs after the when block, so the colour from getLevelTextColor is the one that shows
        // for every level, including the else branch.
        tv.setTextColor(getLevelTextColor(level))

        // Forced visible for every level, including unknown ones, so a label hidden elsewhere
        // reappears once it is styled.
        tv.visibility = View.VISIBLE
    }

    /**
     * Rotates the five colour stops of bg once every 3 seconds, forever, and stores the animator
     * in the view's tag so stopShimmer and the attach listener can find it.
     */
    private fun startShimmerAnimation(tv: TextView, bg: GradientDrawable) {
        val colors = intArrayOf(
            Color.parseColor("#8B5CF6"),
            Color.parseColor("#C4B5FD"),
            Color.parseColor("#6D28D9"),
            Color.parseColor("#DDD6FE"),
            Color.parseColor("#7C3AED")
        )
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                val progress = anim.animatedValue as Float
                // The stops shift in five equal steps of 600 ms each. For example, progress 0.45
                // gives shift 2, so the order becomes stops 2, 3, 4, 0, 1. At progress exactly 1.0
                // the shift is 5, which the modulo wraps back to the original order.
                val shift = (progress * colors.size).toInt()
                val shifted = IntArray(colors.size) { i -> colors[(i + shift) % colors.size] }
                bg.colors = shifted
            }
        }
        // This uses the view's single untyped tag, so any other code that sets or reads tv's tag
        // shares this slot with the shimmer.
        tv.setTag(animator)
        animator.start()
        // The animator runs only while the label is attached, so a closed screen does not keep it
        // going. A listener whose animator a restyle has replaced removes itself.
        tv.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // On reattach the animation restarts from progress 0, but only if this animator is
                // still the one in the tag. A listener left over from an earlier style finds a
                // different tag, or null, and removes itself instead.
                if (v.getTag() === animator) animator.start() else v.removeOnAttachStateChangeListener(this)
            }
            // Cancelling on detach keeps the infinite animator from running for a label that is
            // off screen.
            override fun onViewDetachedFromWindow(v: View) = animator.cancel()
        })
    }

    /**
     * Clearing the tag after cancelling is what makes any stale attach listener from the cancelled
     * animator detach itself on the next attach.
     */
    private fun stopShimmer(tv: TextView) {
        (tv.getTag() as? ValueAnimator)?.cancel()
        tv.setTag(null)
        tv.paint.shader = null
    }

    /**
     * 创建等级背景 Drawable
     */
    fun createLevelDrawable(level: Int, density: Float): GradientDrawable {
        // Returns a new, unattached drawable with an 8 dp corner radius and starts no animation.
        // Its colour choices follow the level the same way applyLevelStyle does, except that
        // levels 1 and 2 share one two-stop gradient here.
        val drawable = GradientDrawable().apply {
            cornerRadius = 8f * density
        }
        when (level) {
            5 -> {
                drawable.orientation = GradientDrawable.Orientation.TL_BR
                drawable.colors = intArrayOf(
                    Color.parseColor("#8B5CF6"),
                    Color.parseColor("#C4B5FD"),
                    Color.parseColor("#6D28D9"),
                    Color.parseColor("#DDD6FE"),
                    Color.parseColor("#7C3AED")
                )
            }
            4 -> {
                drawable.orientation = GradientDrawable.Orientation.TL_BR
                drawable.colors = intArrayOf(
                    Color.parseColor("#4facfe"),
                    Color.parseColor("#00f2fe"),
                    Color.parseColor("#667eea")
                )
            }
            3 -> {
                drawable.orientation = GradientDrawable.Orientation.TL_BR
                drawable.colors = intArrayOf(
                    Color.parseColor("#d4d4d8"),
                    Color.parseColor("#f8f9fa"),
                    Color.parseColor("#a8a8b3"),
                    Color.parseColor("#e9e9ed"),
                    Color.parseColor("#c0c0c8")
                )
            }
            1, 2 -> {
                drawable.orientation = GradientDrawable.Orientation.TL_BR
                drawable.colors = intArrayOf(
                    Color.parseColor("#fff8e0"),
                    Color.parseColor("#ffe0e0")
                )
            }
            else -> {
                // Any level outside 1 to 5 gets a solid fill instead of a gradient, so no
                // orientation is set for it.
                drawable.setColor(Color.parseColor("#f0f0f0"))
            }
        }
        return drawable
    }

    /**
     * 获取对应等级的文字颜色
     */
    fun getLevelTextColor(level: Int): Int = when (level) {
        // Levels 4 and 5 both use white text, drawn over their gradient backgrounds.
        5 -> Color.WHITE
        4 -> Color.WHITE
        3 -> Color.parseColor("#4a4a5a")
        2 -> Color.parseColor("#b8860b")
        1 -> Color.parseColor("#5a7fc0")
        else -> Color.parseColor("#999999")
    }
}
