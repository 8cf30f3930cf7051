// Stand-in for the QQ SDK's UserInfo: QQ is not available in this build, getUserInfo answers so.
package com.tencent.connect

import android.content.Context
import com.tencent.connect.auth.QQToken
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

class UserInfo(context: Context, token: QQToken?) {

    fun getUserInfo(listener: IUiListener?) {
        listener?.onError(UiError("QQ用户信息不可用"))
    }
}
