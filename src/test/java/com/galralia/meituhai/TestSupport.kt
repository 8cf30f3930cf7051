package com.galralia.meituhai

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.galralia.meituhai.network.RetrofitClient
import stubs.backend.Backend
import stubs.backend.User

/** What the job tests share: the backend stand-in, a signed-in user and waiting for the app's calls. */
object TestSupport {
    private var count = 0

    /** The stand-in, started once; call it before anything reaches RetrofitClient. */
    val backend: Backend get() = Backend.shared()

    /** A new user in the stand-in, signed in as LoginActivity stores a login. */
    fun signIn(level: Int = 0, coins: Long = 0): User {
        val user = backend.addUser("tester${++count}_${System.nanoTime()}@example.com", "123456")
        synchronized(backend) { user.level = level; user.coins = coins }
        val data = backend.login(user)
        RuntimeEnvironment.getApplication().getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true)
            .putString("token", data["token"] as String)
            .putString("username", user.username)
            .putString("nickname", user.nickname)
            .putInt("dept_id", data["dept_id"] as Int)
            .putInt("level", level)
            .commit()
        return user
    }

    /** Runs the main looper until [done] holds, while the stand-in answers on other threads. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The texts of the visible TextViews under [view], in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every fragment of [activity], with the pages in the fragments' own child managers. */
    fun fragments(activity: androidx.fragment.app.FragmentActivity): List<androidx.fragment.app.Fragment> {
        fun all(fm: androidx.fragment.app.FragmentManager): List<androidx.fragment.app.Fragment> =
            fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
        return all(activity.supportFragmentManager)
    }

    /** Waits until every request of the app has been answered, then runs the answers' callbacks. */
    fun settle() {
        val client = RetrofitClient::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }.get(null) as okhttp3.OkHttpClient
        waitUntil("answers") { client.dispatcher.runningCallsCount() == 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the app's main screen, opens the 我的 tab, taps [viewId] there and returns the intent it started. */
    fun openFromProfile(viewId: Int): android.content.Intent {
        val main = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_navigation)
            .selectedItemId = R.id.nav_profile
        shadowOf(Looper.getMainLooper()).idle()
        main.supportFragmentManager.findFragmentByTag("profile")!!.requireView().findViewById<View>(viewId).performClick()
        return shadowOf(main).nextStartedActivity
    }

    /** Starts the app's main screen, opens the hot page at [tab], taps the first card of [page] and returns the intent it started. */
    fun openFromHot(tab: Int, page: Class<out androidx.fragment.app.Fragment>): android.content.Intent {
        val main = org.robolectric.Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.nav_video).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        fragments(main).first { it is com.galralia.meituhai.fragment.HotFragment }.requireView()
            .findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).getTabAt(tab)!!.view.performClick()
        var rv: androidx.recyclerview.widget.RecyclerView? = null
        waitUntil("first card of ${page.simpleName}") {
            rv = fragments(main).firstOrNull { page.isInstance(it) }?.view?.findViewById(R.id.recyclerView)
            rv?.findViewHolderForAdapterPosition(0) != null
        }
        rv!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        return shadowOf(main).nextStartedActivity
    }
}
