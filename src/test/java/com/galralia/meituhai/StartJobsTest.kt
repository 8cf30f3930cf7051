/*
 * Checks what MainActivity does on start: its five tag-named tab fragments and the bottom
 * navigation that switches between them, the update check, and the dialog offering coupons the
 * user has not received. Tests seed the shared backend under its lock, start the activity, then
 * poll dialogs and prefs until the asynchronous replies arrive. dialogs finds shown dialogs by the
 * start of any text in their window, so the assertions do not depend on dialog classes. After each
 * test the backend is reset and the latest version it serves is cleared.
 */
package com.galralia.meituhai

import android.app.Dialog
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.xuexiang.xupdate.utils.UpdateUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.User
import stubs.backend.UserCoupon
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
class StartJobsTest {
    private val backend = TestSupport.backend
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("user_prefs", 0)

    @After
    fun restore() = synchronized(backend) {
        backend.reset()
        backend.latestVersionCode = null
        backend.latestVersionName = ""
    }

    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Dialogs still showing that have any text starting with text.
     */
    private fun dialogs(text: String): List<Dialog> = ShadowDialog.getShownDialogs()
        .filter { it.isShowing && TestSupport.texts(it.window!!.decorView).any { t -> t.startsWith(text) } }

    /**
     * Gives user each listed coupon as received, with user coupon id "u<userId>_<couponId>".
     */
    private fun received(user: User, vararg couponIds: String) = synchronized(backend) {
        couponIds.forEach { backend.userCoupons += UserCoupon("u${user.id}_$it", it, user.id, "2024-01-01 00:00:00", "2099-01-01 00:00:00") }
    }

    private fun receivedCount(user: User, couponId: String) =
        synchronized(backend) { backend.userCoupons.count { it.userId == user.id && it.couponId == couponId } }

    @Test
    fun appStartsOnHomeAndBottomNavigationSwitchesTheShownFragment() {
        TestSupport.signIn()
        val activity = start()
        val fm = activity.supportFragmentManager
        // Tags of the visible fragments among the five; !! fails if a tab's fragment was never
        // added.
        val shown = { listOf("home", "recommend", "video", "hot", "profile").filter { fm.findFragmentByTag(it)!!.isVisible } }
        TestSupport.waitUntil("home") { shown() == listOf("home") }
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Visits the tabs out of bar order and ends at home. The item ids and tags differ by name:
        // nav_album shows "video" and nav_video shows "hot".
        for ((item, tag) in listOf(R.id.nav_profile to "profile", R.id.nav_album to "video", R.id.nav_video to "hot",
            R.id.nav_recommend to "recommend", R.id.nav_home to "home")) {
            nav.findViewById<View>(item).performClick()
            TestSupport.waitUntil(tag) { shown() == listOf(tag) }
        }
    }

    @Test
    fun recreatedAppKeepsOneSetOfTabsWithTheShownOne() {
        TestSupport.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.nav_profile).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Recreation must restore the existing fragments, not add a second set.
        main.recreate()
        val fm = main.get().supportFragmentManager
        val shown = { fm.fragments.filter { it.isVisible }.map { it.tag } }
        TestSupport.waitUntil("profile after recreation") { shown() == listOf("profile") }
        // Exactly five fragments in add order, with profile still the visible one.
        assertEquals(listOf("home", "recommend", "video", "hot", "profile"), fm.fragments.map { it.tag })
        main.get().findViewById<View>(R.id.nav_home).performClick()
        TestSupport.waitUntil("home") { shown() == listOf("home") }
    }

    @Test
    fun updateCheckPromptsForANewerVersionAndStaysSilentForTheSame() {
        TestSupport.signIn()
        // Serving the app's own version code first means no prompt is expected on the first start.
        val mine = UpdateUtils.getVersionCode(app)
        synchronized(backend) { backend.latestVersionCode = mine }
        start()
        // The coupon list is asked after the update check; once its dialog is up, the check has been answered.
        TestSupport.waitUntil("first coupon dialog") { dialogs("优惠券待领取").isNotEmpty() }
        synchronized(backend) { backend.latestVersionCode = mine + 1; backend.latestVersionName = "9.9.9" }
        val newer = start()
        TestSupport.waitUntil("update prompt") { dialogs("发现新版本").isNotEmpty() }
        val prompt = dialogs("发现新版本").single()
        // Following the prompt's context chain must reach the second MainActivity, so the prompt
        // belongs to the current screen.
        assertTrue(generateSequence(prompt.context) { (it as? ContextWrapper)?.baseContext }.any { it === newer })
        val texts = TestSupport.texts(prompt.window!!.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("发现新版本 9.9.9", "修复已知问题", "立即更新", "取消")))
    }

    @Test
    fun couponDialogShowsUnreceivedCouponsAndATapReceivesOne() {
        val user = TestSupport.signIn()
        received(user, "1")
        start()
        TestSupport.waitUntil("coupon dialog") { dialogs("优惠券待领取").isNotEmpty() }
        val items = dialogs("优惠券待领取").single().findViewById<LinearLayout>(R.id.coupon_container)
        val money = (0 until items.childCount).map { items.getChildAt(it).findViewById<TextView>(R.id.tv_money).text.toString() }
        // With coupon "1" already held, the dialog shows these amounts; the first item is coupon
        // "2", as the claim below shows.
        assertEquals(listOf("¥10", "¥20", "¥50"), money)
        // Showing the dialog stores today's date under coupon_dialog_date in yyyy-MM-dd form.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()), prefs.getString("coupon_dialog_date", null))
        val button = items.getChildAt(0).findViewById<TextView>(R.id.btn_receive)
        button.performClick()
        // The button changes to its claimed label once the backend accepts the claim.
        TestSupport.waitUntil("claim") { button.text == "已领取" }
        assertEquals("领取成功：满30减10", ShadowToast.getTextOfLatestToast())
        assertEquals(1, receivedCount(user, "2"))
    }

    @Test
    fun failedClaimCanBeRetriedAndAClaimedCouponTakesNoSecondRequest() {
        val user = TestSupport.signIn()
        received(user, "2", "3")
        start()
        TestSupport.waitUntil("coupon dialog") { dialogs("优惠券待领取").isNotEmpty() }
        val items = dialogs("优惠券待领取").single().findViewById<LinearLayout>(R.id.coupon_container)
        // Shown: 1, 4 and the sold-out 5 ("¥8").
        val soldOut = items.getChildAt(2)
        assertEquals("¥8", soldOut.findViewById<TextView>(R.id.tv_money).text.toString())
        val button = soldOut.findViewById<TextView>(R.id.btn_receive)
        button.performClick()
        // A refused claim leaves the button on its claim label, so it can be tapped again.
        TestSupport.waitUntil("refusal") { ShadowToast.getTextOfLatestToast() == "优惠券已领完" }
        assertEquals("领取", button.text.toString())
        // Giving coupon "5" one remaining lets the retry succeed.
        synchronized(backend) { backend.coupons.first { it.id == "5" }.remain = 1 }
        button.performClick()
        TestSupport.waitUntil("claim") { button.text == "已领取" }
        button.performClick()
        // A tap on an already claimed coupon toasts at once, without a request.
        assertEquals("已领取过该优惠券", ShadowToast.getTextOfLatestToast())
        // A second request would be refused by the stand-in with a toast of its own.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals("已领取过该优惠券", ShadowToast.getTextOfLatestToast())
        // Only one received copy of coupon "5" exists.
        assertEquals(1, receivedCount(user, "5"))
    }

    @Test
    fun noCouponDialogWhenEveryCouponIsReceived() {
        val user = TestSupport.signIn()
        // With all five coupons held, there is nothing left to offer.
        received(user, "1", "2", "3", "4", "5")
        start()
        // The profile's user info is asked after the coupon list; its answer stores the coin balance.
        TestSupport.waitUntil("user info") { prefs.contains("coin_balance") }
        assertTrue(dialogs("优惠券待领取").isEmpty())
        // No dialog was shown, so no date was stored.
        assertNull(prefs.getString("coupon_dialog_date", null))
    }
}
