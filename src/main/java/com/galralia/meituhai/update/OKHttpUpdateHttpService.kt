/*
 * Adapts the XUpdate IUpdateHttpService interface to OkHttp. GET puts the params into the query
 * string and POST sends them as a form body; both then go through send, which hands the whole
 * response body to onSuccess as a string. Downloads are enqueued on their own and tracked by URL
 * in a concurrent map, so cancelDownload can find and cancel the call that is in flight. A
 * malformed URL is reported through the callback's onError instead of being thrown to the caller.
 */
package com.galralia.meituhai.update

import com.xuexiang.xupdate.proxy.IUpdateHttpService
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/** XUpdate's network calls through OkHttp. Callbacks run on OkHttp's threads. */
class OKHttpUpdateHttpService : IUpdateHttpService {

    private val client = OkHttpClient()
    /**
     * Keyed by URL, so a second download of the same URL replaces the first entry; the callbacks
     * use remove(url, call), which drops the entry only while it still maps to their own call, so
     * a finishing older call cannot remove a newer one.
     */
    private val downloads = ConcurrentHashMap<String, Call>()

    override fun asyncGet(url: String, params: Map<String, Any>, callBack: IUpdateHttpService.Callback) {
        // toHttpUrl and Request.Builder.url throw IllegalArgumentException for an unparsable URL;
        // returning the result of onError leaves the method without sending anything.
        val request = try {
            val httpUrl = url.toHttpUrl().newBuilder()
            params.forEach { (key, value) -> httpUrl.addQueryParameter(key, value.toString()) }
            Request.Builder().url(httpUrl.build()).build()
        } catch (e: IllegalArgumentException) {
            return callBack.onError(e)
        }
        send(request, callBack)
    }

    override fun asyncPost(url: String, params: Map<String, Any>, callBack: IUpdateHttpService.Callback) {
        val form = FormBody.Builder()
        params.forEach { (key, value) -> form.add(key, value.toString()) }
        val request = try {
            Request.Builder().url(url).post(form.build()).build()
        } catch (e: IllegalArgumentException) {
            return callBack.onError(e)
        }
        send(request, callBack)
    }

    private fun send(request: Request, callBack: IUpdateHttpService.Callback) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callBack.onError(e)

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    response.use {
                        // A non-2xx status becomes an IOException so it reaches onError through
                        // the same catch as read failures; use closes the response on every path,
                        // and a missing body becomes an empty string.
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        it.body?.string().orEmpty()
                    }
                } catch (e: IOException) {
                    return callBack.onError(e)
                }
                // Called outside the try, so an exception thrown inside onSuccess is not reported
                // a second time as onError.
                callBack.onSuccess(body)
            }
        })
    }

    override fun download(url: String, path: String, fileName: String, callback: IUpdateHttpService.DownloadCallback) {
        val call = try {
            client.newCall(Request.Builder().url(url).build())
        } catch (e: IllegalArgumentException) {
            return callback.onError(e)
        }
        // The call is registered before onStart and enqueue, so cancelDownload can reach it as
        // soon as the download begins.
        downloads[url] = call
        callback.onStart()
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                downloads.remove(url, call)
                callback.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                val file = File(path, fileName)
                try {
                    response.use {
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        val body = it.body ?: throw IOException("empty body")
                        val total = body.contentLength()
                        file.parentFile?.mkdirs()
                        body.byteStream().use { input ->
                            file.outputStream().use { output ->
                                val buffer = ByteArray(8192)
                                var done = 0L
                                var percent = -1
                                var n: Int
                                while (input.read(buffer).also { n = it } != -1) {
                                    output.write(buffer, 0, n)
                                    done += n
                                    // Reported once per whole percent, and not at all when the size is unknown.
                                    if (total > 0 && (done * 100 / total).toInt() != percent) {
                                        // Example: with total 200000, a first read of 8192 bytes
                                        // gives percent 4 and onProgress(0.04096, 200000); later
                                        // reads that stay within 4 percent report nothing.
                                        percent = (done * 100 / total).toInt()
                                        callback.onProgress(done.toFloat() / total, total)
                                    }
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    // A failed or cut-short download deletes the partial file so no truncated file
                    // is left behind; finally still drops the map entry on both paths.
                    file.delete()
                    return callback.onError(e)
                } finally {
                    downloads.remove(url, call)
                }
                callback.onSuccess(file)
            }
        })
    }

    override fun cancelDownload(url: String) {
        // remove returns null when no download for that URL is tracked, and then nothing is
        // cancelled.
        downloads.remove(url)?.cancel()
    }
}
