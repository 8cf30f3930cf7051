/*
 * Exercises the home feed and the video tab of MainActivity with a reset backend and a signed-in
 * user. Fragments are found either by their tags "home" and "video" or by type through
 * TestSupport.fragments. Lists are polled with waitUntil until their holders are bound. The tests
 * check the feed header, the notice dialog, the banner click, paging down to the end footer and
 * newest-first ordering. They also check that the video tab's pages, and their tag pages, show the
 * same first card after the host fragment's view is detached and attached again.
 */
package com.galralia.meituhai

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galralia.meituhai.TestSupport.texts
import com.galralia.meituhai.TestSupport.waitUntil
import com.galralia.meituhai.fragment.LatestVideoFragment
import com.galralia.meituhai.fragment.RecommendTypeVideoFragment
import com.galralia.meituhai.fragment.TagAlbumFragment
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The home feed and the video tab's pages. */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    private val backend = TestSupport.backend

    @Before fun setUp() {
        backend.reset()
        TestSupport.signIn()
    }

    /**
     * This runs whatever is queued on the main looper, such as tab switches or fragment
     * transactions started by clicks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start and resume, so its fragments exist when
     * this returns.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun homeList(main: MainActivity): RecyclerView {
        val rv = main.supportFragmentManager.findFragmentByTag("home")!!.requireView().findViewById<RecyclerView>(R.id.rv_home)
        // Position 0 is the header, so this waits for at least one album row after it.
        waitUntil("home data") { (rv.adapter?.itemCount ?: 0) > 1 && rv.findViewHolderForAdapterPosition(1) != null }
        return rv
    }

    private fun title(rv: RecyclerView, pos: Int) =
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<TextView>(R.id.tvTitle).text.toString()

    /** The first card's title of the page [match] picks, once its list is shown. */
    private fun firstTitle(main: MainActivity, match: (Fragment) -> Boolean): String {
        var rv: RecyclerView? = null
        waitUntil("list") {
            // The page fragment and its view can change between polls, so the list is looked up
            // again each time, and the last one found is kept for the return.
            rv = TestSupport.fragments(main).firstOrNull(match)?.view?.findViewById(R.id.recyclerView)
            rv?.findViewHolderForAdapterPosition(0) != null
        }
        return title(rv!!, 0)
    }

    private fun tab(page: View, index: Int) {
        // Clicking the tab's view selects it the way a user tap does; idling then lets the pager
        // switch pages.
        page.findViewById<TabLayout>(R.id.tabLayout).getTabAt(index)!!.view.performClick()
        idle()
    }

    @Test fun homeFeedBannerNoticeAndLoadMore() {
        val main = main()
        val rv = homeList(main)
        val header = rv.findViewHolderForAdapterPosition(0)!!.itemView
        // 7 is the header plus the 6 albums of the home data.
        assertEquals(7, rv.adapter!!.itemCount)
        assertEquals(3, header.findViewById<android.view.ViewGroup>(R.id.banner_dots).childCount)
        assertEquals(listOf("搜索图集、视频、模特", "公告", "新人福利：领取优惠券，开通会员立减", "最新专辑"), texts(header))

        header.findViewById<View>(R.id.notice_bar).performClick()
        assertEquals("新人福利：领取优惠券，开通会员立减", texts(ShadowDialog.getLatestDialog().window!!.decorView).first())

        // ViewPager2 keeps its pages in an inner RecyclerView at child 0, so banner pages are
        // reached as that list's holders.
        val pages = header.findViewById<ViewPager2>(R.id.banner_pager).getChildAt(0) as RecyclerView
        pages.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(main).nextStartedActivity.let {
            assertEquals(AlbumDetailActivity::class.java.name, it.component!!.className)
            assertEquals("1", it.getStringExtra("album_id"))
        }

        // The home data's 6 albums overlap page 1; every album is listed once, then the end footer.
        waitUntil("没有更多了") { rv.scrollBy(0, 2000); "没有更多了" in texts(rv) }
        // The header, each album exactly once and the footer; an album listed by both the home
        // data and page 1 would raise this count.
        assertEquals(1 + backend.albums.size + 1, rv.adapter!!.itemCount)
        rv.scrollToPosition(1)
        idle()
        // After scrolling back, the first album row must be the newest album by time.
        assertEquals(backend.albums.maxByOrNull { it.time }!!.title, title(rv, 1))
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The newest album of the reset backend is expected to carry id "25".
        assertEquals("25", shadowOf(main).nextStartedActivity.getStringExtra("album_id"))
    }

    @Test fun searchBarOpensSearch() {
        val main = main()
        homeList(main).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.search_bar).performClick()
        assertEquals(SearchActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun videoTabsList() {
        val main = main()
        // The album nav item opens the fragment tagged "video".
        main.findViewById<View>(R.id.nav_album).performClick()
        idle()
        val latest = firstTitle(main) { it is LatestVideoFragment }
        assertEquals(backend.videos.maxByOrNull { it.time }!!.title, latest)
        tab(main.supportFragmentManager.findFragmentByTag("video")!!.requireView(), 1)
        val recommended = firstTitle(main) { it is RecommendTypeVideoFragment }
        // Tab 1 lists only videos of type "1", newest first.
        assertEquals(backend.videos.filter { it.type == "1" }.maxByOrNull { it.time }!!.title, recommended)
    }

    /** The video tab's pages, and the tag pages of its category page, go with its view and come back. */
    @Test fun videoTabPagesGoAndComeBackWithTheirTab() {
        val main = main()
        main.findViewById<View>(R.id.nav_album).performClick()
        idle()
        val video = main.supportFragmentManager.findFragmentByTag("video")!!
        // Tab 0 holds the latest videos, and tab 2 is the category page whose tag pages are
        // TagAlbumFragment.
        for ((index, page) in listOf(0 to LatestVideoFragment::class.java, 2 to TagAlbumFragment::class.java)) {
            tab(video.requireView(), index)
            val title = firstTitle(main) { page.isInstance(it) }
            val shown = TestSupport.fragments(main).filter { page.isInstance(it) }
            // Detaching the host must drop the views of the child pages that were shown, which the
            // next line checks.
            main.supportFragmentManager.beginTransaction().detach(video).commitNow()
            assertTrue(shown.none { it.view != null })
            main.supportFragmentManager.beginTransaction().attach(video).commitNow()
            // After attaching again, the rebuilt page must load and show the same first card.
            assertEquals(title, firstTitle(main) { page.isInstance(it) })
        }
        TestSupport.settle()
    }

    @Test fun tagTabListsItsAlbums() {
        val main = main()
        main.findViewById<View>(R.id.nav_album).performClick()
        idle()
        tab(main.supportFragmentManager.findFragmentByTag("video")!!.requireView(), 2)
        var category: View? = null
        // The category page exists only once tab 2 has been shown, so it is polled.
        waitUntil("category tabs") {
            category = TestSupport.fragments(main).firstOrNull { it is com.galralia.meituhai.fragment.CategoryFragment }?.view
            category != null
        }
        // The fourth tab, 美足, is tag 8.
        tab(category!!, 3)
        assertEquals("美足", category!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.text)
        // The tag page is picked by its tag_id argument, so a page for another tag cannot satisfy
        // the wait.
        val first = firstTitle(main) { it is TagAlbumFragment && it.requireArguments().getInt("tag_id") == 8 }
        assertEquals(backend.albums.filter { 8 in it.tags }.maxByOrNull { it.time }!!.title, first)
    }
}
