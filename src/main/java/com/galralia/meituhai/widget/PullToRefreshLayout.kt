/*
 * Lets the user drag the second child view down to reveal the first child as a header, and starts
 * a refresh when the drag is released far enough. A downward move is claimed in
 * onInterceptTouchEvent only when the content cannot scroll up, and onTouchEvent then moves the
 * content and fades in the header. On release, the content either settles at the header's height
 * and the refresh listener runs, or it slides back to zero. The owner must call finishRefresh to
 * return to IDLE, because every touch is consumed while the state is REFRESHING.
 */
package com.galralia.meituhai.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.view.children
import com.google.android.material.progressindicator.CircularProgressIndicator

class PullToRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class State {
        IDLE,
        PULLING,
        REFRESHING
    }

    /**
     * Controls touch handling: in REFRESHING, both touch handlers return true and ignore the
     * event.
     */
    private var state = State.IDLE
    private var onRefreshListener: (() -> Unit)? = null
    private var onStateChanged: ((State) -> Unit)? = null

    private var touchStartY = 0f
    /**
     * Shared by both touch handlers, so each move's delta is measured from the previous event,
     * whichever handler saw it.
     */
    private var lastTouchY = 0f
    private var contentView: View? = null
    private var refreshHeader: View? = null
    /**
     * The content's resting offset during a refresh; it stays 0 until the header has been
     * measured.
     */
    private var headerHeight = 0
    private var progressIndicator: CircularProgressIndicator? = null
    
    /**
     * At density 2 this is 560px of travel, and refreshThreshold below is 280px.
     */
    private val maxPullDistance: Float
        get() = resources.displayMetrics.density * 280f
    private val refreshThreshold: Float
        get() = resources.displayMetrics.density * 140f

    override fun onFinishInflate() {
        super.onFinishInflate()
        val children = children.toList()
        // With fewer than two children, all views stay null: touches fall through to FrameLayout
        // and animations do nothing.
        if (children.size >= 2) {
            refreshHeader = children[0]
            contentView = children[1]
            progressIndicator = refreshHeader?.findViewWithTag("refresh_indicator")
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The first non-zero measured height is cached and never updated after that.
        if (headerHeight == 0) {
            refreshHeader?.let {
                headerHeight = it.measuredHeight
            }
        }
    }

    fun setOnRefreshListener(listener: () -> Unit) {
        onRefreshListener = listener
    }

    fun setOnStateChangedListener(listener: (State) -> Unit) {
        onStateChanged = listener
    }

    private fun updateState(newState: State) {
        // The listener fires only on a real change, so the many PULLING updates during one drag
        // notify it once.
        if (state != newState) {
            state = newState
            onStateChanged?.invoke(newState)
        }
    }

    fun triggerRefresh() {
        // Posting defers the work until after layout; if onLayout has not cached a height yet, the
        // header's laid-out height is used.
        post {
            if (headerHeight == 0) {
                refreshHeader?.let { headerHeight = it.height }
            }
            updateState(State.REFRESHING)
            animateContentTo(headerHeight.toFloat()) {
                progressIndicator?.show()
                refreshHeader?.alpha = 1f
                onRefreshListener?.invoke()
            }
        }
    }

    /**
     * Does not check the current state; the indicator hides at once, and IDLE is set only after
     * the slide-back ends.
     */
    fun finishRefresh() {
        progressIndicator?.hide()
        animateContentTo(0f) {
            updateState(State.IDLE)
            refreshHeader?.alpha = 0f
        }
    }

    private fun canChildScrollUp(): Boolean {
        // A direction of -1 asks whether the content can scroll toward its top; missing content
        // counts as already at the top.
        return contentView?.canScrollVertically(-1) ?: false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (state == State.REFRESHING) return true

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartY = ev.y
                lastTouchY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaY = ev.y - lastTouchY
                // A downward finger move with the content at its top takes the gesture away from
                // the child, so later moves go to onTouchEvent.
                if (deltaY > 0 && !canChildScrollUp()) {
                    lastTouchY = ev.y
                    return true
                }
                lastTouchY = ev.y
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (state == State.REFRESHING) return true
        val content = contentView ?: return super.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                val deltaY = event.y - lastTouchY
                // Upward moves still apply while the content is offset, pushing it back up until
                // the clamp stops it at 0.
                if (deltaY > 0 || content.translationY > 0) {
                    // The content moves at half the finger's speed: a 100px drag adds 50px, capped
                    // at maxPullDistance.
                    val newTranslationY = (content.translationY + deltaY * 0.5f)
                        .coerceIn(0f, maxPullDistance)
                    content.translationY = newTranslationY

                    updateState(State.PULLING)

                    // At density 2, an offset of 140px gives a fraction of 0.5: alpha 0.5 and
                    // scale 0.9.
                    val fraction = (newTranslationY / refreshThreshold).coerceIn(0f, 1f)
                    refreshHeader?.alpha = fraction
                    refreshHeader?.scaleX = 0.8f + fraction * 0.2f
                    refreshHeader?.scaleY = 0.8f + fraction * 0.2f
                }
                lastTouchY = event.y
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Releasing at or past the threshold starts a refresh, and CANCEL is treated the
                // same way as UP.
                if (content.translationY >= refreshThreshold) {
                    updateState(State.REFRESHING)
                    animateContentTo(headerHeight.toFloat()) {
                        progressIndicator?.show()
                        refreshHeader?.alpha = 1f
                        onRefreshListener?.invoke()
                    }
                } else {
                    animateContentTo(0f) {
                        updateState(State.IDLE)
                        refreshHeader?.alpha = 0f
                    }
                }
                return true
            }
        }
        // Other actions, including DOWN, are consumed so that later MOVE events keep arriving
        // here.
        return true
    }

    private fun animateContentTo(targetY: Float, onEnd: (() -> Unit)? = null) {
        val content = contentView ?: return
        // The animation starts from the current offset, so a release mid-drag eases from where the
        // finger left it; onEnd runs when the 300ms animation ends.
        ValueAnimator.ofFloat(content.translationY, targetY).apply {
            duration = 300
            interpolator = DecelerateInterpolator()
            addUpdateListener { animation ->
                content.translationY = animation.animatedValue as Float
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    onEnd?.invoke()
                }
            })
        }.start()
    }
}
