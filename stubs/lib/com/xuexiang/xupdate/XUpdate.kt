// Stand-in for the XUpdate library's entry class: global settings; debug, Wi-Fi-only, auto mode and silent install are accepted and have no effect.
package com.xuexiang.xupdate

import android.app.Application
import android.content.Context
import com.xuexiang.xupdate.listener.OnUpdateFailureListener
import com.xuexiang.xupdate.proxy.IUpdateHttpService

class XUpdate private constructor() {

    internal var useGet = true
    internal val params = LinkedHashMap<String, Any>()
    internal var failureListener: OnUpdateFailureListener? = null
    internal var httpService: IUpdateHttpService? = null

    fun debug(isDebug: Boolean) = this

    fun isWifiOnly(wifiOnly: Boolean) = this

    fun isGet(get: Boolean) = apply { useGet = get }

    fun isAutoMode(auto: Boolean) = this

    fun param(key: String, value: Any) = apply { params[key] = value }

    fun setOnUpdateFailureListener(listener: OnUpdateFailureListener) = apply { failureListener = listener }

    fun supportSilentInstall(support: Boolean) = this

    fun setIUpdateHttpService(service: IUpdateHttpService) = apply { httpService = service }

    /**
     * This does nothing, and nothing in this stub needs it, whereas XUpdate's own init stores the
     * application and must run before any update check.
     */
    fun init(application: Application) {}

    companion object {
        private val instance = XUpdate()

        @JvmStatic
        fun get() = instance

        @JvmStatic
        fun newBuild(context: Context) = UpdateManager.Builder(context)
    }
}
