/*
 * Receives callbacks from the WeChat SDK and turns a successful authorization into a login on the
 * app's own server. onCreate and onNewIntent hand the intent to the SDK, which calls onReq or
 * onResp. Only auth responses with ERR_OK continue to performWechatLogin; every other outcome
 * closes the screen. A successful login stores the session in SharedPreferences and restarts
 * MainActivity.
 */
package com.galralia.meituhai.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import com.galralia.meituhai.MainActivity
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.network.SocialLoginRequest
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    companion object {
        private const val TAG = "WXEntryActivity"
    }

    /**
     * Set in onCreate; onNewIntent relies on that having run first.
     */
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so getIntent returns the newest callback.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        // 微信发起请求时的回调（如分享），目前不需要处理
        Log.d(TAG, "onReq: ${req.type}")
    }

    override fun onResp(resp: BaseResp) {
        Log.d(TAG, "onResp: errCode=${resp.errCode}")
        // Responses that are not auth results only close the activity.
        if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            // The type check above ensures this response is an auth result.
            val authResp = resp as SendAuth.Resp
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    val code = authResp.code
                    Log.d(TAG, "微信授权成功")
                    // The activity stays open here; it is finished in either network callback.
                    performWechatLogin(code)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    Log.d(TAG, "用户取消微信授权")
                    runOnUiThread {
                        Toast.makeText(this, "已取消微信登录", Toast.LENGTH_SHORT).show()
                    }
                    finish()
                }
                else -> {
                    Log.e(TAG, "微信授权失败: ${resp.errStr}")
                    runOnUiThread {
                        Toast.makeText(this, "微信登录失败", Toast.LENGTH_SHORT).show()
                    }
                    finish()
                }
            }
        } else {
            finish()
        }
    }

    private fun performWechatLogin(code: String) {
        val request = SocialLoginRequest(
            provider = "wx",
            code = code
        )
        HttpUtil.enqueue(
            RetrofitClient.apiService.socialLogin(request),
            this,
            onSuccess = { body ->
                runOnUiThread {
                    // When the response has no data, the string fields are saved as null and
                    // dept_id and level are saved as 0.
                    getSharedPreferences("user_prefs", MODE_PRIVATE).edit()
                        .putBoolean("is_logged_in", true)
                        .putString("token", body.data?.token)
                        .putString("username", body.data?.username)
                        .putString("nickname", body.data?.nickname)
                        .putInt("dept_id", body.data?.deptId ?: 0)
                        .putInt("level", body.data?.level ?: 0)
                        .putString("end_time", body.data?.endTime)
                        .apply()
                    Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                    val intent = Intent(this, MainActivity::class.java).apply {
                        // CLEAR_TOP removes screens above an existing MainActivity so that it
                        // becomes the top of the task.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    startActivity(intent)
                    // Closes this activity and the activities below it in the same task with the
                    // same affinity, so Back does not return to the login flow.
                    finishAffinity()
                }
            },
            onError = { errorMsg ->
                runOnUiThread {
                    // On failure, the server's or network's message is shown and only this
                    // activity closes.
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        )
    }
}
