// Stand-in for the PhotoView library: an ImageView that reports where its drawable is shown; no zooming.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    /** The drawable's rectangle in view coordinates, or null while there is no laid-out image. */
    val displayRect: RectF?
        get() {
            val d = drawable ?: return null
            if (width == 0 || height == 0 || d.bounds.isEmpty) return null
            val rect = RectF(d.bounds)
            imageMatrix.mapRect(rect)
            rect.offset(paddingLeft.toFloat(), paddingTop.toFloat())
            return rect
        }
}
