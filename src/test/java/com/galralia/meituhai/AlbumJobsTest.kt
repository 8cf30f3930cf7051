/*
 * Drives AlbumDetailActivity and ImageViewerActivity under Robolectric against the shared
 * TestSupport.backend, which seed resets before every test so each one starts from the same
 * albums, models, users and comments. A test signs in at a chosen level, or not at all, opens an
 * album from a started intent or by id, and then checks the header, the picture grid, the upgrade
 * bar, collecting and the paged comment list. Screens started by a click are read back from the
 * shadow's queue of started intents and built by hand, so each hop needs the click before it to
 * have queued an intent.
 */
package com.galralia.meituhai

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.galralia.meituhai.fragment.HotAlbumFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Album detail, its viewer, collecting and comments. */
@RunWith(RobolectricTestRunner::class)
class AlbumJobsTest {
    /**
     * One backend object serves every test in the class; seed is what clears what the previous
     * test changed.
     */
    private val backend = TestSupport.backend

    /**
     * Runs before each test, so albums collected and comments posted in one test are gone in the
     * next.
     */
    @Before
    fun seed() = backend.reset()

    /**
     * Builds and fully sets up the detail screen, then returns only once the picture grid has at
     * least one child, so callers can count cells right away.
     */
    private fun open(intent: Intent): AlbumDetailActivity {
        val a = Robolectric.buildActivity(AlbumDetailActivity::class.java, intent).setup().get()
        TestSupport.waitUntil("album shown") { a.findViewById<RecyclerView>(R.id.rvPictures).childCount > 0 }
        return a
    }

    /**
     * Opens an album by id through the "album_id" extra, the same key the hot lists put on the
     * intents they start.
     */
    private fun open(id: String) = open(Intent(RuntimeEnvironment.getApplication(), AlbumDetailActivity::class.java).putExtra("album_id", id))

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun cell(a: AlbumDetailActivity, i: Int) = a.findViewById<RecyclerView>(R.id.rvPictures).getChildAt(i)

    /**
     * Robolectric removes the intent it returns from the queue, so a second call gives the next
     * started intent or null; read each click's intent once.
     */
    private fun started(a: android.app.Activity) = shadowOf(a).nextStartedActivity

    /**
     * Only the latest toast counts, so an older toast with the same text no longer matches once a
     * newer one has been shown.
     */
    private fun toast(expected: String) = TestSupport.waitUntil("toast $expected") { ShadowToast.getTextOfLatestToast() == expected }

    @Test
    fun openAlbumFromHotTabShowsHeaderGridAndViewer() {
        TestSupport.signIn(level = 5)
        // The hot album list is expected to sort by views, so the most viewed album should be the
        // row at position 0.
        val album = backend.albums.maxByOrNull { it.views }!!
        val model = backend.models.first { it.id == album.modelId }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.nav_video).performClick()
        var rv: RecyclerView? = null
        TestSupport.waitUntil("hot albums") {
            // The fragment and its list are looked up again on every check because they may not
            // exist yet right after the tab click.
            rv = TestSupport.fragments(main).firstOrNull { it is HotAlbumFragment }?.view?.findViewById(R.id.recyclerView)
            rv?.findViewHolderForAdapterPosition(0) != null
        }
        rv!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Replays the intent that the row click queued, so the detail screen opens just as the hot
        // list asked for it.
        val a = open(started(main))

        assertEquals(album.title, a.findViewById<Toolbar>(R.id.toolbar).title.toString())
        assertEquals(listOf(model.name, model.job), listOf(text(a, R.id.tvModelName), text(a, R.id.tvModelJob)))
        // At level 5 nothing is locked, so the bar stays hidden and the grid stops at its cap of
        // nine cells.
        assertEquals(View.GONE, a.findViewById<View>(R.id.upgrade_bar).visibility)
        assertEquals(9, a.findViewById<RecyclerView>(R.id.rvPictures).childCount)
        // The ninth cell, index 8, shows how many pictures are left over; with 30 pictures it
        // would read "+21".
        assertEquals("+${album.pictures - 9}", cell(a, 8).findViewById<TextView>(R.id.tvMoreCount).text.toString())
        cell(a, 8).performClick()
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, started(a)).setup().get()
        // The viewer's label is one-based and counts all the album's pictures, so opening from the
        // ninth cell gives "9 / total".
        assertEquals("9 / ${album.pictures}", text(viewer, R.id.tvImageIndex))
    }

    @Test
    fun restrictedUserSeesThreePicturesUpgradeBarAndVipPage() {
        TestSupport.signIn(level = 0)
        val album = backend.albums.first { it.id == "4" }
        // Album "4" needs level 3, above the signed-in level 0, so this test covers the restricted
        // case.
        assertEquals(3, album.level)
        val a = open(album.id)
        assertEquals(3, a.findViewById<RecyclerView>(R.id.rvPictures).childCount)
        // When locked, the third cell carries the overflow count against three shown pictures
        // rather than nine.
        assertEquals("+${album.pictures - 3}", cell(a, 2).findViewById<TextView>(R.id.tvMoreCount).text.toString())
        assertEquals("等级不足，升级白金以上解锁全部图片", text(a, R.id.tv_upgrade_hint))
        a.findViewById<View>(R.id.btn_upgrade_vip).performClick()
        assertEquals(RechargeActivity::class.java.name, started(a).component!!.className)

        cell(a, 0).performClick()
        val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, started(a)).setup().get()
        assertEquals("1 / ${album.pictures}", text(viewer, R.id.tvImageIndex))
        val pager = viewer.findViewById<ViewPager2>(R.id.viewPager)
        // The pager has the three unlocked pictures plus one more page, the locked page checked
        // below.
        assertEquals(4, pager.adapter!!.itemCount)
        pager.setCurrentItem(3, false)
        // Jumping without animation and then idling the main looper lets the page-change callback
        // run and relabel the index.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("VIP专属内容", text(viewer, R.id.tvImageIndex))
        viewer.findViewById<View>(R.id.btnUpgradeVip).performClick()
        assertEquals(RechargeActivity::class.java.name, started(viewer).component!!.className)
    }

    @Test
    fun userLevelAgainstAlbumLevelDecidesGridAndHint() {
        // The same level-1 user sees album "2", whose level matches, in full, and album "3"
        // locked, with a hint worded differently from album "4"'s.
        TestSupport.signIn(level = 1)
        val same = open("2")
        assertEquals(1, backend.albums.first { it.id == "2" }.level)
        assertEquals(9, same.findViewById<RecyclerView>(R.id.rvPictures).childCount)
        assertEquals(View.GONE, same.findViewById<View>(R.id.upgrade_bar).visibility)
        val higher = open("3")
        assertEquals(3, higher.findViewById<RecyclerView>(R.id.rvPictures).childCount)
        assertEquals("等级不足，升级VIP解锁全部图片", text(higher, R.id.tv_upgrade_hint))
    }

    @Test
    fun missingOrUnknownAlbumId() {
        // With no extra at all, the toast and finish happen during setup, so the toast is read at
        // once with no waiting.
        val blank = Robolectric.buildActivity(AlbumDetailActivity::class.java).setup().get()
        assertEquals("专辑ID无效", ShadowToast.getTextOfLatestToast())
        assertTrue(blank.isFinishing)
        // An id the backend does not know gives a toast that comes later, hence the wait, and the
        // progress bar must end up hidden.
        val unknown = Robolectric.buildActivity(AlbumDetailActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), AlbumDetailActivity::class.java).putExtra("album_id", "999")).setup().get()
        toast("专辑不存在")
        assertEquals(View.GONE, unknown.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun collectAndUncollect() {
        // signIn returns the live user object; its collected list is read under the backend's
        // lock, the same monitor the tests take when they change user lists directly.
        val user = TestSupport.signIn()
        val a = open("1")
        a.findViewById<View>(R.id.btnCollect).performClick()
        toast("已收藏")
        assertTrue(synchronized(backend) { "1" in user.collectedAlbums })
        // A second tap on the same button toggles the collected state back.
        a.findViewById<View>(R.id.btnCollect).performClick()
        toast("已取消收藏")
        assertFalse(synchronized(backend) { "1" in user.collectedAlbums })
    }

    @Test
    fun commentsReadPageByPage() {
        // The highest id among album "1"'s type-"2" comments is taken as the newest, and it is
        // expected in the top row.
        val newest = backend.comments.filter { it.productId == "1" && it.type == "2" }.maxByOrNull { it.id }!!
        val a = open("1")
        val box = a.findViewById<LinearLayout>(R.id.commentListContainer)
        // The first page holds ten rows; load more adds the last two of twelve and then hides
        // itself.
        TestSupport.waitUntil("first page") { box.childCount == 10 }
        val row = TestSupport.texts(box.getChildAt(0))
        // The points label reads diamonds by album id and then by the comment's user id.
        assertTrue(row.toString(), newest.content in row && "积分 +${backend.diamonds["1"]!![newest.userId]}" in row)
        val more = a.findViewById<View>(R.id.tvLoadMore)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        TestSupport.waitUntil("second page") { box.childCount == 12 }
        assertEquals(View.GONE, more.visibility)

        // Album "2" has no comments, so the empty view must appear instead of rows.
        val none = open("2")
        TestSupport.waitUntil("no comments") { none.findViewById<View>(R.id.tvEmptyComment).visibility == View.VISIBLE }
    }

    @Test
    fun postCommentWithCounter() {
        val user = TestSupport.signIn()
        val a = open("1")
        val et = a.findViewById<EditText>(R.id.etComment)
        et.setText("好看呀")
        // The counter counts down from 200, so three characters leave 197.
        assertEquals("剩余可输入197字", text(a, R.id.tvCharCount))
        a.findViewById<View>(R.id.btnSubmit).performClick()
        toast("评论成功")
        val box = a.findViewById<LinearLayout>(R.id.commentListContainer)
        // After posting, the list reloads with the new comment in the top row, and the box and
        // counter are reset.
        TestSupport.waitUntil("list reloaded") { box.childCount > 0 && "好看呀" in TestSupport.texts(box.getChildAt(0)) }
        assertEquals("", et.text.toString())
        assertEquals("剩余可输入200字", text(a, R.id.tvCharCount))
        assertTrue(synchronized(backend) { backend.comments.any { it.userId == user.id && it.productId == "1" && it.type == "2" && it.content == "好看呀" } })
    }

    @Test
    fun commentAndCollectNeedLoginAndCommentIsOneTo200Characters() {
        // No signIn here, so this screen shows the guest state: the input is disabled and a login
        // tip is shown.
        val guest = open("1")
        assertFalse(guest.findViewById<View>(R.id.etComment).isEnabled)
        assertEquals(View.VISIBLE, guest.findViewById<View>(R.id.tvLoginTip).visibility)
        guest.findViewById<View>(R.id.btnSubmit).performClick()
        // The submit tap starts login at once, so its intent is read directly; the collect tap's
        // login start is waited for instead.
        assertEquals(LoginActivity::class.java.name, started(guest).component!!.className)
        guest.findViewById<View>(R.id.btnCollect).performClick()
        TestSupport.waitUntil("login for collecting") { started(guest)?.component?.className == LoginActivity::class.java.name }

        TestSupport.signIn()
        val a = open("1")
        val et = a.findViewById<EditText>(R.id.etComment)
        // Only spaces are refused as empty, which shows that the text is trimmed before it is
        // checked.
        et.setText("   ")
        a.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast())
        et.setText("字".repeat(201))
        a.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("评论不能超过200字", ShadowToast.getTextOfLatestToast())
        // 200 characters with a space on each side is 202 raw but is accepted, so the length limit
        // applies to the trimmed text.
        et.setText(" " + "字".repeat(200) + " ")
        a.findViewById<View>(R.id.btnSubmit).performClick()
        toast("评论成功")
    }
}
