/*
 * Lets a user register by email. The send-code button checks the address, asks the server for a
 * verification code, then locks itself through a 60-second countdown. The register button checks
 * all four fields and submits the registration. Both network calls go through HttpUtil.enqueue
 * with a success and a failure callback, and each call disables its button first and re-enables it
 * on failure. After a successful registration, the returned user data goes into the "user_prefs"
 * preferences with is_logged_in set, and MainActivity replaces this screen.
 */
package com.galralia.meituhai

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Patterns
import android.widget.Toast
import com.galralia.meituhai.databinding.ActivityRegisterBinding
import com.galralia.meituhai.network.EmailCodeRequest
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RegisterRequest
import com.galralia.meituhai.network.RetrofitClient

class RegisterActivity : BaseActivity() {

    private lateinit var binding: ActivityRegisterBinding
    /**
     * Null until a code is first sent successfully; each new countdown replaces it, and onDestroy
     * cancels it.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()
        setupListeners()
    }

    private fun setupListeners() {
        // 发送验证码
        binding.btnSendCode.setOnClickListener {
            // A null text becomes an empty string, so the checks below always see a trimmed,
            // non-null string.
            val email = binding.etEmail.text?.toString()?.trim() ?: ""
            if (email.isEmpty()) {
                binding.tilEmail.error = "请先输入邮箱地址"
                return@setOnClickListener
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                binding.tilEmail.error = "请输入有效的邮箱地址"
                return@setOnClickListener
            }
            // Clears any earlier email error once both checks pass.
            binding.tilEmail.error = null
            // sendVerificationCode reads the email field again instead of taking this value.
            sendVerificationCode()
        }

        // 注册按钮
        binding.btnRegister.setOnClickListener {
            val email = binding.etEmail.text?.toString()?.trim() ?: ""
            val code = binding.etCode.text?.toString()?.trim() ?: ""
            val password = binding.etPassword.text?.toString()?.trim() ?: ""
            val confirmPassword = binding.etConfirmPassword.text?.toString()?.trim() ?: ""

            if (validateInput(email, code, password, confirmPassword)) {
                performRegister(email, code, password)
            }
        }

        // 跳转登录页
        binding.tvLogin.setOnClickListener {
            // finish removes this screen, so pressing Back on the login screen does not return
            // here.
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
    }

    /**
     * 发送邮箱验证码
     */
    private fun sendVerificationCode() {
        val email = binding.etEmail.text?.toString()?.trim() ?: ""
        
        // 禁用按钮，显示加载状态
        binding.btnSendCode.isEnabled = false
        // The button stays disabled until the failure callback or the countdown's onFinish
        // restores it.
        binding.btnSendCode.text = "获取中..."

        val request = EmailCodeRequest(email)
        HttpUtil.enqueue(RetrofitClient.apiService.sendEmailCode(request), this, {
            Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show()
            // Only the success path starts the countdown; on failure the button is reset at once.
            startCountDown()
        }, {
            // 失败时恢复按钮
            binding.btnSendCode.isEnabled = true
            binding.btnSendCode.text = "获取"
        })
    }

    /**
     * 启动60秒倒计时
     */
    private fun startCountDown() {
        binding.btnSendCode.isEnabled = false
        // Counts down 60000 ms in 1000 ms ticks; integer division truncates, so 59999 ms remaining
        // shows as "59s".
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                binding.btnSendCode.text = "${seconds}s"
            }

            override fun onFinish() {
                binding.btnSendCode.isEnabled = true
                binding.btnSendCode.text = "获取"
            }
        }.start()
    }

    /**
     * 输入验证
     */
    private fun validateInput(email: String, code: String, password: String, confirmPassword: String): Boolean {
        // Checks run in screen order and stop at the first failure, so one call sets at most one
        // new error; each field's error is cleared once that field passes.
        if (email.isEmpty()) {
            binding.tilEmail.error = "请输入邮箱地址"
            return false
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            binding.tilEmail.error = "请输入有效的邮箱地址"
            return false
        }
        binding.tilEmail.error = null

        if (code.isEmpty()) {
            binding.tilCode.error = "请输入验证码"
            return false
        }
        // Only the length is tested here, so any six characters pass this check.
        if (code.length != 6) {
            binding.tilCode.error = "验证码为6位数字"
            return false
        }
        binding.tilCode.error = null

        if (password.isEmpty()) {
            binding.tilPassword.error = "请输入密码"
            return false
        }
        // Length is counted after trimming, so leading or trailing spaces do not count toward the
        // six.
        if (password.length < 6) {
            binding.tilPassword.error = "密码长度不能少于6位"
            return false
        }
        binding.tilPassword.error = null

        if (confirmPassword.isEmpty()) {
            binding.tilConfirmPassword.error = "请确认密码"
            return false
        }
        // Exact, case-sensitive comparison of the two trimmed strings.
        if (confirmPassword != password) {
            binding.tilConfirmPassword.error = "两次密码输入不一致"
            return false
        }
        binding.tilConfirmPassword.error = null

        return true
    }

    /**
     * 执行注册请求
     */
    private fun performRegister(email: String, code: String, password: String) {
        
        // 显示加载状态
        binding.btnRegister.isEnabled = false
        binding.btnRegister.text = "注册中..."

        // Arguments are passed as email, password, code, which differs from this method's
        // parameter order.
        val request = RegisterRequest(email, password, code)

        HttpUtil.enqueue(RetrofitClient.apiService.register(request), this, { result ->
            // 恢复按钮
            binding.btnRegister.isEnabled = true
            binding.btnRegister.text = "注 册"

            // 保存登录信息
            val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
            // A missing deptId or level is stored as 0 and missing string fields as null; apply
            // writes in the background without blocking.
            prefs.edit()
                .putBoolean("is_logged_in", true)
                .putString("token", result.data?.token)
                .putString("username", result.data?.username)
                .putString("nickname", result.data?.nickname)
                .putInt("dept_id", result.data?.deptId ?: 0)
                .putInt("level", result.data?.level ?: 0)
                .putString("end_time", result.data?.endTime)
                .apply()

            Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show()

            // 跳转到主页
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            // finish drops the register screen, so pressing Back on MainActivity does not return
            // to it.
            finish()
        }, {
            // 失败时恢复按钮
            binding.btnRegister.isEnabled = true
            binding.btnRegister.text = "注 册"
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks from updating the button after the activity is destroyed.
        countDownTimer?.cancel()
    }
}
