/*
 * Checks VipLevelUtil's level names and the styling it applies to a TextView, including the
 * animator it keeps in the view's tag for level 5.
 */
package com.galralia.meituhai.util

import android.animation.ValueAnimator
import android.graphics.Color
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VipLevelUtilTest {

    private val tv = TextView(RuntimeEnvironment.getApplication())

    @Test
    fun levelsOutsideOneToFiveAreOrdinaryUsers() {
        assertEquals("黄金会员", VipLevelUtil.getLevelName(2))
        assertEquals("普通用户", VipLevelUtil.getLevelName(0))
        assertEquals("普通用户", VipLevelUtil.getLevelName(6))
    }

    @Test
    fun styleSetsNameColourAndShowsTheTag() {
        // Hidden first, so the VISIBLE check proves that applyLevelStyle showed the tag.
        tv.visibility = View.GONE
        VipLevelUtil.applyLevelStyle(2, tv, 2f)
        assertEquals("黄金会员", tv.text.toString())
        assertEquals(Color.parseColor("#b8860b"), tv.currentTextColor)
        assertEquals(View.VISIBLE, tv.visibility)
    }

    @Test
    fun onlyLevelFiveShimmersAndRestylingStopsIt() {
        VipLevelUtil.applyLevelStyle(5, tv, 2f)
        // The running animator is read from the tag. Restyling to level 1 must stop it and clear
        // the tag, so a reused view does not keep animating.
        val animator = tv.tag as ValueAnimator
        assertTrue(animator.isStarted)
        VipLevelUtil.applyLevelStyle(1, tv, 2f)
        assertTrue(!animator.isStarted)
        assertNull(tv.tag)
    }
}
