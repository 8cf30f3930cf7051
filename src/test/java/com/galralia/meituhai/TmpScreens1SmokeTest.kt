package com.galralia.meituhai

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import stubs.backend.UserCoupon as BUserCoupon

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class TmpScreens1SmokeTest {
    private val be = Backend.shared()
    private val app = RuntimeEnvironment.getApplication()

    private fun idle(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
    }

    private fun login() {
        be.reset()
        be.tokens["tok1"] = 1L
        app.getSharedPreferences("user_prefs", 0).edit().putString("token", "tok1").putInt("level", 0).commit()
    }

    private fun texts(v: View): List<String> = if (v is TextView) listOf(v.text.toString()) else if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    @Test fun home() {
        login()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rv = act.findViewById<RecyclerView>(R.id.rv_home)
        idle { (rv.adapter?.itemCount ?: 0) > 1 }
        println("HOME count=${rv.adapter?.itemCount}")
        val pager = act.findViewById<ViewPager2>(R.id.banner_pager)
        println("banners=${pager.adapter?.itemCount} dots=${act.findViewById<android.widget.LinearLayout>(R.id.banner_dots).childCount} notice=${act.findViewById<TextView>(R.id.tv_notice_title).text}")
        act.findViewById<View>(R.id.search_bar).performClick()
        println("next=${shadowOf(act).nextStartedActivity?.component?.className}")
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)); pager.layout(0,0,1080,400)
        val inner = pager.getChildAt(0) as RecyclerView
        println("banner child=${inner.childCount}"); inner.getChildAt(0)?.performClick()
        println("bannerNext=${shadowOf(act).nextStartedActivity?.getStringExtra("album_id")}")
        rv.scrollBy(0, 3000)
        idle { (rv.adapter?.itemCount ?: 0) > 12 }
        println("after scroll count=${rv.adapter?.itemCount}")
        rv.scrollBy(0, 3000); idle { (rv.adapter?.itemCount ?: 0) > 16 }
        println("after scroll2 count=${rv.adapter?.itemCount}")
        // video tab
        act.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_album
        shadowOf(Looper.getMainLooper()).idle()
        val frags = act.supportFragmentManager.fragments.map { it.javaClass.simpleName }
        println("frags=$frags")
        val vp = act.supportFragmentManager.findFragmentByTag("video")!!.requireView().findViewById<ViewPager2>(R.id.viewPager)
        vp.currentItem = 2; idle { act.supportFragmentManager.fragments.any { it.javaClass.simpleName == "TagAlbumFragment" } }
        idle { false.also { Thread.sleep(0) } || act.supportFragmentManager.fragments.filter { it.javaClass.simpleName == "TagAlbumFragment" }.any { (it.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount ?: 0) > 0 } }
        println("frags2=${act.supportFragmentManager.fragments.map { it.javaClass.simpleName + ":" + (it.view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter?.itemCount) }}")
    }

    @Test fun recharge() {
        login()
        be.userCoupons += BUserCoupon("uc1", "1", 1L, "2024-01-01 00:00:00", "2099-01-01 00:00:00")
        val act = Robolectric.buildActivity(RechargeActivity::class.java).setup().get()
        val pc = act.findViewById<android.widget.LinearLayout>(R.id.plans_container)
        idle { pc.childCount > 7 }
        println("plans=${texts(pc)}")
        (0 until pc.childCount).map { pc.getChildAt(it) as TextView }.first { it.text.startsWith("炫银") }.performClick()
        println("final=${act.findViewById<TextView>(R.id.tv_final_price).text} orig=${act.findViewById<TextView>(R.id.tv_original_price).text}")
        act.findViewById<View>(R.id.btn_recharge_now).performClick()
        idle { ShadowToast.getTextOfLatestToast()?.contains("微信") == true }
        println("toast=${ShadowToast.getTextOfLatestToast()} pending=${app.getSharedPreferences("payment_prefs", 0).getString("pending_trade_no", null)} orders=${be.orders.map { it.status }}")
    }

    @Test fun hosts() {
        login()
        val a = Robolectric.buildActivity(DiamondRankActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        idle { (rv.adapter?.itemCount ?: 0) > 0 }
        println("rank=${rv.adapter?.itemCount}")
        val s = Robolectric.buildActivity(SubscribeActivity::class.java).setup().get()
        println("sub frag=${s.supportFragmentManager.fragments.map { it.javaClass.simpleName }}")
    }
}
