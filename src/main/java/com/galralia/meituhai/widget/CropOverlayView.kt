/*
 * Draws a dimmed mask around a square crop box whose bounds are kept in the public cropRect;
 * onSizeChanged recomputes it for each new view size and onDraw reads it.
 */
package com.galralia.meituhai.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/** Square crop box centred over the photo; the area outside it is dimmed. */
class CropOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    val cropRect = RectF()

    private val dimPaint = Paint().apply { color = 0x99000000.toInt() }
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The side is 80% of the shorter dimension, centred: a 1000×600 view gives side 480 and
        // cropRect (260, 60, 740, 540).
        val side = minOf(w, h) * 0.8f
        cropRect.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // The four rectangles cover the outside of cropRect without overlapping, as full-width
        // bands above and below plus left and right pieces between them, so the translucent dim is
        // applied only once at each point.
        canvas.drawRect(0f, 0f, w, cropRect.top, dimPaint)
        canvas.drawRect(0f, cropRect.bottom, w, h, dimPaint)
        canvas.drawRect(0f, cropRect.top, cropRect.left, cropRect.bottom, dimPaint)
        canvas.drawRect(cropRect.right, cropRect.top, w, cropRect.bottom, dimPaint)
        canvas.drawRect(cropRect, boxPaint)
    }
}
