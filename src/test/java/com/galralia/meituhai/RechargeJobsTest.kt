/*
 * Drives RechargeActivity under Robolectric against the shared backend from TestSupport, checking
 * how a chosen plan and coupon set the shown and charged price and what each payment path leaves
 * behind. Each test signs a user in and seeds coupons straight into the backend under its lock. It
 * then opens the screen through the profile menu intent and waits for the plan views, which load
 * asynchronously. Helpers pick a plan by the start of its text and choose a coupon from the
 * dialog, returning every offered name so tests can check which coupons the screen treats as
 * usable for the current price. The last test reaches the purchased-video and diamond-rank screens
 * through their own entry intents.
 */
package com.galralia.meituhai

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galralia.meituhai.TestSupport.texts
import com.galralia.meituhai.TestSupport.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.CouponDef
import stubs.backend.User
import stubs.backend.UserCoupon

/** Recharge, and the screens hosting the purchased videos and the diamond rank. */
@RunWith(RobolectricTestRunner::class)
class RechargeJobsTest {
    /**
     * The same object TestSupport hands to the app; every write to it in this class is done inside
     * synchronized(backend).
     */
    private val backend = TestSupport.backend

    /**
     * Runs before each test's signIn, so coupons, orders and users seeded by an earlier test never
     * show up in the next one.
     */
    @Before fun setUp() = backend.reset()

    /**
     * Grants coupon definition couponId to user as a user coupon with the given id. From the
     * tests, definition "1" is listed as 新人无门槛券 and "2" as 满30减10. The id matters because orders
     * record it as userCouponId and the zero-pay test looks the coupon up by it.
     */
    private fun give(user: User, id: String, couponId: String) =
        synchronized(backend) { backend.userCoupons += UserCoupon(id, couponId, user.id, "2024-01-01 00:00:00", "2099-01-01 00:00:00") }

    private fun open(): RechargeActivity {
        val intent = TestSupport.openFromProfile(R.id.menu_recharge)
        val a = Robolectric.buildActivity(RechargeActivity::class.java, intent).setup().get()
        // All eleven plan views must exist before pick runs, since its single() needs the full
        // list to find exactly one match.
        waitUntil("plans") { a.findViewById<ViewGroup>(R.id.plans_container).childCount == 11 }
        return a
    }

    /**
     * Clicks the one plan whose text starts with name; single() fails the test if no plan or more
     * than one plan matches, so each name must be a unique prefix.
     */
    private fun pick(a: Activity, name: String) {
        val plans = a.findViewById<ViewGroup>(R.id.plans_container)
        (0 until plans.childCount).map { plans.getChildAt(it) as TextView }.single { it.text.startsWith(name) }.performClick()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Opens the coupon choice and taps the coupon named [name]; returns the names offered. */
    private fun chooseCoupon(a: Activity, name: String): List<String> {
        a.findViewById<View>(R.id.coupon_row).performClick()
        // The coupon choice opens as a dialog, so its list is looked up through the latest dialog
        // and not through the activity.
        val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rv_coupons)
        // Rows are bound only after the usable coupons arrive, so a holder at position 0 means the
        // adapter has its data.
        waitUntil("usable coupons") { rv.findViewHolderForAdapterPosition(0) != null }
        // Assumes every usable coupon row is laid out, because findViewHolderForAdapterPosition
        // returns null for rows that are not.
        val rows = (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        // Matches by any text in the row via TestSupport.texts, so name must appear in exactly one
        // row.
        rows.single { name in texts(it) }.performClick()
        return rows.map { it.findViewById<TextView>(R.id.tv_coupon_name).text.toString() }
    }

    /**
     * Polls until the latest toast equals text, for toasts that follow an asynchronous reply.
     */
    private fun toast(text: String) = waitUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test fun planAndCouponGiveTheComputedPrice() {
        val user = TestSupport.signIn()
        give(user, "1", "1")
        give(user, "2", "2")
        val a = open()
        assertEquals("当前等级：普通用户", text(a, R.id.tv_vip_level))
        // Before a plan is chosen, the price details stay hidden and the coupon row only answers
        // with a toast asking for a plan first.
        assertEquals(View.GONE, a.findViewById<View>(R.id.price_detail_container).visibility)
        a.findViewById<View>(R.id.coupon_row).performClick()
        assertEquals("请先选择套餐", ShadowToast.getTextOfLatestToast())
        // Tapping recharge without a plan must not reach the backend, so no order is created.
        a.findViewById<View>(R.id.btn_recharge_now).performClick()
        assertEquals(0, synchronized(backend) { backend.orders.size })

        pick(a, "黄金会员")
        assertEquals(listOf("¥30", "¥30"), listOf(text(a, R.id.tv_original_price), text(a, R.id.tv_final_price)))
        assertEquals(View.GONE, a.findViewById<View>(R.id.discount_row).visibility)
        // sorted().reversed() fixes the order however the dialog lists the coupons; at ¥30 both
        // granted coupons are offered.
        assertEquals(listOf("满30减10", "新人无门槛券"), chooseCoupon(a, "满30减10").sorted().reversed())
        assertEquals("-¥10 满30减10", text(a, R.id.tv_coupon))
        // ¥30 minus the ¥10 coupon gives ¥20.
        assertEquals("¥20", text(a, R.id.tv_final_price))

        // ¥15 is below the coupon's ¥30 threshold: the coupon is dropped.
        pick(a, "炫银会员")
        assertEquals("订单金额未达到优惠券门槛，已取消优惠券", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("选择优惠券", "¥15"), listOf(text(a, R.id.tv_coupon), text(a, R.id.tv_final_price)))
        // At ¥15 only the coupon without a threshold is offered; choosing it gives ¥15 − ¥5 = ¥10.
        assertEquals(listOf("新人无门槛券"), chooseCoupon(a, "新人无门槛券"))
        assertEquals("¥10", text(a, R.id.tv_final_price))
        // A coupon without threshold stays; ¥5 off ¥6 leaves ¥1.
        pick(a, "60金币")
        assertEquals(listOf("-¥5 新人无门槛券", "¥6", "¥1"), listOf(text(a, R.id.tv_coupon), text(a, R.id.tv_original_price), text(a, R.id.tv_final_price)))
    }

    @Test fun couponCoveringThePriceCompletesThroughZeroPay() {
        val user = TestSupport.signIn()
        // Adds a coupon definition whose discount brings the ¥15 plan down to ¥0.
        synchronized(backend) { backend.coupons += CouponDef("9", "炫银体验券", 1500, 10, 10, 1, 7, 0) }
        give(user, "90", "9")
        val a = open()
        pick(a, "炫银会员")
        chooseCoupon(a, "炫银体验券")
        assertEquals("¥0", text(a, R.id.tv_final_price))
        a.findViewById<View>(R.id.btn_recharge_now).performClick()
        // The zero-price payment completes asynchronously, so the test waits for the screen to
        // finish.
        waitUntil("return to caller") { a.isFinishing }
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        synchronized(backend) {
            // Exactly one order exists, with pay type zero and already paid. The used coupon's
            // status becomes "1" and the user's level becomes 1, which is also written to
            // user_prefs.
            assertEquals(listOf("zero" to "paid"), backend.orders.map { it.payType to it.status })
            assertEquals("1", backend.userCoupons.single { it.id == "90" }.status)
            assertEquals(1, user.level)
        }
        assertEquals(1, a.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getInt("level", 0))
    }

    @Test fun wechatPayLeavesTheOrderPending() {
        val user = TestSupport.signIn()
        give(user, "2", "2")
        val a = open()
        pick(a, "330金币")
        chooseCoupon(a, "满30减10")
        a.findViewById<View>(R.id.btn_recharge_now).performClick()
        // Without the payment app installed, the screen toasts and stops, but the order has
        // already been created by then.
        toast("未安装微信，无法完成支付")
        val order = synchronized(backend) { backend.orders.single() }
        // The order keeps the chosen plan's product id and the chosen user coupon, and stays
        // unpaid.
        assertEquals(listOf("wechat", "unpaid", "102", "2"), listOf(order.payType, order.status, order.productId, order.userCouponId))
        assertEquals(2000L, order.finalPrice)
        // The pending trade number is saved in payment_prefs and must equal the created order's
        // tradeNo.
        assertEquals(order.tradeNo, a.getSharedPreferences("payment_prefs", Context.MODE_PRIVATE).getString("pending_trade_no", null))
        // Nothing is credited: coins stay 0, the button can be used again and the screen stays
        // open.
        assertEquals(0L, user.coins)
        assertTrue(a.findViewById<View>(R.id.btn_recharge_now).isEnabled)
        assertFalse(a.isFinishing)
    }

    /** The coupon handed in by MyCouponActivity keeps its threshold: a plan below it drops the coupon. */
    @Test fun handedInCouponIsDroppedBelowItsThreshold() {
        val user = TestSupport.signIn()
        give(user, "2", "2")
        val coupons = Robolectric.buildActivity(MyCouponActivity::class.java, TestSupport.openFromProfile(R.id.menu_my_coupon)).setup().get()
        val rv = coupons.findViewById<RecyclerView>(R.id.rv_coupons)
        waitUntil("my coupons") { rv.findViewHolderForAdapterPosition(0) != null }
        // The first coupon row's action button starts RechargeActivity carrying that coupon, and
        // the started intent is replayed to build the screen.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_action).performClick()
        val a = Robolectric.buildActivity(RechargeActivity::class.java, shadowOf(coupons).nextStartedActivity).setup().get()
        waitUntil("plans") { a.findViewById<ViewGroup>(R.id.plans_container).childCount == 11 }
        // The handed-in coupon is already selected before any plan is picked.
        assertEquals("-¥10 满30减10", text(a, R.id.tv_coupon))
        pick(a, "炫银会员")
        assertEquals("订单金额未达到优惠券门槛，已取消优惠券", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("选择优惠券", "¥15"), listOf(text(a, R.id.tv_coupon), text(a, R.id.tv_final_price)))
    }

    @Test fun hostedListsShowTheirItems() {
        val user = TestSupport.signIn()
        // Marks video "3" as bought, so the subscribe screen's list holds exactly that one item.
        synchronized(backend) { user.boughtVideos += "3" }
        val sub = Robolectric.buildActivity(SubscribeActivity::class.java, TestSupport.openFromProfile(R.id.menu_subscribe)).setup().get()
        val videos = sub.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("purchased videos") { videos.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, videos.adapter!!.itemCount)
        // The row's title must equal the title the backend holds for video "3".
        assertEquals(backend.videos.single { it.id == "3" }.title, videos.getChildAt(0).findViewById<TextView>(R.id.tvTitle).text.toString())

        val model = Robolectric.buildActivity(ModelDetailActivity::class.java,
            android.content.Intent(RuntimeEnvironment.getApplication(), ModelDetailActivity::class.java).putExtra("model_id", "1")).setup().get()
        val detail = model.findViewById<RecyclerView>(R.id.rvAlbums)
        // The rank link sits in the album list's item at position 1, which exists only once the
        // model detail has loaded.
        waitUntil("rank link") { detail.findViewHolderForAdapterPosition(1) != null }
        detail.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.tvViewRank).performClick()
        val rank = Robolectric.buildActivity(DiamondRankActivity::class.java, shadowOf(model).nextStartedActivity).setup().get()
        val ranks = rank.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("diamond rank") { ranks.findViewHolderForAdapterPosition(0) != null }
        // The first rank row's first two texts are the crown marker and the top user's name from
        // the backend data.
        assertEquals(listOf("👑", "林小雨"), texts(ranks.getChildAt(0)).take(2))
    }
}
