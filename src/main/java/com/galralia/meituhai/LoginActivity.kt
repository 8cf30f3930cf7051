/*
 * Runs the sign-in screen: password login checked against a server captcha image, plus QQ and
 * WeChat third-party login. onCreate inflates the layout, creates the Tencent instance and wires
 * the click handlers, which also loads the first captcha. Each captcha load stamps captchaTime,
 * and the password login sends that stamp with the typed code. A successful password or QQ login
 * writes the returned profile into the "user_prefs" shared preferences, opens MainActivity and
 * finishes this screen, while a failed one reloads the captcha. The QQ flow runs through a
 * QQLoginListener kept in qqListener from tencent.login until onActivityResult hands the result
 * back to the SDK.
 */
package com.galralia.meituhai

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import coil.Coil
import coil.request.ImageRequest
import com.galralia.meituhai.databinding.ActivityLoginBinding
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.LoginRequest
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.network.SocialLoginRequest
import com.tencent.connect.UserInfo
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

class LoginActivity : BaseActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Time of the most recent captcha request, in milliseconds. It stays 0 until loadCaptcha runs,
     * which setupListeners calls at once.
     */
    private var captchaTime: Long = 0

    // QQ
    private var tencent: Tencent? = null
    /**
     * Set only once a QQ access token and openid have been received.
     */
    private var qqUserInfo: UserInfo? = null
    private var qqListener: QQLoginListener? = null // 成员变量保存listener

    /**
     * binding must be assigned before setupListeners, because loadCaptcha and every handler read
     * views through it. initSocialSDK runs first so tencent is already set when the QQ button is
     * tapped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        initSocialSDK()
        setupListeners()
    }

    private fun initSocialSDK() {
        // Tencent SDK 初始化
        tencent = Tencent.createInstance(QQ_APP_ID, this)
    }

    private fun setupListeners() {
        // Loads the first captcha straight away, so captchaTime is non-zero before the first login
        // tap.
        loadCaptcha()

        binding.ivCaptcha.setOnClickListener { loadCaptcha() }

        binding.btnLogin.setOnClickListener {
            // A null or blank field becomes an empty string, which validateInput then rejects.
            val email = binding.etEmail.text?.toString()?.trim() ?: ""
            val password = binding.etPassword.text?.toString()?.trim() ?: ""
            val captcha = binding.etCaptcha.text?.toString()?.trim() ?: ""

            if (validateInput(email, password, captcha)) {
                performLogin(email, password, captcha)
            }
        }

        binding.tvForgotPassword.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        binding.tvRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        // 第三方登录按钮
        binding.btnQQLogin.setOnClickListener {
            doQQLogin()
        }

        binding.btnWechatLogin.setOnClickListener {
            doWechatLogin()
        }
    }

    private fun doWechatLogin() {
        // Creates and registers a WeChat API handle on every tap. If WeChat is not installed, it
        // shows a toast and sends no request.
        val wxapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true)
        wxapi.registerApp(WX_APP_ID)
        if (!wxapi.isWXAppInstalled) {
            Toast.makeText(this, "未安装微信", Toast.LENGTH_SHORT).show()
            return
        }
        // Asks for the user-info scope. The state is a fixed tag sent with the request.
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "wechat_login"
        }
        wxapi.sendReq(req)
    }

    private fun doQQLogin() {
        if (tencent == null) {
            Toast.makeText(this, "QQ SDK 初始化失败", Toast.LENGTH_SHORT).show()
            return
        }
        // Tells the Tencent SDK that permission has been granted, passing the device model.
        Tencent.setIsPermissionGranted(true, Build.MODEL)
        // Login starts only when the session is not valid and no listener exists yet. The listener
        // is kept in a field because onActivityResult passes the same instance to the SDK, and it
        // clears the field when the login ends, so a cancelled or failed login can be started again.
        if (!tencent!!.isSessionValid && qqListener == null) {
            qqListener = QQLoginListener()
            tencent!!.login(this, "all", qqListener)
        }
    }

    // 需要在 Activity 中处理返回结果（11101 为 QQ 登录请求码）
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this request code is forwarded to the Tencent SDK, which then calls back into
        // qqListener.
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener)
        }
    }

    /**
     * Only provider is required. The QQ path passes accessToken and openid and leaves code and uid
     * null. On success it also stores sex and avatar, which performLogin does not. Missing numeric
     * fields are saved as 0, and a failure reloads the captcha.
     */
    private fun performSocialLogin(provider: String, code: String? = null, accessToken: String? = null, openid: String? = null, uid: String? = null) {
        val loginRequest = SocialLoginRequest(
            provider = provider,
            code = code,
            accessToken = accessToken,
            openid = openid,
            uid = uid
        )

        HttpUtil.enqueue(
            RetrofitClient.apiService.socialLogin(loginRequest),
            context = this,
            onSuccess = { response ->
                val data = response.data
                val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
                prefs.edit()
                    .putBoolean("is_logged_in", true)
                    .putString("token", data?.token)
                    .putString("username", data?.username)
                    .putString("nickname", data?.nickname)
                    .putInt("dept_id", data?.deptId ?: 0)
                    .putInt("level", data?.level ?: 0)
                    .putString("end_time", data?.endTime)
                    .putString("sex", data?.sex)
                    .putString("avatar", data?.avatar)
                    .apply()

                Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            },
            onError = { msg ->
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                loadCaptcha()
            }
        )
    }

    /**
     * An inner class, so it can reach qqListener, tencent and the activity context. Every callback
     * except onWarning clears qqListener first, so the next tap can start a new login.
     */
    inner class QQLoginListener : IUiListener {
        override fun onComplete(response: Any?) {
            qqListener = null
            if (response == null) { Toast.makeText(this@LoginActivity, "QQ登录失败", Toast.LENGTH_SHORT).show(); return }
            try {
                // optString falls back to "", so a missing key leads to the "no credentials"
                // branch. Text that is not JSON throws and ends in the parse-failure toast.
                val obj = JSONObject(response.toString())
                val accessToken = obj.optString("access_token", "")
                val openid = obj.optString("openid", "")
                val expiresIn = obj.optString("expires_in", "")
                if (accessToken.isNotEmpty() && openid.isNotEmpty()) {
                    // Stores the token and openid on the Tencent instance, so that qqToken passed
                    // to UserInfo carries them.
                    tencent?.setAccessToken(accessToken, expiresIn)
                    tencent?.openId = openid
                    qqUserInfo = UserInfo(this@LoginActivity, tencent?.qqToken)
                    qqUserInfo?.getUserInfo(object : IUiListener {
                        override fun onError(e: UiError?) {}
                        override fun onComplete(userInfo: Any?) {}
                        override fun onCancel() {}
                        override fun onWarning(code: Int) {}
                    })
                    // The server login relies only on the QQ access token and openid. It does not
                    // wait for the user-info request above.
                    performSocialLogin("qq", accessToken = accessToken, openid = openid)
                } else {
                    Toast.makeText(this@LoginActivity, "QQ登录失败：未获取到凭证", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@LoginActivity, "QQ登录解析失败", Toast.LENGTH_SHORT).show()
            }
        }
        override fun onError(e: UiError?) {
            qqListener = null
            Toast.makeText(this@LoginActivity, "QQ登录失败：${e?.errorMessage ?: "未知错误"}", Toast.LENGTH_SHORT).show()
        }
        override fun onCancel() {
            qqListener = null
            Toast.makeText(this@LoginActivity, "已取消QQ登录", Toast.LENGTH_SHORT).show()
        }
        override fun onWarning(code: Int) {}
    }

    /**
     * Checks email, then password, then captcha, and stops at the first empty one. Example: email
     * "a" with an empty password clears the email error, sets the password error and leaves any
     * captcha error as it was.
     */
    private fun validateInput(email: String, password: String, captcha: String): Boolean {
        if (email.isEmpty()) { binding.tilEmail.error = "请输入账号"; return false }
        binding.tilEmail.error = null
        if (password.isEmpty()) { binding.tilPassword.error = "请输入密码"; return false }
        binding.tilPassword.error = null
        if (captcha.isEmpty()) { binding.tilCaptcha.error = "请输入验证码"; return false }
        binding.tilCaptcha.error = null
        return true
    }

    private fun performLogin(email: String, password: String, captcha: String) {
        // The button stays disabled while the request is in flight, so repeated taps cannot send
        // duplicate logins. Both callbacks enable it again.
        binding.btnLogin.isEnabled = false
        binding.btnLogin.text = "登录中..."

        // captchaTime ties the typed code to the image that was shown. Reloading the captcha
        // before submitting changes this value.
        val loginRequest = LoginRequest(email, password, captcha, captchaTime)
        // On success the profile is saved without sex or avatar. On error the button is restored
        // and a new captcha is loaded, which also gives a new captchaTime.
        HttpUtil.enqueue(
            RetrofitClient.apiService.login(loginRequest),
            context = this,
            onSuccess = { response ->
                binding.btnLogin.isEnabled = true
                binding.btnLogin.text = "登 录"
                val data = response.data
                val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
                prefs.edit()
                    .putBoolean("is_logged_in", true)
                    .putString("token", data?.token)
                    .putString("username", data?.username)
                    .putString("nickname", data?.nickname)
                    .putInt("dept_id", data?.deptId ?: 0)
                    .putInt("level", data?.level ?: 0)
                    .putString("end_time", data?.endTime)
                    .apply()
                Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            },
            onError = {
                binding.btnLogin.isEnabled = true
                binding.btnLogin.text = "登 录"
                loadCaptcha()
            }
        )
    }

    /**
     * The timestamp in the query makes each captcha URL different, so Coil requests a new image
     * instead of reusing one cached for an earlier URL.
     */
    private fun loadCaptcha() {
        captchaTime = System.currentTimeMillis()
        val captchaUrl = "${RetrofitClient.baseUrl}api/auth/captcha?time=$captchaTime"
        // Uses Coil's shared image loader. The request loads straight into ivCaptcha with a
        // crossfade.
        val imageLoader = Coil.imageLoader(binding.ivCaptcha.context)
        val request = ImageRequest.Builder(binding.ivCaptcha.context)
            .data(captchaUrl)
            .target(binding.ivCaptcha)
            .crossfade(true)
            .build()
        imageLoader.enqueue(request)
    }

    /**
     * App ids read by initSocialSDK for QQ and by doWechatLogin for WeChat.
     */
    companion object {
        private const val QQ_APP_ID = "YOUR_QQ_APP_ID" // QQ AppId
        private const val WX_APP_ID = "YOUR_WECHAT_APP_ID" // 微信 AppId
    }
}
