/*
 * Checks the 我的 tab of MainActivity and ProfileEditActivity against a reset backend and the
 * user_prefs SharedPreferences. profile() builds the main screen, selects that tab and returns the
 * tab's view. The tests wait for the user info to load, change the backend user, press refresh,
 * and compare the views, the stored prefs and the backend fields. Edits on the edit screen go
 * through AlertDialogs found with ShadowAlertDialog. The last test checks that no toast appears
 * when replies arrive only after the main screen is destroyed.
 */
package com.galralia.meituhai

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Address
import stubs.backend.User

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    private val backend = TestSupport.backend
    /**
     * A getter, so each read fetches the prefs again rather than holding one instance from
     * construction.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    @Before fun setUp() = backend.reset()

    /** The app's main screen with the 我的 tab shown; returns the activity and the tab's view. */
    private fun profile(): Pair<MainActivity, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the nav item swaps in the fragment tagged "profile"; idling lets that
        // transaction run before the view is read.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_profile
        shadowOf(Looper.getMainLooper()).idle()
        return main to main.supportFragmentManager.findFragmentByTag("profile")!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test fun profileShowsMembershipAndRefreshes() {
        // Level 2 shows as 黄金会员, and the later end time and coins make all three rows visible.
        val user = TestSupport.signIn(level = 2, coins = 350)
        synchronized(backend) { user.nickname = "小蓝"; user.endTime = "2099-12-31 00:00:00" }
        val (_, view) = profile()
        TestSupport.waitUntil("user info") { view.text(R.id.tv_coin_balance) == "350" }
        assertEquals("小蓝", view.text(R.id.tv_nickname))
        assertEquals("账号：${user.username}", view.text(R.id.tv_account))
        assertEquals("黄金会员", view.text(R.id.tv_member_type))
        assertEquals("VIP有效期：2099-12-31 00:00:00", view.text(R.id.tv_vip_expire))
        assertTrue(view.shown(R.id.tv_vip_expire) && view.shown(R.id.layout_coin_balance))

        // The coins are changed only in the backend, so the balance can become 420 only through
        // the refresh.
        synchronized(backend) { user.coins = 420 }
        view.findViewById<View>(R.id.menu_refresh).performClick()
        // The refresh label changes right away, before any reply arrives.
        assertEquals("刷新中...", view.text(R.id.tv_refresh_time))
        TestSupport.waitUntil("refresh") { ShadowToast.getTextOfLatestToast() == "状态刷新成功" }
        assertTrue(view.text(R.id.tv_refresh_time).matches(Regex("已刷新 \\d\\d:\\d\\d:\\d\\d")))
        assertEquals("420", view.text(R.id.tv_coin_balance))
        // The refreshed balance is also written to prefs as coin_balance.
        assertEquals(420L, prefs.getLong("coin_balance", 0))
    }

    /**
     * Visibility of the member tag, the expiry and the coin balance, in that order.
     */
    private fun rows(view: View) = listOf(R.id.tv_member_type, R.id.tv_vip_expire, R.id.layout_coin_balance).map { view.shown(it) }

    @Test fun endedMembershipHidesTagExpiryAndEmptyBalance() {
        // Level 1 shows as 炫银会员.
        val user = TestSupport.signIn(level = 1, coins = 5)
        synchronized(backend) { user.endTime = "2099-12-31 00:00:00" }
        val (_, view) = profile()
        TestSupport.waitUntil("user info") { view.shown(R.id.layout_coin_balance) }
        assertEquals("炫银会员", view.text(R.id.tv_member_type))
        assertEquals(listOf(true, true, true), rows(view))

        // the server ends the membership (end time passed: level 0, dept_id 100, no end_time) and the coins are spent
        synchronized(backend) { user.endTime = "2000-01-01 00:00:00"; user.coins = 0 }
        view.findViewById<View>(R.id.menu_refresh).performClick()
        TestSupport.waitUntil("refresh") { ShadowToast.getTextOfLatestToast() == "状态刷新成功" }
        // After the refresh, dept_id in prefs is 100 and the stored end_time still reads the
        // earlier value, while all three rows are hidden.
        assertEquals(100, prefs.getInt("dept_id", 0))
        assertEquals("2099-12-31 00:00:00", prefs.getString("end_time", null))
        assertEquals(listOf(false, false, false), rows(view))
    }

    /**
     * The edit screen is built from the intent that tapping the user info area started.
     */
    private fun editScreen(): ProfileEditActivity {
        val (main, view) = profile()
        view.findViewById<View>(R.id.user_info_container).performClick()
        return Robolectric.buildActivity(ProfileEditActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * The last argument marks the address as default (1) or not (0).
     */
    private fun address(user: User, default: Int) = synchronized(backend) {
        user.addresses += Address(7, "张三", "13800000000", "广东省", "深圳市", "南山区", "科技园1号", default)
    }

    @Test fun editNicknameAndSexAndSeeTheDefaultAddress() {
        val user = TestSupport.signIn()
        address(user, 1)
        val edit = editScreen()
        val root = edit.window.decorView
        // The label joins the name and the phone, and the detail joins province, city, district
        // and street with no separators.
        TestSupport.waitUntil("address") { root.text(R.id.tv_address_label) == "张三 13800000000" }
        assertEquals("广东省深圳市南山区科技园1号", root.text(R.id.tv_address_detail))
        assertTrue(root.shown(R.id.tv_address_detail))

        root.findViewById<View>(R.id.layout_nickname).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(" 新昵称 ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.waitUntil("nickname saved") { ShadowToast.getTextOfLatestToast() == "保存成功" }
        assertEquals("新昵称", root.text(R.id.tv_nickname))
        assertEquals("新昵称", prefs.getString("nickname", null))
        assertEquals("新昵称", synchronized(backend) { user.nickname })

        root.findViewById<View>(R.id.layout_sex).performClick()
        // Item 1 of the sex list is stored as "1" and shown as 女.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        TestSupport.waitUntil("sex saved") { prefs.getString("sex", null) == "1" }
        assertEquals("女", root.text(R.id.tv_sex))
        assertEquals("1", synchronized(backend) { user.sex })
    }

    @Test fun noDefaultAddressAndBlankNicknameChangeNothing() {
        val user = TestSupport.signIn()
        address(user, 0)
        // Built directly with no intent, unlike editScreen.
        val edit = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        val root = edit.window.decorView

        root.findViewById<View>(R.id.layout_nickname).performClick()
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("   ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The sleep and idle let any reply land, so zero toasts means the blank nickname was never
        // sent.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals("未设置", root.text(R.id.tv_address_label))
        // The signed-in user's nickname is the part of its username before '@', and a blank entry
        // must leave it unchanged.
        assertEquals(user.username.substringBefore('@'), synchronized(backend) { user.nickname })
    }

    /** Answers that come after the main screen has gone are dropped. */
    @Test fun answersAfterTheMainScreenHasGoneAreDropped() {
        TestSupport.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java)
        // The stand-in answers nothing until the screen, with its profile refresh asked, is gone.
        synchronized(backend) {
            main.setup().get().supportFragmentManager.findFragmentByTag("profile")!!.requireView()
                .findViewById<View>(R.id.menu_refresh).performClick()
            // The screen is paused, stopped and destroyed while the backend lock is still held.
            main.pause().stop().destroy()
        }
        // Once the lock is released, the pending refresh can answer; no toast may follow, because
        // the screen that asked is gone.
        TestSupport.settle()
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
