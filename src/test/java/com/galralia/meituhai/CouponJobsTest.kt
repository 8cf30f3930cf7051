/*
 * Drives the coupon centre and my-coupons screens under Robolectric against the shared backend
 * from TestSupport, which setUp resets before every test. Each test signs in, may seed coupons
 * straight into the backend through give, and builds the activity. It then polls with
 * TestSupport.waitUntil until the RecyclerView has bound the rows it needs, and only after that
 * clicks and checks row texts, toasts, the backend's coupon lists and the next started activity.
 * Where a test asserts that something did not happen, it calls settle first so that a late reply
 * would already have been counted. Every backend read and write here sits inside
 * synchronized(backend).
 */
package com.galralia.meituhai

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.backend.User
import stubs.backend.UserCoupon

/**
 * The tall screen qualifier lets the coupon lists lay out rows up to position 4 without scrolling,
 * so row() can find their holders directly.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class CouponJobsTest {
    private val backend = TestSupport.backend

    /**
     * The backend object is shared across tests, so without this reset the coupons received in one
     * test would appear in the next.
     */
    @Before fun setUp() = backend.reset()

    /**
     * This returns the item view of an already bound holder and throws if that position is not
     * laid out yet, which is why every caller waits for the row first.
     */
    private fun row(rv: RecyclerView, i: Int): View = rv.findViewHolderForAdapterPosition(i)!!.itemView

    /** Lets both first loads (onCreate and onResume) land, so a late one cannot overwrite the next tab. */
    private fun settle() {
        // The real sleep gives loads running off the main thread time to post their results, and
        // idling the main looper then runs whatever they posted.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The id is spliced into the receive time as the day, so id "1" gives "2024-01-01 00:00:00";
     * only single-digit ids make a valid date. The far-future expiry and status "0" make the
     * coupon show on the unused tab, as the my-coupons test relies on.
     */
    private fun give(user: User, id: String, couponId: String, expire: String = "2099-01-01 00:00:00", status: String = "0") =
        synchronized(backend) { backend.userCoupons += UserCoupon(id, couponId, user.id, "2024-01-0$id 00:00:00", expire).also { it.status = status } }

    @Test fun couponCentreReceivesACouponAndOpensMyCoupons() {
        val user = TestSupport.signIn()
        val act = Robolectric.buildActivity(CouponCenterActivity::class.java).setup().get()
        val rv = act.findViewById<RecyclerView>(R.id.rv_coupons)
        // Position 4 being bound means all five coupon rows of the reset backend are shown.
        TestSupport.waitUntil("coupon list") { rv.findViewHolderForAdapterPosition(4) != null }
        // The list holds every TextView text of the row in layout order, so adding or reordering a
        // label in the row layout breaks this check.
        assertEquals(listOf("¥", "10", "满30可用", "满30减10", "剩余500张", "领取后15天内有效", "领取"), TestSupport.texts(row(rv, 1)))

        row(rv, 0).findViewById<View>(R.id.btn_receive).performClick()
        TestSupport.waitUntil("receive") { ShadowToast.getTextOfLatestToast() == "领取成功：新人无门槛券" }
        assertEquals("已领取", TestSupport.texts(row(rv, 0)).last())
        // The second tap is on a row that already shows 已领取. After settling, the toast count must
        // still be 1, and the backend must hold one coupon for the user, with coupon id "1".
        row(rv, 0).findViewById<View>(R.id.btn_receive).performClick()
        settle()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(listOf("1"), synchronized(backend) { backend.userCoupons.filter { it.userId == user.id }.map { it.couponId } })

        act.findViewById<View>(R.id.btn_my_coupon).performClick()
        // nextStartedActivity removes the intent it returns, so each started screen can be checked
        // only once.
        assertEquals(MyCouponActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        act.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(act.isFinishing)
    }

    @Test fun receivedSoldOutAndEmptyCoupons() {
        val user = TestSupport.signIn()
        give(user, "1", "2")
        val act = Robolectric.buildActivity(CouponCenterActivity::class.java).setup().get()
        val rv = act.findViewById<RecyclerView>(R.id.rv_coupons)
        TestSupport.waitUntil("coupon list") { rv.findViewHolderForAdapterPosition(4) != null }
        // received before: shown as such and takes no tap; sold out: the server refuses and the row stays open
        assertEquals("已领取", TestSupport.texts(row(rv, 1)).last())
        // The tap on the received row must do nothing; the only toast expected after both taps is
        // the sold-out refusal.
        row(rv, 1).findViewById<View>(R.id.btn_receive).performClick()
        row(rv, 4).findViewById<View>(R.id.btn_receive).performClick()
        TestSupport.waitUntil("refusal") { ShadowToast.getTextOfLatestToast() == "优惠券已领完" }
        settle()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("领取", TestSupport.texts(row(rv, 4)).last())
        // Only the coupon seeded by give exists, so the sold-out tap created nothing.
        assertEquals(1, synchronized(backend) { backend.userCoupons.size })

        // With no coupons at all, a fresh screen must show its empty view and hide the list.
        synchronized(backend) { backend.coupons.clear() }
        val empty = Robolectric.buildActivity(CouponCenterActivity::class.java).setup().get()
        TestSupport.waitUntil("empty view") { empty.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }
        assertEquals(View.GONE, empty.findViewById<View>(R.id.rv_coupons).visibility)
    }

    @Test fun myCouponsTabsAndUseGoesToRecharge() {
        val user = TestSupport.signIn()
        give(user, "1", "2")
        val intent = TestSupport.openFromProfile(R.id.menu_my_coupon)
        val act = Robolectric.buildActivity(MyCouponActivity::class.java, intent).setup().get()
        val rv = act.findViewById<RecyclerView>(R.id.rv_coupons)
        TestSupport.waitUntil("unused coupons") { rv.findViewHolderForAdapterPosition(0) != null }
        // Waiting for row 0 is not enough, because the onResume load could still replace the list;
        // settle lets it land first.
        settle()
        assertEquals(listOf("¥", "10", "满30可用", "有效期至 2099-01-01", "去使用"), TestSupport.texts(row(rv, 0)))
        row(rv, 0).findViewById<View>(R.id.btn_action).performClick()
        val recharge = shadowOf(act).nextStartedActivity
        assertEquals(RechargeActivity::class.java.name, recharge.component!!.className)
        assertEquals("1", recharge.getStringExtra("user_coupon_id"))
        // The extra carries 1000.0 while the row shows 10, so the amount is passed in a different
        // scale from the one displayed.
        assertEquals(1000.0, recharge.getDoubleExtra("coupon_money", 0.0), 0.0)
        assertEquals("满30减10", recharge.getStringExtra("coupon_name"))

        val hint = act.findViewById<android.widget.TextView>(R.id.tv_empty_hint)
        // The user holds only an unused coupon, so both other tabs must show the empty view with
        // their own hint.
        for ((tab, text) in listOf(R.id.tab_used to "暂无已使用的优惠券", R.id.tab_expired to "暂无已过期的优惠券")) {
            act.findViewById<View>(tab).performClick()
            TestSupport.waitUntil(text) { hint.text == text && act.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }
        }
        act.findViewById<View>(R.id.btn_coupon_center).performClick()
        assertEquals(CouponCenterActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
    }

    @Test fun usedAndExpiredCouponsCannotBeUsed() {
        val user = TestSupport.signIn()
        val act = Robolectric.buildActivity(MyCouponActivity::class.java).setup().get()
        val hint = act.findViewById<android.widget.TextView>(R.id.tv_empty_hint)
        TestSupport.waitUntil("empty unused") { act.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }
        settle()
        assertEquals("暂无可用优惠券", hint.text)

        // Both coupons are added after the screen has loaded, so they appear only because each tab
        // click asks the backend again; the second has an expiry already past.
        give(user, "1", "1", status = "1")
        give(user, "2", "3", expire = "2024-02-01 00:00:00")
        val rv = act.findViewById<RecyclerView>(R.id.rv_coupons)
        for ((tab, label) in listOf(R.id.tab_used to "已使用", R.id.tab_expired to "已过期")) {
            act.findViewById<View>(tab).performClick()
            // The last text of a row is its action label, so each tab must list its coupon with
            // 已使用 or 已过期 as the label.
            TestSupport.waitUntil(label) { rv.visibility == View.VISIBLE && rv.findViewHolderForAdapterPosition(0)?.let { TestSupport.texts(it.itemView).last() } == label }
            row(rv, 0).findViewById<View>(R.id.btn_action).performClick()
            // No screen may start from a used or expired row.
            assertNull(shadowOf(act).nextStartedActivity)
        }
        // After the expired tab, one row means the used coupon is not listed there as well.
        assertEquals(1, rv.adapter!!.itemCount)
    }
}
