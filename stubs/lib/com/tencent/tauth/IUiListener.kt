// Stand-in for the QQ SDK's IUiListener: the answer to a QQ request.
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(e: UiError?)
    fun onCancel()
    fun onWarning(code: Int)
}
