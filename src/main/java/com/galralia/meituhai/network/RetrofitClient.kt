/*
 * Builds one process-wide ApiService whose OkHttp interceptor reads the saved token from the
 * user_prefs preferences on every request and, when there is one, adds it as a bearer
 * Authorization header, while Retrofit callbacks are posted to the main looper.
 */
package com.galralia.meituhai.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.galralia.meituhai.MeituHaiApp
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 全局 Retrofit 客户端。服务器地址取系统属性 meituhai.base_url（以 / 结尾），
 * 已登录时每个请求带上 Authorization: Bearer <token>。
 */
object RetrofitClient {

    val baseUrl: String = System.getProperty("meituhai.base_url", "https://app.example/")

    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = MeituHaiApp.getContext()
                .getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
                .getString("token", null)
            // The token is read per request, so a login or logout takes effect on the next call
            // without rebuilding the client; a null or empty token sends the request unchanged.
            val request = if (token.isNullOrEmpty()) chain.request()
            else chain.request().newBuilder().header("Authorization", "Bearer $token").build()
            chain.proceed(request)
        }
        .build()

    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        // 在主线程回调（Android 上的默认行为；在 JVM 上 Retrofit 默认用后台线程）
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
