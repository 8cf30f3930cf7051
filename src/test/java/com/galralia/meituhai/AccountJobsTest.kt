/*
 * Robolectric tests that drive the login, register, password-reset, social-login, payment-result
 * and session-expiry screens. Each test types into fields and clicks views, then checks toasts,
 * field errors, started intents, saved user_prefs values and the state of the shared backend
 * object. Replies to requests arrive after the click returns, so checks that depend on them wait
 * with TestSupport.waitUntil instead of asserting at once. The backend's collections are read and
 * changed inside synchronized(backend), and setUp resets the backend before each test so every
 * test starts from the same state.
 */
package com.galralia.meituhai

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.galralia.meituhai.wxapi.WXEntryActivity
import com.galralia.meituhai.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import stubs.backend.Order
import stubs.backend.UserCoupon
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val backend = TestSupport.backend
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file RetrofitClient reads the bearer token from, so a token saved by a
     * screen is sent on every later request.
     */
    private val prefs get() = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    @Before fun setUp() = backend.reset()

    /**
     * setup() takes the activity through create, start and resume, so requests it sends in those
     * callbacks are already out when the test starts typing.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)).setup().get()

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
    /**
     * Waits for the latest toast to equal text instead of reading it once, because the toast
     * follows an asynchronous reply.
     */
    private fun toast(text: String) = TestSupport.waitUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text }
    /**
     * Consumes the next started intent; peekNextStartedActivity is used instead where the queue
     * must be left untouched.
     */
    private fun next(from: Activity) = shadowOf(from).nextStartedActivity

    /** The captcha the stand-in drew for the newest time the app asked with (newer than [after]). */
    private fun captcha(after: Long = 0): Pair<Long, String> {
        // Returns the entry with the largest key; passing the key from an earlier call proves the
        // screen asked for a fresh captcha after that point.
        TestSupport.waitUntil("captcha") { synchronized(backend) { backend.captchas.keys.any { it > after } } }
        return synchronized(backend) { backend.captchas.entries.maxByOrNull { it.key }!!.toPair() }
    }

    private fun loginScreen() = open(LoginActivity::class.java)

    @Test fun signInWithCaptchaFromTheAppStart() {
        backend.addUser("reader@example.com", "secret1")
        val main = open(MainActivity::class.java)
        // The login intent may be started after setup returns, so the test waits for it before
        // consuming it.
        TestSupport.waitUntil("login screen") { shadowOf(main).peekNextStartedActivity() != null }
        val login = open(LoginActivity::class.java, next(main).also { assertEquals(LoginActivity::class.java.name, it.component!!.className) })
        // The email is typed with surrounding spaces and the captcha in lower case, and the login
        // must still succeed.
        login.type(R.id.etEmail, " reader@example.com ")
        login.type(R.id.etPassword, "secret1")
        login.type(R.id.etCaptcha, captcha().second.lowercase())
        // Waiting for the image makes sure the captcha fetch has completed before the login
        // request is sent.
        TestSupport.waitUntil("captcha image") { login.findViewById<ImageView>(R.id.ivCaptcha).drawable != null }
        login.click(R.id.btnLogin)
        toast("登录成功")
        val user = backend.user("reader@example.com")!!
        // The saved token must map to this user's id in backend.tokens, showing that the app
        // stored the token the backend issued.
        assertEquals(user.id, synchronized(backend) { backend.tokens[prefs.getString("token", null)] })
        // The expected nickname is the part of the email before the @.
        assertEquals("reader", prefs.getString("nickname", null))
        assertTrue(prefs.getBoolean("is_logged_in", false))
        assertEquals(MainActivity::class.java.name, next(login).component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test fun loginShowsFieldErrorsAndServerMessagesWithANewCaptcha() {
        val login = loginScreen()
        val (t0, _) = captcha()
        // Fields are checked in the order email, password, captcha; each click reports only the
        // first empty one, and an error is cleared once its field is filled.
        login.click(R.id.btnLogin)
        assertEquals("请输入账号", login.error(R.id.tilEmail))
        login.type(R.id.etEmail, "demo@example.com")
        login.click(R.id.btnLogin)
        assertEquals(listOf(null, "请输入密码"), listOf(login.error(R.id.tilEmail), login.error(R.id.tilPassword)))
        login.type(R.id.etPassword, "wrong1")
        login.click(R.id.btnLogin)
        assertEquals("请输入验证码", login.error(R.id.tilCaptcha))

        login.type(R.id.etCaptcha, "1111")
        login.click(R.id.btnLogin)
        // While the request is out, the button shows the loading text and is disabled; both are
        // restored when the error toast arrives.
        assertEquals("登录中...", login.text(R.id.btnLogin))
        assertFalse(login.findViewById<View>(R.id.btnLogin).isEnabled)
        toast("验证码错误")
        assertEquals("登 录", login.text(R.id.btnLogin))
        // A refused login must load a new captcha, so the helper waits for a key newer than t0 and
        // the fresh code is typed.
        val (t1, code1) = captcha(t0)
        login.type(R.id.etCaptcha, code1)
        login.click(R.id.btnLogin)
        // A wrong password is also followed by a fresh captcha, and tapping the image fetches yet
        // another.
        toast("账号或密码错误")
        assertTrue(login.findViewById<View>(R.id.btnLogin).isEnabled)
        val (t2, _) = captcha(t1)
        login.click(R.id.ivCaptcha)
        captcha(t2)
        // Neither failure saves a token or leaves the screen.
        assertNull(prefs.getString("token", null))
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test fun registerWithTheEmailedCode() {
        val login = loginScreen()
        login.click(R.id.tvRegister)
        val reg = open(RegisterActivity::class.java, next(login))
        reg.type(R.id.etEmail, "newbie@example.com")
        reg.click(R.id.btnSendCode)
        assertEquals("获取中...", reg.text(R.id.btnSendCode))
        toast("验证码已发送")
        // During the countdown the button shows the seconds left and stays disabled; idling the
        // main looper for 61 seconds lets the countdown end, which restores the label and enables
        // the button.
        assertTrue(reg.text(R.id.btnSendCode).matches(Regex("\\d+s")))
        assertFalse(reg.findViewById<View>(R.id.btnSendCode).isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("获取", reg.text(R.id.btnSendCode))
        assertTrue(reg.findViewById<View>(R.id.btnSendCode).isEnabled)

        // The emailed code is read straight from backend.emailCodes, keyed by email.
        reg.type(R.id.etCode, synchronized(backend) { backend.emailCodes["newbie@example.com"]!! })
        reg.type(R.id.etPassword, "abc123")
        reg.type(R.id.etConfirmPassword, "abc123")
        reg.click(R.id.btnRegister)
        toast("注册成功")
        val user = backend.user("newbie@example.com")!!
        assertEquals("abc123", user.password)
        assertEquals(user.id, synchronized(backend) { backend.tokens[prefs.getString("token", null)] })
        assertEquals(MainActivity::class.java.name, next(reg).component!!.className)
        assertTrue(reg.isFinishing)
    }

    @Test fun registerFormChecksAndRefusals() {
        val reg = open(RegisterActivity::class.java)
        reg.click(R.id.btnSendCode)
        assertEquals("请先输入邮箱地址", reg.error(R.id.tilEmail))
        reg.type(R.id.etEmail, "not-an-email")
        reg.click(R.id.btnSendCode)
        assertEquals("请输入有效的邮箱地址", reg.error(R.id.tilEmail))
        reg.type(R.id.etEmail, "demo@example.com")
        reg.click(R.id.btnSendCode)
        toast("该邮箱已注册")
        assertEquals("获取", reg.text(R.id.btnSendCode))
        assertTrue(reg.findViewById<View>(R.id.btnSendCode).isEnabled)

        reg.type(R.id.etEmail, "other@example.com")
        // Each row sets code, password and confirmation, and expects the error for the first rule
        // it breaks: the code must be six digits, the password at least six characters, and the
        // confirmation filled in and equal to the password.
        for ((fields, til, msg) in listOf(
            Triple(listOf("12345", "", ""), R.id.tilCode, "验证码为6位数字"),
            Triple(listOf("123456", "12345", ""), R.id.tilPassword, "密码长度不能少于6位"),
            Triple(listOf("123456", "123456", ""), R.id.tilConfirmPassword, "请确认密码"),
            Triple(listOf("123456", "123456", "654321"), R.id.tilConfirmPassword, "两次密码输入不一致"))) {
            listOf(R.id.etCode, R.id.etPassword, R.id.etConfirmPassword).zip(fields).forEach { (id, s) -> reg.type(id, s) }
            reg.click(R.id.btnRegister)
            assertEquals(msg, reg.error(til))
        }
        // With every field valid the request is sent, the backend refuses the code, the button
        // label is restored, and no user or token is created.
        reg.type(R.id.etConfirmPassword, "123456")
        reg.click(R.id.btnRegister)
        toast("验证码错误")
        assertEquals("注 册", reg.text(R.id.btnRegister))
        assertNull(backend.user("other@example.com"))
        assertNull(prefs.getString("token", null))
    }

    @Test fun resetAForgottenPassword() {
        val login = loginScreen()
        login.click(R.id.tvForgotPassword)
        val forgot = open(ForgotPasswordActivity::class.java, next(login))
        forgot.type(R.id.etEmail, "demo@example.com")
        forgot.click(R.id.btnSendCode)
        toast("验证码已发送")
        // This screen's countdown label has its own wording, but it also starts with the seconds
        // left.
        assertTrue(forgot.text(R.id.btnSendCode).matches(Regex("\\d+s后重新发送")))
        forgot.type(R.id.etCode, synchronized(backend) { backend.emailCodes["demo@example.com"]!! })
        forgot.type(R.id.etPassword, "fresh123")
        forgot.type(R.id.etConfirmPassword, "fresh123")
        forgot.click(R.id.btnReset)
        toast("密码重置成功，请重新登录")
        assertEquals("fresh123", backend.user("demo@example.com")!!.password)
        assertTrue(forgot.isFinishing)
    }

    @Test fun forgotPasswordRefusesUnknownEmailAndWrongCode() {
        val forgot = open(ForgotPasswordActivity::class.java)
        forgot.type(R.id.etEmail, "nobody@example.com")
        forgot.click(R.id.btnSendCode)
        toast("该邮箱未注册")
        // A refused send leaves the button at its idle label without starting a countdown.
        assertEquals("发送验证码", forgot.text(R.id.btnSendCode))
        forgot.type(R.id.etEmail, "demo@example.com")
        // No code was sent for this attempt, so the typed code is refused once the new-password
        // fields pass their checks.
        forgot.type(R.id.etCode, "123456")
        forgot.click(R.id.btnReset)
        assertEquals("请输入新密码", forgot.error(R.id.tilPassword))
        forgot.type(R.id.etPassword, "fresh123")
        forgot.click(R.id.btnReset)
        assertEquals("请确认新密码", forgot.error(R.id.tilConfirmPassword))
        forgot.type(R.id.etConfirmPassword, "fresh123")
        forgot.click(R.id.btnReset)
        toast("验证码错误")
        assertEquals("重置密码", forgot.text(R.id.btnReset))
        // The password still has its earlier value, so the refused reset changed nothing.
        assertEquals("123456", backend.user("demo@example.com")!!.password)
    }

    @Test fun qqAndWechatButtonsSayTheyAreNotAvailable() {
        val login = loginScreen()
        login.click(R.id.btnQQLogin)
        // The second QQ tap shows that the first failure left the button working the same way.
        assertEquals("QQ登录失败：QQ登录不可用", ShadowToast.getTextOfLatestToast())
        login.click(R.id.btnWechatLogin)
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast())
        login.click(R.id.btnQQLogin)
        assertEquals("QQ登录失败：QQ登录不可用", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).peekNextStartedActivity())
    }

    @Test fun wechatGrantedCodeSignsIn() {
        val entry = open(WXEntryActivity::class.java)
        // onResp is called directly with a successful auth response carrying a code, in the form
        // the SDK delivers it.
        entry.onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "wxcode1" })
        toast("登录成功")
        // The backend creates a user named from the code with a wx_ prefix.
        val user = backend.user("wx_wxcode1")!!
        assertEquals("微信用户", prefs.getString("nickname", null))
        assertEquals(user.id, synchronized(backend) { backend.tokens[prefs.getString("token", null)] })
        val intent = next(entry)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing main screen instead of
        // stacking a new one on top.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(entry.isFinishing)
    }

    /**
     * Delivers a PayResp to a fresh WXPayEntryActivity and returns the dialog it shows for that
     * result.
     */
    private fun payEntry(errCode: Int, errStr: String? = null): Pair<WXPayEntryActivity, AlertDialog> {
        val entry = open(WXPayEntryActivity::class.java)
        entry.onResp(PayResp().apply { this.errCode = errCode; this.errStr = errStr })
        return entry to ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Title and message of the dialog, read from the appcompat alertTitle view and the platform
     * message view.
     */
    private fun AlertDialog.texts() = listOf(findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString(),
        findViewById<TextView>(android.R.id.message)!!.text.toString())

    /**
     * pending_trade_no in payment_prefs holds the trade being paid; each result path below checks
     * whether it is cleared.
     */
    private fun pending() = app.getSharedPreferences("payment_prefs", Context.MODE_PRIVATE)

    @Test fun wechatPayPaidRefreshesTheUser() {
        val user = TestSupport.signIn()
        pending().edit().putString("pending_trade_no", "T1").commit()
        // The backend user is changed before the result arrives, so the user refresh after payment
        // must pick up level 3 and the new end time.
        synchronized(backend) { user.level = 3; user.endTime = "2099-01-01 00:00:00" }
        val (entry, dialog) = payEntry(BaseResp.ErrCode.ERR_OK)
        assertEquals(listOf("支付成功", "恭喜您，会员充值成功！"), dialog.texts())
        assertNull(pending().getString("pending_trade_no", null))
        TestSupport.waitUntil("user refresh") { prefs.getInt("level", 0) == 3 }
        assertEquals(109, prefs.getInt("dept_id", 0))
        assertEquals("2099-01-01 00:00:00", prefs.getString("end_time", null))
        // Clicking the positive button closes the dialog, and idling runs the queued work that
        // finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(entry.isFinishing)
    }

    @Test fun wechatPayCancelRollsTheHeldCouponBack() {
        val user = TestSupport.signIn()
        // Trade T9 is unpaid and holds coupon 9001 through its orderNo; a cancelled payment must
        // mark the order cancelled and release the coupon.
        val coupon = UserCoupon("9001", "1", user.id, "2024-01-01 00:00:00", "2099-01-01 00:00:00").apply { orderNo = "T9" }
        val order = Order("T9", user.id, "101", "wechat", 600, 100, "9001", "2024-01-01 00:00:00")
        synchronized(backend) { backend.userCoupons += coupon; backend.orders += order }
        pending().edit().putString("pending_trade_no", "T9").commit()
        val (entry, dialog) = payEntry(BaseResp.ErrCode.ERR_USER_CANCEL)
        assertEquals(listOf("支付取消", "您已取消本次支付"), dialog.texts())
        assertNull(pending().getString("pending_trade_no", null))
        TestSupport.waitUntil("rollback") { synchronized(backend) { order.status == "cancelled" && coupon.orderNo == null } }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(entry.isFinishing)
    }

    @Test fun wechatCallbacksThatOnlyClose() {
        // A user cancel or an auth denial only shows a toast and finishes the activity.
        for ((err, msg) in listOf(BaseResp.ErrCode.ERR_USER_CANCEL to "已取消微信登录", BaseResp.ErrCode.ERR_AUTH_DENIED to "微信登录失败")) {
            val entry = open(WXEntryActivity::class.java)
            entry.onResp(SendAuth.Resp().apply { errCode = err })
            assertEquals(msg, ShadowToast.getTextOfLatestToast())
            assertTrue(entry.isFinishing)
        }
        val other = open(WXEntryActivity::class.java)
        // A response of another type makes the login entry finish without saving a token.
        other.onResp(PayResp())
        assertTrue(other.isFinishing)
        assertNull(prefs.getString("token", null))

        pending().edit().putString("pending_trade_no", "T5").commit()
        // An error result shows errStr in the message, and an empty errStr falls back to a fixed
        // text; neither path clears pending_trade_no.
        assertEquals("支付遇到问题，请稍后重试\n错误信息：签名错误", payEntry(BaseResp.ErrCode.ERR_COMM, "签名错误").second.texts()[1])
        assertEquals("支付遇到问题，请稍后重试\n错误信息：未知错误", payEntry(BaseResp.ErrCode.ERR_COMM, "").second.texts()[1])
        assertEquals("T5", pending().getString("pending_trade_no", null))
        val pay = open(WXPayEntryActivity::class.java)
        // The payment entry also just finishes on a response that is not a payment result.
        pay.onResp(SendAuth.Resp())
        assertTrue(pay.isFinishing)
    }

    @Test fun expiredSessionClearsPrefsAndOpensLogin() {
        TestSupport.signIn(level = 1)
        // Emptying backend.tokens makes the saved token invalid, so the first authorised request
        // made by MainActivity is refused.
        synchronized(backend) { backend.tokens.clear() }
        val main = open(MainActivity::class.java)
        TestSupport.waitUntil("login screen") { shadowOf(main).peekNextStartedActivity() != null }
        val intent = next(main)
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // The flags are exactly NEW_TASK plus CLEAR_TASK, so the login screen replaces the whole
        // back stack, and every saved pref is wiped.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertEquals("登录超时，请重新登录", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.all.isEmpty())
    }
}
