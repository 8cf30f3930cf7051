/*
 * Lets a user reset a forgotten password by email. The send-code button checks the email and
 * requests a "reset" code. After the first callback, it starts a 60-second countdown that keeps
 * the button disabled. The reset button runs validateInput and then posts the email, code and new
 * password; the screen closes after the first callback. The only state shared between methods is
 * countDownTimer: startCountDown sets it and onDestroy cancels it.
 */
package com.galralia.meituhai

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Patterns
import android.widget.Toast
import com.galralia.meituhai.databinding.ActivityForgotPasswordBinding
import com.galralia.meituhai.network.EmailCodeRequest
import com.galralia.meituhai.network.ForgotPasswordRequest
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient

class ForgotPasswordActivity : BaseActivity() {

    private lateinit var binding: ActivityForgotPasswordBinding
    /**
     * Stays null until a code request reaches its first callback; the send button stays disabled
     * until the timer's onFinish, so a new timer cannot be started while one is still running.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityForgotPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        setupListeners()
    }

    private fun setupListeners() {
        binding.btnSendCode.setOnClickListener {
            // A missing or blank field becomes an empty string, so the empty check below covers
            // null text as well.
            val email = binding.etEmail.text?.toString()?.trim() ?: ""
            if (email.isEmpty()) {
                binding.tilEmail.error = "请先输入邮箱地址"
                return@setOnClickListener
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                binding.tilEmail.error = "请输入有效的邮箱地址"
                return@setOnClickListener
            }
            binding.tilEmail.error = null
            sendVerificationCode()
        }

        binding.btnReset.setOnClickListener {
            val email = binding.etEmail.text?.toString()?.trim() ?: ""
            val code = binding.etCode.text?.toString()?.trim() ?: ""
            val password = binding.etPassword.text?.toString()?.trim() ?: ""
            val confirmPassword = binding.etConfirmPassword.text?.toString()?.trim() ?: ""

            if (validateInput(email, code, password, confirmPassword)) {
                performResetPassword(email, code, password)
            }
        }

        binding.tvBackLogin.setOnClickListener {
            finish()
        }
    }

    private fun sendVerificationCode() {
        // Reads the field again rather than taking a parameter; the click handler has just
        // validated this same trimmed value.
        val email = binding.etEmail.text?.toString()?.trim() ?: ""
        // Disabling before enqueueing stops repeated taps from sending several code requests while
        // one is pending.
        binding.btnSendCode.isEnabled = false
        binding.btnSendCode.text = "发送中..."

        // The "reset" tag is passed alongside the email in the code request.
        val request = EmailCodeRequest(email, "reset")
        HttpUtil.enqueue(
            RetrofitClient.apiService.sendEmailCode(request),
            this,
            {
                Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show()
                startCountDown()
            },
            {
                // The second callback only restores the button, so the user can request a code
                // again.
                binding.btnSendCode.isEnabled = true
                binding.btnSendCode.text = "发送验证码"
            }
        )
    }

    private fun startCountDown() {
        binding.btnSendCode.isEnabled = false
        // Runs for 60000 ms and ticks every 1000 ms; integer division truncates, so
        // millisUntilFinished 59990 gives 59 and the label "59s后重新发送".
        countDownTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val seconds = millisUntilFinished / 1000
                binding.btnSendCode.text = "${seconds}s后重新发送"
            }

            override fun onFinish() {
                binding.btnSendCode.isEnabled = true
                binding.btnSendCode.text = "发送验证码"
            }
        }.start()
    }

    /**
     * Checks the fields in screen order and returns at the first failure, setting an error only on
     * that field; each field that passes has its error cleared.
     */
    private fun validateInput(
        email: String, code: String, password: String, confirmPassword: String
    ): Boolean {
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
        // The length must be exactly 6 characters, so "12345" and "1234567" both fail here.
        if (code.length != 6) {
            binding.tilCode.error = "验证码为6位数字"
            return false
        }
        binding.tilCode.error = null

        if (password.isEmpty()) {
            binding.tilPassword.error = "请输入新密码"
            return false
        }
        // The length is counted after trimming, so "  abc12  " counts as 5 characters and fails.
        if (password.length < 6) {
            binding.tilPassword.error = "密码长度不能少于6位"
            return false
        }
        binding.tilPassword.error = null

        if (confirmPassword.isEmpty()) {
            binding.tilConfirmPassword.error = "请确认新密码"
            return false
        }
        // Both values are trimmed before they reach here, so "abc123 " matches "abc123".
        if (confirmPassword != password) {
            binding.tilConfirmPassword.error = "两次密码输入不一致"
            return false
        }
        binding.tilConfirmPassword.error = null

        return true
    }

    private fun performResetPassword(email: String, code: String, password: String) {
        // The button stays disabled until one of the two callbacks runs.
        binding.btnReset.isEnabled = false
        binding.btnReset.text = "重置中..."

        val request = ForgotPasswordRequest(email, code, password)
        HttpUtil.enqueue(
            RetrofitClient.apiService.resetPassword(request),
            this,
            {
                // The button is restored before finish(), and the toast is shown with this
                // activity as its context.
                binding.btnReset.isEnabled = true
                binding.btnReset.text = "重置密码"
                Toast.makeText(this, "密码重置成功，请重新登录", Toast.LENGTH_SHORT).show()
                finish()
            },
            {
                binding.btnReset.isEnabled = true
                binding.btnReset.text = "重置密码"
            }
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onTick and onFinish from writing to the binding's views after the
        // activity is destroyed.
        countDownTimer?.cancel()
    }
}
