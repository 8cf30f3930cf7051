/*
 * Collects the old password, the new password and its confirmation, checks them on the device, and
 * sends a change request through HttpUtil.enqueue only when every check passes.
 * validateAndChangePassword stops at the first rule that fails, shows that rule's message on the
 * matching field and moves focus there. changePassword locks the button while the request is
 * pending, and both callbacks restore it before doing anything else. A response code of 200 closes
 * the screen; any other code shows the server's msg in a toast.
 */
package com.galralia.meituhai

import android.os.Bundle
import android.widget.Toast
import com.galralia.meituhai.databinding.ActivityChangePasswordBinding
import com.galralia.meituhai.network.ChangePasswordRequest
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient

class ChangePasswordActivity : BaseActivity() {

    private lateinit var binding: ActivityChangePasswordBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityChangePasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        binding.btnBack.setOnClickListener { finish() }
        binding.btnChangePassword.setOnClickListener { validateAndChangePassword() }
    }

    private fun validateAndChangePassword() {
        // Inputs are trimmed before every check, so outer spaces never count. For example, "
        // abc123 " becomes "abc123", which has 6 characters and passes the minimum length.
        val oldPassword = binding.etOldPassword.text.toString().trim()
        val newPassword = binding.etNewPassword.text.toString().trim()
        val confirmPassword = binding.etConfirmPassword.text.toString().trim()

        // Errors from an earlier attempt are cleared first, so at most one field shows an error
        // after each tap.
        binding.tilOldPassword.error = null
        binding.tilNewPassword.error = null
        binding.tilConfirmPassword.error = null

        if (oldPassword.isEmpty()) {
            binding.tilOldPassword.error = "请输入旧密码"
            binding.etOldPassword.requestFocus()
            return
        }

        if (newPassword.isEmpty()) {
            binding.tilNewPassword.error = "请输入新密码"
            binding.etNewPassword.requestFocus()
            return
        }

        // The bounds are inclusive: 6 to 20 characters pass, while 5 or 21 characters fail.
        if (newPassword.length < 6) {
            binding.tilNewPassword.error = "密码长度不能少于6位"
            binding.etNewPassword.requestFocus()
            return
        }

        if (newPassword.length > 20) {
            binding.tilNewPassword.error = "密码长度不能超过20位"
            binding.etNewPassword.requestFocus()
            return
        }

        if (confirmPassword.isEmpty()) {
            binding.tilConfirmPassword.error = "请再次输入新密码"
            binding.etConfirmPassword.requestFocus()
            return
        }

        if (newPassword != confirmPassword) {
            binding.tilConfirmPassword.error = "两次输入的密码不一致"
            binding.etConfirmPassword.requestFocus()
            return
        }

        // This check runs last, so a missing or mismatched confirmation is reported before the
        // reuse of the old password.
        if (oldPassword == newPassword) {
            binding.tilNewPassword.error = "新密码不能与旧密码相同"
            binding.etNewPassword.requestFocus()
            return
        }

        changePassword(oldPassword, newPassword)
    }

    private fun changePassword(oldPassword: String, newPassword: String) {
        // Disabling the button keeps a second tap from sending a duplicate request while this one
        // is pending.
        binding.btnChangePassword.isEnabled = false
        binding.btnChangePassword.text = "修改中..."

        val request = ChangePasswordRequest(oldPassword, newPassword)
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.changePassword(request),
            context = this,
            onSuccess = { response ->
                binding.btnChangePassword.isEnabled = true
                binding.btnChangePassword.text = "确认修改"

                if (response.code == 200) {
                    Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show()
                    // The screen closes only on code 200 and stays open for any other code, so the
                    // user can retry.
                    finish()
                } else {
                    Toast.makeText(this, response.msg, Toast.LENGTH_SHORT).show()
                }
            },
            onError = {
                binding.btnChangePassword.isEnabled = true
                binding.btnChangePassword.text = "确认修改"
            }
        )
    }
}
