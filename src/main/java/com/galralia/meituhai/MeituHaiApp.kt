/*
 * Sets up process-wide services when the application starts. It keeps itself in the companion
 * object for getContext, applies the theme, registers with the WeChat SDK and configures XUpdate.
 * That configuration adds common request parameters, uses GET, and uses OKHttpUpdateHttpService
 * for requests.
 */
package com.galralia.meituhai

import android.app.Application
import com.galralia.meituhai.update.OKHttpUpdateHttpService
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.xuexiang.xupdate.XUpdate
import com.xuexiang.xupdate.utils.UpdateUtils

class MeituHaiApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so getContext works for anything called later in this method.
        instance = this
        
        // 初始化主题设置
        ThemeHelper.applyTheme(this)

        // 初始化 WXAPIFactory
        val api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true)
        api.registerApp(WX_APP_ID)

        // 初始化 XUpdate
        initXUpdate()
    }

    private fun initXUpdate() {
        XUpdate.get()
            .debug(false) // 关闭调试模式，减少日志
            .isWifiOnly(false) // 是否只在 WiFi 下检查版本更新
            .isGet(true) // 默认设置使用 get 请求检查版本
            .isAutoMode(false) // 设置是否为自动模式 (false 显示确认提示)
            .param("versionCode", UpdateUtils.getVersionCode(this)) // 设置默认公共请求参数
            .param("appKey", packageName)
            .param("platform", "Android")
            .setOnUpdateFailureListener { error ->
                if (error.code != 2004) {
                    // Failures with error code 2004 are not printed; all others print their stack
                    // trace.
                    error.printStackTrace()
                }
            }
            .supportSilentInstall(false) // 不支持静默安装
            .setIUpdateHttpService(OKHttpUpdateHttpService()) // 网络请求实现
            .init(this)
    }

    companion object {
        const val WX_APP_ID = "YOUR_WX_APP_ID"
        private var instance: Application? = null

        fun getContext(): Application {
            // Throws if called before onCreate has run, for example from a static initializer.
            return instance ?: throw UninitializedPropertyAccessException("context")
        }
    }
}
