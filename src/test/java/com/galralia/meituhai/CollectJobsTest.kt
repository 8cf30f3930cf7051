/*
 * Checks that albums and models collected on detail screens show up in CollectActivity's two tabs,
 * and that each tab pages by ten. page selects a tab and returns the view of the single fragment
 * of the given type once it exists; list takes that page's RecyclerView. collectOn opens any
 * detail screen from its intent, taps collect once the detail has loaded, waits for the success
 * toast and then clears toasts so the next wait starts fresh.
 */
package com.galralia.meituhai

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galralia.meituhai.fragment.CollectAlbumFragment
import com.galralia.meituhai.fragment.CollectModelFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CollectJobsTest {
    private val backend = TestSupport.backend
    private val app = RuntimeEnvironment.getApplication()

    /**
     * With reified F, fragments can be filtered by type; singleOrNull gives null when there are
     * none or several, so the wait goes on.
     */
    private inline fun <reified F : Fragment> page(collect: CollectActivity, tab: Int): View {
        collect.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        var view: View? = null
        TestSupport.waitUntil("tab $tab") { view = collect.supportFragmentManager.fragments.filterIsInstance<F>().singleOrNull()?.view; view != null }
        return view!!
    }

    private fun list(page: View) = page.findViewById<RecyclerView>(R.id.recyclerView)

    private fun collectOn(intent: Intent) {
        // The class comes from the intent's component, so one helper serves both album and model
        // details.
        val detail = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
        var button: View? = null
        // The button takes taps once the detail has loaded, as the model's name shows.
        TestSupport.waitUntil("detail loaded") {
            button = detail.findViewById(R.id.btnCollect)
            button != null && !detail.findViewById<android.widget.TextView>(R.id.tvModelName)?.text.isNullOrEmpty()
        }
        button!!.performClick()
        TestSupport.waitUntil("collected") { ShadowToast.getTextOfLatestToast() == "已收藏" }
        // Clears the toast so the next collectOn cannot match this one.
        ShadowToast.reset()
    }

    @Test fun collectsMadeOnDetailScreensShowInCollections() {
        TestSupport.signIn()
        val open = TestSupport.openFromProfile(R.id.menu_collection)
        // The intent is used again below for a second CollectActivity, because this one's lists
        // loaded while nothing had been collected.
        val empty = Robolectric.buildActivity(CollectActivity::class.java, open).setup().get()
        for (tab in 0..1) {
            val page = if (tab == 0) page<CollectAlbumFragment>(empty, 0) else page<CollectModelFragment>(empty, 1)
            TestSupport.waitUntil("empty tab $tab") { page.findViewById<View>(R.id.layout_empty).visibility == View.VISIBLE }
            assertEquals(View.GONE, list(page).visibility)
        }

        collectOn(Intent(app, AlbumDetailActivity::class.java).putExtra("album_id", "3"))
        collectOn(Intent(app, ModelDetailActivity::class.java).putExtra("model_id", "2"))

        val collect = Robolectric.buildActivity(CollectActivity::class.java, open).setup().get()
        val albums = page<CollectAlbumFragment>(collect, 0)
        TestSupport.waitUntil("collected album") { list(albums).childCount == 1 }
        // Album rows show the title and the model's name joined by " · ".
        assertTrue(TestSupport.texts(list(albums)).contains("校园时光 · 林小雨"))
        val models = page<CollectModelFragment>(collect, 1)
        TestSupport.waitUntil("collected model") { list(models).childCount == 1 }
        assertTrue(TestSupport.texts(list(models)).contains("苏晴"))
    }

    @Test fun collectionsPageByTen() {
        val user = TestSupport.signIn()
        // Twelve albums and eleven models are collected directly, under the backend's lock.
        synchronized(backend) {
            (1..12).forEach { user.collectedAlbums += "$it" }
            (1..11).forEach { user.collectedModels += "$it" }
        }
        val collect = Robolectric.buildActivity(CollectActivity::class.java).setup().get()
        for ((tab, total) in listOf(0 to 12, 1 to 11)) {
            val rv = list(if (tab == 0) page<CollectAlbumFragment>(collect, 0) else page<CollectModelFragment>(collect, 1))
            TestSupport.waitUntil("first page of tab $tab") { rv.adapter?.itemCount == 10 }
            rv.scrollBy(0, 20_000)
            // the short second page ends the list with the "no more" footer
            TestSupport.waitUntil("second page of tab $tab") { rv.adapter?.itemCount == total + 1 }
            rv.scrollBy(0, 20_000)
            TestSupport.waitUntil("footer shown") { TestSupport.texts(rv).contains("没有更多了") }
            assertEquals(total + 1, rv.adapter!!.itemCount)
        }
    }
}
