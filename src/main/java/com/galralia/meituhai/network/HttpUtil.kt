package com.galralia.meituhai.network

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.galralia.meituhai.LoginActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object HttpUtil {

    /**
     * 对 Retrofit [Call] 的扩展，统一处理常见错误场景：
     * - 网络失败时弹出 Toast「网络错误」
     * - 登录过期（401/后端错误码 401）清空 SharedPreferences 并跳转 [LoginActivity]
     * - 后端业务错误码非 200 时弹出服务端返回的 msg
     * - HTTP 非 2xx 状态码时提取后端 msg 字段并展示
     *
     * 后端错误格式约定：{ "code": 401, "msg": "..." }
     * 使用 enqueue 替代原生 enqueue，业务层只需提供 onSuccess 回调。
     *
     * @param context  用于 Toast 展示和跳转 LoginActivity。
     * @param onSuccess 请求成功且后端 code 缺失或为 200 时回调，携带解析后的响应体。
     * @param onError 出错时回调错误信息（登录过期时不回调）。
     */
    fun <T> enqueue(
        call: Call<T>,
        context: Context,
        onSuccess: (T) -> Unit,
        onError: ((String) -> Unit)? = null
    ) {
        // This is Retrofit's own enqueue(Callback), not this function, so it does not
        // recurse. On Android, Retrofit runs these callbacks on the main thread, which the Toast
        // calls need.
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // HTTP 401 已表示登录过期，无论 body 中的 code 是多少
                if (response.code() == 401) {
                    Toast.makeText(context, "登录超时，请重新登录", Toast.LENGTH_LONG).show()
                    // This clears every key in user_prefs, not just a token.
                    context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().clear().apply()
                    val intent = Intent(context, LoginActivity::class.java)
                    // NEW_TASK lets a non-Activity context start the screen. CLEAR_TASK, which
                    // only works with NEW_TASK, drops the existing back stack.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    context.startActivity(intent)
                    // An expired session calls neither onSuccess nor onError.
                    return
                }

                if (response.isSuccessful) {
                    val body = response.body()
                    // A successful response with no body, such as 204, calls neither callback.
                    if (body != null) {
                        // 尝试检查后端业务层错误码（适用于 "code" 为业务码而非 HTTP 状态码的情况）
                        try {
                            // This re-serializes the parsed body, so only fields declared in T are
                            // seen, under their @SerializedName keys. A non-object body throws and
                            // counts as success.
                            val jsonTree = Gson().toJsonTree(body).asJsonObject
                            val codeElement = jsonTree.get("code")
                            // asInt also accepts numeric strings like "401". A non-numeric code
                            // throws, and the body goes to onSuccess.
                            val code = codeElement?.asInt
                            if (code != null && code != 200) {
                                val msgElement = jsonTree.get("msg")
                                val msg = msgElement?.asString ?: "请求失败"
                                when (code) {
                                    401 -> {
                                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                        context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().clear().apply()
                                        val intent = Intent(context, LoginActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        context.startActivity(intent)
                                    }
                                    else -> {
                                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                                        onError?.invoke(msg)
                                    }
                                }
                                return
                            }
                        } catch (_: Exception) {
                            // body 无法解析时按成功处理
                        }
                        onSuccess(body)
                    }
                } else {
                    // 尝试从错误体中提取后端 msg
                    var msg: String? = null
                    try {
                        // The error body can be read only once. With no body or no msg, the text
                        // falls back to e.g. "服务器错误: 500".
                        val errJson = response.errorBody()?.string()
                        val parsed = Gson().fromJson(errJson, JsonObject::class.java)
                        msg = parsed.get("msg")?.asString
                    } catch (_: Exception) {
                        // 无法解析时使用下方的默认提示
                    }
                    val displayMsg = msg ?: "服务器错误: ${response.code()}"
                    Toast.makeText(context, displayMsg, Toast.LENGTH_LONG).show()
                    onError?.invoke(displayMsg)
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                val msg = "网络错误: ${t.message}"
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                onError?.invoke(msg)
            }
        })
    }
}
