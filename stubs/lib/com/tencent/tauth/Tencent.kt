// Stand-in for the QQ SDK's Tencent class: QQ sign-in is not available in this build, login answers so.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.tencent.connect.auth.QQToken

class Tencent private constructor() {

    var openId: String? = null
    private var accessToken: String? = null

    val isSessionValid: Boolean
        get() = accessToken != null

    val qqToken: QQToken
        get() = QQToken()

    fun login(activity: Activity, scope: String, listener: IUiListener?) {
        listener?.onError(UiError("QQ登录不可用"))
    }

    fun setAccessToken(token: String?, expiresIn: String?) {
        accessToken = token
    }

    companion object {
        private const val KEY_RESPONSE = "key_response"

        @JvmStatic
        fun createInstance(appId: String, context: Context): Tencent = Tencent()

        @JvmStatic
        fun setIsPermissionGranted(granted: Boolean, model: String?) {}

        /** A result with RESULT_OK hands its "key_response" extra to onComplete; any other is a cancel. */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?) {
            if (resultCode == Activity.RESULT_OK) {
                listener?.onComplete(data?.getStringExtra(KEY_RESPONSE))
            } else {
                listener?.onCancel()
            }
        }
    }
}
