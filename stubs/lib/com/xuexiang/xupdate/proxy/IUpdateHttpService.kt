// Stand-in for XUpdate's IUpdateHttpService: the network calls the update check makes.
package com.xuexiang.xupdate.proxy

import java.io.File

interface IUpdateHttpService {

    fun asyncGet(url: String, params: Map<String, Any>, callBack: Callback)

    fun asyncPost(url: String, params: Map<String, Any>, callBack: Callback)

    fun download(url: String, path: String, fileName: String, callback: DownloadCallback)

    fun cancelDownload(url: String)

    interface Callback {
        fun onSuccess(result: String)
        fun onError(throwable: Throwable)
    }

    interface DownloadCallback {
        fun onStart()
        /** progress is 0..1 of total bytes. */
        fun onProgress(progress: Float, total: Long)
        fun onSuccess(file: File)
        fun onError(throwable: Throwable)
    }
}
