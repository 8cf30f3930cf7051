/*
 * Exercises MainActivity's recommend and hot tabs and the search screen. start taps a bottom-nav
 * item, tab taps a tab in a parent fragment's TabLayout, and list finds a page's RecyclerView once
 * it has an adapter. browse runs the paging check the lists share: a first page of eight cards,
 * scrolling until the footer, pulling to refresh back to eight cards, and opening the first card,
 * returning the intent it started. The search tests read recent keywords back from the
 * "search_prefs" SharedPreferences.
 */
package com.galralia.meituhai

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galralia.meituhai.fragment.FollowFragment
import com.galralia.meituhai.fragment.HotAlbumFragment
import com.galralia.meituhai.fragment.HotFragment
import com.galralia.meituhai.fragment.HotModelFragment
import com.galralia.meituhai.fragment.HotVideoFragment
import com.galralia.meituhai.fragment.RecommendFragment
import com.galralia.meituhai.fragment.RecommendTypeFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The recommend and hot tabs, and search. */
@RunWith(RobolectricTestRunner::class)
class BrowseJobsTest {
    private val backend = TestSupport.backend

    /**
     * Resetting after each test as well leaves the shared backend in its seeded state for whatever
     * runs next, for example after the album list is cleared below.
     */
    @Before
    @After
    fun seed() = backend.reset()

    /**
     * Runs every task now due on the main looper, so clicks and commits take effect before the
     * next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(navId: Int): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { it.findViewById<View>(navId).performClick(); idle() }

    /**
     * Searches all fragments that TestSupport.fragments gives, so nested tab pages are found by
     * class.
     */
    private fun fragment(main: MainActivity, type: Class<out Fragment>) = TestSupport.fragments(main).firstOrNull { type.isInstance(it) }

    private fun tab(main: MainActivity, pager: Class<out Fragment>, index: Int) {
        fragment(main, pager)!!.requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.view.performClick()
        idle()
    }

    /** The page's list once its first answer is shown. */
    private fun list(main: MainActivity, type: Class<out Fragment>): RecyclerView {
        var rv: RecyclerView? = null
        TestSupport.waitUntil("${type.simpleName} first page") {
            rv = fragment(main, type)?.view?.findViewById(R.id.recyclerView)
            // An adapter being set marks the page's first answer as shown.
            rv?.adapter != null
        }
        return rv!!
    }

    /** Scrolls down until the footer says "没有更多了"; returns the number of cards. */
    private fun scrollToEnd(rv: RecyclerView): Int {
        // Each check scrolls down once more, which triggers load more; footer text in the list
        // ends the loop.
        TestSupport.waitUntil("没有更多了") { rv.scrollBy(0, 3000); "没有更多了" in TestSupport.texts(rv) }
        // The footer occupies one adapter row, so it is subtracted from the card count.
        return rv.adapter!!.itemCount - 1
    }

    /** A finger pulling the list down from its top. */
    private fun pull(rv: RecyclerView) {
        // A pull only refreshes from the top, so the list scrolls back first.
        rv.scrollToPosition(0)
        idle()
        val layout = rv.parent as View
        // The drag goes from y 10 to y 900 at a fixed x, long enough to pass a refresh threshold,
        // and each event is recycled after it is sent.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 20f, MotionEvent.ACTION_MOVE to 900f, MotionEvent.ACTION_UP to 900f)
            .forEach { (action, y) -> MotionEvent.obtain(0, 0, action, 100f, y, 0).also { layout.dispatchTouchEvent(it) }.recycle() }
        idle()
    }

    private fun clickFirst(rv: RecyclerView) {
        rv.scrollToPosition(0)
        TestSupport.waitUntil("first card") { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    }

    /** First page of 8, load more to the end, pull to refresh back to the first page, open the first card. */
    private fun browse(main: MainActivity, type: Class<out Fragment>, total: Int): Intent {
        val rv = list(main, type)
        assertEquals(8, rv.adapter!!.itemCount)
        assertEquals(total, scrollToEnd(rv))
        pull(rv)
        // After the refresh the adapter must hold just the first eight cards again, with no footer
        // row.
        TestSupport.waitUntil("first page again without the footer") { rv.adapter!!.itemCount == 8 }
        clickFirst(rv)
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun recommendTabPagesRefreshesAndOpensAlbum() {
        TestSupport.signIn()
        // The recommend page lists type "1" albums newest first, so the first card is albums[0].
        val albums = backend.albums.filter { it.type == "1" }.sortedByDescending { it.time }
        val opened = browse(start(R.id.nav_recommend), RecommendTypeFragment::class.java, albums.size)
        assertEquals(albums[0].id, opened.getStringExtra("album_id"))
    }

    @Test
    fun followTabShowsEmptyStateThenFollowedModelsAlbums() {
        val user = TestSupport.signIn()
        val main = start(R.id.nav_recommend)
        tab(main, RecommendFragment::class.java, 1)
        val rv = list(main, FollowFragment::class.java)
        // The empty view sits in the list's grandparent, not beside the list itself.
        val empty = (rv.parent.parent as View).findViewById<View>(R.id.layout_empty)
        assertEquals(View.VISIBLE, empty.visibility)
        // Following model "1" directly in the backend takes effect only after the pull reloads the
        // page, whose size here is ten.
        synchronized(backend) { user.collectedModels += "1" }
        pull(rv)
        TestSupport.waitUntil("followed albums") { rv.adapter!!.itemCount == 10 }
        assertEquals(View.GONE, empty.visibility)
        assertEquals(backend.albums.count { it.modelId == "1" }, scrollToEnd(rv))
        pull(rv)
        TestSupport.waitUntil("first page again without the footer") { rv.adapter!!.itemCount == 10 }
    }

    /** A tab's pages go with its view, and come back with their lists when it is made again. */
    @Test
    fun tabPagesGoAndComeBackWithTheirTab() {
        TestSupport.signIn()
        val main = start(R.id.nav_recommend)
        tab(main, RecommendFragment::class.java, 1)
        for ((nav, parent, pages) in listOf(
            Triple(R.id.nav_recommend, RecommendFragment::class.java, listOf(RecommendTypeFragment::class.java, FollowFragment::class.java)),
            Triple(R.id.nav_video, HotFragment::class.java, listOf(HotAlbumFragment::class.java)))) {
            main.findViewById<View>(nav).performClick()
            // Waits for each page's list and keeps the fragment instance, so the check after
            // detaching is made on these same objects.
            val shown = pages.map { list(main, it); fragment(main, it)!! }
            val tab = fragment(main, parent)!!
            // Detaching the parent tab must take its child pages' views down too, as the check on
            // view != null confirms.
            main.supportFragmentManager.beginTransaction().detach(tab).commitNow()
            assertTrue(shown.none { it.view != null })
            main.supportFragmentManager.beginTransaction().attach(tab).commitNow()
            // Once reattached, every page must load its list again.
            pages.forEach { list(main, it) }
        }
        TestSupport.settle()
    }

    @Test
    fun hotAlbumsPageRefreshAndOpen() {
        TestSupport.signIn()
        val opened = browse(start(R.id.nav_video), HotAlbumFragment::class.java, backend.albums.size)
        // Hot pages sort by views, so the most viewed item is the first card.
        assertEquals(backend.albums.maxByOrNull { it.views }!!.id, opened.getStringExtra("album_id"))
    }

    @Test
    fun hotVideosPageRefreshAndOpen() {
        TestSupport.signIn()
        val main = start(R.id.nav_video)
        // Tab 1 of the hot tab holds the video page, and tab 2 the model page.
        tab(main, HotFragment::class.java, 1)
        val opened = browse(main, HotVideoFragment::class.java, backend.videos.size)
        assertEquals(backend.videos.maxByOrNull { it.views }!!.id, opened.getStringExtra("video_id"))
    }

    @Test
    fun hotModelsPageRefreshAndOpen() {
        TestSupport.signIn()
        val main = start(R.id.nav_video)
        tab(main, HotFragment::class.java, 2)
        val opened = browse(main, HotModelFragment::class.java, backend.models.size)
        assertEquals(backend.models.maxByOrNull { it.views }!!.id, opened.getStringExtra("model_id"))
    }

    @Test
    fun emptyLoadMorePageEndsPaging() {
        TestSupport.signIn()
        val rv = list(start(R.id.nav_video), HotAlbumFragment::class.java)
        // The stand-in still says has_more, but the next batch finds none of its albums.
        synchronized(backend) { backend.albums.clear() }
        // Eight means the empty batch ended paging with the footer, instead of retrying for ever.
        assertEquals(8, scrollToEnd(rv))
    }

    /**
     * Recent keywords are stored as one comma-joined string under "recent", as the ordering
     * assertion below shows.
     */
    private fun recent() = RuntimeEnvironment.getApplication().getSharedPreferences("search_prefs", Context.MODE_PRIVATE).getString("recent", "")

    @Test
    fun searchShowsHotKeywordsResultsAndKeepsRecent() {
        val a = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val hot = a.findViewById<RecyclerView>(R.id.rv_hot)
        // Tapping a hot keyword fills the search box and runs the search.
        clickFirst(hot)
        assertEquals(backend.hotKeywords.size, hot.adapter!!.itemCount)
        val word = backend.hotKeywords[0]
        assertEquals(word, a.findViewById<EditText>(R.id.et_search).text.toString())
        TestSupport.waitUntil("results") { a.findViewById<View>(R.id.scroll_results).visibility == View.VISIBLE }
        val counts = listOf(R.id.rv_albums, R.id.rv_videos, R.id.rv_models).map { a.findViewById<RecyclerView>(it).adapter!!.itemCount }
        // Expected counts are substring matches on album and video titles and on model names.
        assertEquals(listOf(backend.albums.count { word in it.title }, backend.videos.count { word in it.title }, backend.models.count { word in it.name }), counts)

        a.findViewById<EditText>(R.id.et_search).setText("没有这样的内容")
        a.findViewById<View>(R.id.btn_search).performClick()
        val empty = a.findViewById<TextView>(R.id.tv_empty)
        TestSupport.waitUntil("no results") { empty.visibility == View.VISIBLE }
        assertEquals("未找到相关结果", empty.text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.scroll_results).visibility)

        val again = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val rv = again.findViewById<RecyclerView>(R.id.rv_recent)
        idle()
        // A fresh screen loads the recent list from preferences, newest first.
        assertEquals(listOf("没有这样的内容", word), TestSupport.texts(rv))
        again.findViewById<View>(R.id.btn_delete_recent).performClick()
        idle()
        (rv.findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup).getChildAt(1).performClick()
        idle()
        assertEquals(listOf(word), TestSupport.texts(rv))
        again.findViewById<View>(R.id.btn_clear_all).performClick()
        // Clearing all empties the stored string and hides the list, and the delete button is
        // shown again.
        assertEquals("", recent())
        assertEquals(View.GONE, rv.visibility)
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.btn_delete_recent).visibility)
    }

    @Test
    fun recentKeywordsAreTrimmedUniqueNewestFirstAtMostTen() {
        val a = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val et = a.findViewById<EditText>(R.id.et_search)
        et.setText("   ")
        a.findViewById<View>(R.id.btn_search).performClick()
        // A blank search is not saved, and the recent section stays shown.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.layout_recent).visibility)
        // Eleven padded searches are trimmed and capped at ten, so k1 is dropped; searching k5
        // again moves it to the front with no duplicate, giving k5,k11,...,k6,k4,k3,k2.
        for (i in 1..11) {
            et.setText(" k$i ")
            a.findViewById<View>(R.id.btn_search).performClick()
        }
        et.setText("k5")
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("k5,k11,k10,k9,k8,k7,k6,k4,k3,k2", recent())

        // With a single stored keyword, removing it empties the list, which ends delete mode: Done
        // is hidden and the list is hidden.
        RuntimeEnvironment.getApplication().getSharedPreferences("search_prefs", Context.MODE_PRIVATE).edit().putString("recent", "solo").commit()
        val b = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        b.findViewById<View>(R.id.btn_delete_recent).performClick()
        idle()
        val rv = b.findViewById<RecyclerView>(R.id.rv_recent)
        (rv.findViewHolderForAdapterPosition(0)!!.itemView as ViewGroup).getChildAt(1).performClick()
        assertEquals(View.GONE, b.findViewById<View>(R.id.btn_done).visibility)
        assertTrue(b.findViewById<View>(R.id.btn_delete_recent).visibility == View.VISIBLE && rv.visibility == View.GONE)
    }
}
