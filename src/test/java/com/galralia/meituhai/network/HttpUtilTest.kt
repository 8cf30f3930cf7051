/*
 * Runs HttpUtil.enqueue against a local JDK HttpServer whose reply each test sets. It checks which
 * callback fires, which toast shows, and when the session is cleared and the login screen
 * restarted. Retrofit callbacks are posted to Robolectric's paused main looper, so the helper run
 * idles it until an outcome arrives. The last test uses RetrofitClient and the shared Backend
 * instead, to check that the saved token is sent.
 */
package com.galralia.meituhai.network

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.galralia.meituhai.LoginActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.backend.Backend
import stubs.backend.User
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class HttpUtilTest {

    companion object {
        /** Next answer (HTTP status, body). */
        @Volatile var reply = 200 to "{}"

        /**
         * Port 0 lets the system pick a free port. The handler reads reply once per request, and
         * reply is volatile because the server's threads read it while the test thread writes it.
         */
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val (status, body) = reply
                val bytes = body.toByteArray()
                ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                // A length of -1 tells HttpServer there is no body; the 503 case with an empty
                // body relies on this.
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val serverUrl = "http://127.0.0.1:${server.address.port}/"
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    /**
     * Each call gets a fresh Retrofit whose callback executor posts to the main looper, so the
     * callbacks run only while the test idles it.
     */
    private fun api(url: String = serverUrl): ApiService = Retrofit.Builder().baseUrl(url)
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService::class.java)

    private class Outcome {
        val success = mutableListOf<Any?>()
        val errors = mutableListOf<String>()
    }

    /** Runs [call] through HttpUtil and idles the paused main looper until [done] or 5 s. */
    private fun <T> run(call: Call<T>, done: (Outcome) -> Boolean = { it.success.size + it.errors.size > 0 }): Outcome {
        val out = Outcome()
        HttpUtil.enqueue(call, app, { out.success.add(it) }, { out.errors.add(it) })
        val end = System.currentTimeMillis() + 5000
        // The loop gives up silently after 5 s. A missing outcome then shows up as a failed
        // assertion on the lists.
        while (!done(out) && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return out
    }

    /**
     * Peeking leaves the intent queued, so the later nextStartedActivity can still take it and
     * check it.
     */
    private fun loginStarted() = shadowOf(app).peekNextStartedActivity() != null

    @Before
    fun setUp() {
        prefs.edit().putString("token", "tok-1").putString("username", "u1").commit()
    }

    @Test
    fun success_and_bodyCodeError() {
        reply = 200 to """{"code":200,"msg":"ok","data":{"token":"t","username":"alice"}}"""
        val ok = run(api().getUserInfo())
        assertEquals("alice", (ok.success.single() as LoginResponse).data?.username)
        assertTrue(ok.errors.isEmpty())

        reply = 200 to """{"code":500,"msg":"余额不足"}"""
        val bad = run(api().getUserInfo())
        assertEquals(listOf("余额不足"), bad.errors)
        assertTrue(bad.success.isEmpty())
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expiredSession_bodyAndHttp401() {
        // A 401 in the body at HTTP 200 shows the server's message. An HTTP 401 shows a fixed
        // text, even though its body also carries code 401.
        val cases = listOf(
            Triple(200, """{"code":401,"msg":"登录已过期"}""", "登录已过期"),
            Triple(401, """{"code":401}""", "登录超时，请重新登录")
        )
        for ((status, body, toast) in cases) {
            // Saved again each round, because the previous case is expected to wipe every
            // preference.
            prefs.edit().putString("token", "tok-1").putString("username", "u1").commit()
            reply = status to body
            // Waits for the login screen rather than for a callback, since an expired session is
            // expected to call neither.
            val out = run(api().getUserInfo()) { loginStarted() }
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(LoginActivity::class.java.name, intent.component?.className)
            assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
            assertTrue(prefs.all.isEmpty())
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            // Idles once more so that a late callback would still be caught by the next check.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(out.success.isEmpty() && out.errors.isEmpty())
        }
    }

    @Test
    fun httpError_withAndWithoutMsg() {
        reply = 500 to """{"msg":"服务器繁忙"}"""
        assertEquals(listOf("服务器繁忙"), run(api().getUserInfo()).errors)
        assertEquals("服务器繁忙", ShadowToast.getTextOfLatestToast())

        // With no body and no msg, the error falls back to the HTTP status code.
        reply = 503 to ""
        assertEquals(listOf("服务器错误: 503"), run(api().getUserInfo()).errors)
    }

    @Test
    fun networkFailure() {
        // Binding to port 0 and closing the socket gives a loopback port with nothing listening,
        // so the connection is expected to fail.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        val out = run(api("http://127.0.0.1:$closedPort/").getUserInfo())
        assertTrue(out.errors.single().startsWith("网络错误: "))
        assertTrue(out.success.isEmpty())
        assertEquals(out.errors.single(), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storedToken_isSentByRetrofitClient() {
        // RetrofitClient reads its base URL once per JVM, so this goes to the shared stand-in.
        val backend = Backend.shared()
        assertEquals(backend.baseUrl, RetrofitClient.baseUrl)
        val user = User(9042, "token-test@example.com", "secret1", "令牌测试")
        // Token tok-42 maps to user 9042. /api/user/info needs a signed-in user, so a reply with
        // this username shows that the saved token was sent in the Authorization header.
        synchronized(backend) { backend.users += user; backend.tokens["tok-42"] = user.id }
        prefs.edit().putString("token", "tok-42").commit()
        val out = run(RetrofitClient.apiService.getUserInfo())
        assertEquals("token-test@example.com", (out.success.single() as LoginResponse).data?.username)
    }
}
