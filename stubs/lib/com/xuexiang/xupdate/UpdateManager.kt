// Stand-in for XUpdate's UpdateManager: one update check, its prompt and the download (no install).
package com.xuexiang.xupdate

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.xuexiang.xupdate.entity.UpdateError
import com.xuexiang.xupdate.proxy.IUpdateHttpService
import com.xuexiang.xupdate.utils.UpdateUtils
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

class UpdateManager private constructor(private val context: Context, private val url: String) {

    private val xUpdate = XUpdate.get()
    private val main = Handler(Looper.getMainLooper())

    class Builder(private val context: Context) {
        private var url = ""

        fun updateUrl(url: String) = apply { this.url = url }

        // The flag is ignored, so a newer version is still offered through the dialog, whereas
        // XUpdate's auto mode updates without showing that prompt.
        fun isAutoMode(auto: Boolean) = this

        fun update() = UpdateManager(context, url).check()
    }

    private fun check() {
        val service = xUpdate.httpService ?: return fail(CHECK_NO_HTTP_SERVICE, "no http service")
        val callback = object : IUpdateHttpService.Callback {
            override fun onSuccess(result: String) {
                main.post { onAnswer(result) }
            }

            override fun onError(throwable: Throwable) {
                main.post { fail(CHECK_REQUEST_FAILED, "update check failed", throwable) }
            }
        }
        if (xUpdate.useGet) service.asyncGet(url, xUpdate.params, callback)
        else service.asyncPost(url, xUpdate.params, callback)
    }

    private fun onAnswer(result: String) {
        val json = try {
            JSONObject(result)
        } catch (e: Exception) {
            return fail(CHECK_UNREADABLE, "unreadable update answer", e)
        }
        val versionCode = json.optInt("VersionCode", 0)
        if (versionCode <= UpdateUtils.getVersionCode(context)) {
            return fail(CHECK_NO_NEW_VERSION, "no new version")
        }
        prompt(
            json.optString("VersionName"),
            json.optString("ModifyContent"),
            json.optString("DownloadUrl"),
            json.optString("ApkMd5")
        )
    }

    private fun prompt(versionName: String, modifyContent: String, downloadUrl: String, apkMd5: String) {
        if ((context as? Activity)?.isFinishing == true) return
        val service = xUpdate.httpService ?: return
        var active = true
        val dialog = AlertDialog.Builder(context)
            .setTitle("发现新版本 $versionName")
            .setMessage(modifyContent)
            .setPositiveButton("立即更新", null)
            .setNegativeButton("取消", null)
            .setOnDismissListener {
                active = false
                service.cancelDownload(downloadUrl)
            }
            .show()
        val updateButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        updateButton.setOnClickListener {
            updateButton.isEnabled = false
            val fileName = downloadUrl.substringAfterLast('/').substringBefore('?').ifEmpty { "update.apk" }
            service.download(downloadUrl, context.cacheDir.path, fileName, object : IUpdateHttpService.DownloadCallback {
                override fun onStart() {
                    main.post { if (active) dialog.setMessage("正在下载… 0%") }
                }

                override fun onProgress(progress: Float, total: Long) {
                    main.post { if (active) dialog.setMessage("正在下载… ${(progress * 100).toInt()}%") }
                }

                override fun onSuccess(file: File) {
                    val intact = apkMd5.isEmpty() || apkMd5.equals(md5(file), ignoreCase = true)
                    if (!intact) file.delete()
                    main.post {
                        if (!active) return@post
                        dialog.dismiss()
                        // A download that passes the MD5 check ends with only this toast, whereas
                        // XUpdate goes on to install the APK.
                        if (intact) Toast.makeText(context, "新版本已下载", Toast.LENGTH_SHORT).show()
                        else fail(DOWNLOAD_FAILED, "apk md5 mismatch")
                    }
                }

                override fun onError(throwable: Throwable) {
                    main.post {
                        if (!active) return@post
                        dialog.dismiss()
                        fail(DOWNLOAD_FAILED, "download failed", throwable)
                    }
                }
            })
        }
    }

    private fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var n: Int
            while (input.read(buffer).also { n = it } != -1) digest.update(buffer, 0, n)
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun fail(code: Int, message: String, cause: Throwable? = null) {
        xUpdate.failureListener?.onFailure(UpdateError(code, message, cause))
    }

    private companion object {
        const val CHECK_REQUEST_FAILED = 2000
        const val CHECK_NO_HTTP_SERVICE = 2001
        const val CHECK_UNREADABLE = 2002
        const val CHECK_NO_NEW_VERSION = 2004
        const val DOWNLOAD_FAILED = 4000
    }
}
