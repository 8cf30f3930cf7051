/*
 * Handles the result that the WeChat SDK sends back after a payment and shows the user a dialog
 * about it. onCreate and onNewIntent pass each incoming intent to the SDK, which calls back onReq
 * or onResp on this activity. For a pay response, onResp branches on the error code. Success
 * clears the stored pending trade number and re-caches the user profile. Cancel hands that trade
 * number to the coupon rollback call. The "payment_prefs" entry "pending_trade_no" is the state
 * shared between these paths.
 */
package com.galralia.meituhai.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AlertDialog

import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.network.RollbackCouponRequest
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Set in onCreate; onNewIntent relies on onCreate having run first, since reading an unset
     * lateinit throws.
     */
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent() calls return this new delivery
        // rather than the one the activity was created with.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        Log.d(TAG, "onReq: ${req.type}")
    }

    override fun onResp(resp: BaseResp) {
        Log.d(TAG, "onResp: errCode=${resp.errCode}, errStr=${resp.errStr}")
        // Responses other than a WeChat payment close the activity at once, without any dialog.
        if (resp.type != ConstantsAPI.COMMAND_PAY_BY_WX) {
            finish()
            return
        }

        val title: String
        val message: String
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // Removing the trade number here means a later cancel callback finds nothing to
                // roll back.
                getSharedPreferences("payment_prefs", MODE_PRIVATE)
                    .edit()
                    .remove("pending_trade_no")
                    .apply()
                refreshUserInfo()
                title = "支付成功"
                message = "恭喜您，会员充值成功！"
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                rollbackCoupon()
                title = "支付取消"
                message = "您已取消本次支付"
            }
            else -> {
                // takeIf turns an empty string into null, so both null and "" fall back to the
                // default error text.
                val errStr = resp.errStr?.takeIf { it.isNotEmpty() }
                title = "支付失败"
                message = "支付遇到问题，请稍后重试\n错误信息：" + (errStr ?: "未知错误")
            }
        }
        showDialogAndFinish(title, message)
    }

    private fun refreshUserInfo() {
        HttpUtil.enqueue(
            RetrofitClient.apiService.getUserInfo(),
            context = this,
            onSuccess = { response ->
                response.data?.let { user ->
                    getSharedPreferences("user_prefs", MODE_PRIVATE).edit()
                        .putString("token", user.token)
                        .putString("username", user.username)
                        .putString("nickname", user.nickname)
                        .putInt("dept_id", user.deptId)
                        .putInt("level", user.level)
                        .putString("end_time", user.endTime)
                        .apply()
                }
            }
        )
    }

    // Returns the coupon held by the pending order after the user cancels payment
    private fun rollbackCoupon() {
        val prefs = getSharedPreferences("payment_prefs", MODE_PRIVATE)
        // When no trade is pending, this returns without any network call.
        val tradeNo = prefs.getString("pending_trade_no", null) ?: return
        // The key is removed before the request is sent, and a failed rollback is only logged, so
        // the key is not restored.
        prefs.edit().remove("pending_trade_no").apply()

        HttpUtil.enqueue(
            RetrofitClient.apiService.rollbackCoupon(RollbackCouponRequest(tradeNo)),
            context = this,
            onSuccess = { Log.d(TAG, "优惠券已返还") },
            onError = { msg -> Log.e(TAG, "返还优惠券失败: $msg") }
        )
    }

    private fun showDialogAndFinish(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("确定") { _, _ ->
                finish()
            }
            .show()
    }

    companion object {
        private const val TAG = "WXPayEntryActivity"
    }

}
