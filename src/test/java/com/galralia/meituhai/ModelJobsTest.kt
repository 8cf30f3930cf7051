/*
 * Covers ModelDetailActivity and the screens it opens, such as the guard rank detail, the diamond
 * rank, the model's albums and the login screen. The detail screen puts everything in one
 * RecyclerView: the profile at 0, the guard rank at 1, the album header at 2, then the albums, a
 * footer, and the confession section as the last row. row() scrolls a position into view and polls
 * until it is bound. open() waits for the footer at -2, because the rows after it shift while the
 * albums load. Tests change the backend under synchronized, and some of them undo their changes in
 * finally blocks.
 */
package com.galralia.meituhai

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galralia.meituhai.TestSupport.texts
import com.galralia.meituhai.TestSupport.waitUntil
import com.galralia.meituhai.fragment.HotModelFragment
import com.google.android.material.card.MaterialCardView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Model

@RunWith(RobolectricTestRunner::class)
class ModelJobsTest {
    private val backend = TestSupport.backend
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun seed() = backend.reset()

    /**
     * Opens the detail screen directly, with only the model_id extra.
     */
    private fun openModel(id: String) = open(Intent(app, ModelDetailActivity::class.java).putExtra("model_id", id))

    private fun open(intent: Intent): ModelDetailActivity {
        val a = Robolectric.buildActivity(ModelDetailActivity::class.java, intent).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rvAlbums)
        // Albums shift the rows below them, so wait until their footer is final.
        waitUntil("model detail") { rv.adapter != null && texts(row(rv, -2)).any { it == "查看全部 >" || it == "没有更多了" } }
        return a
    }

    private fun rv(a: android.app.Activity, id: Int) = a.findViewById<RecyclerView>(id)

    /** The bound view of adapter position [pos] (negative counts from the end), scrolled into view. */
    private fun row(rv: RecyclerView, pos: Int): View {
        var v: View? = null
        waitUntil("row $pos") {
            // A negative position is recomputed on each poll from the current count, because the
            // count can grow while loading; with 9 items, -2 gives 7.
            val p = if (pos < 0) rv.adapter!!.itemCount + pos else pos
            rv.scrollToPosition(p)
            shadowOf(Looper.getMainLooper()).idle()
            v = rv.findViewHolderForAdapterPosition(p)?.itemView
            v != null
        }
        return v!!
    }

    /**
     * Waits for the given text to become the latest toast, not just any toast.
     */
    private fun toast(text: String) = waitUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Checks the class of the next started intent and builds that activity from the same intent,
     * so its extras carry over.
     */
    private fun <T : android.app.Activity> follow(from: android.app.Activity, cls: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    private fun sendDialog(a: ModelDetailActivity): android.app.Dialog {
        // The send-diamond button sits in the guard rank row at position 1; the dialog it shows is
        // the latest one.
        row(rv(a, R.id.rvAlbums), 1).findViewById<View>(R.id.btnSendDiamond).performClick()
        return ShadowDialog.getLatestDialog()
    }

    @Test fun profileCollectAndGuardRankPages() {
        val user = TestSupport.signIn()
        synchronized(backend) { backend.models.first { it.id == "1" }.views = 99_999 }
        // The screen is reached through the hot model list, as TestSupport.openFromHot sets it up.
        val a = open(TestSupport.openFromHot(2, HotModelFragment::class.java))
        val list = rv(a, R.id.rvAlbums)
        waitUntil("profile") { (a.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)).title == "林小雨" }
        assertTrue(texts(row(list, 0)).containsAll(listOf("林小雨", "160cm", "平面模特")))

        // The collect button toggles: the first tap adds "1" to the user's collected models, and
        // the second tap removes it.
        row(list, 0).findViewById<View>(R.id.btnCollect).performClick()
        toast("已收藏")
        assertTrue("1" in user.collectedModels)
        row(list, 0).findViewById<View>(R.id.btnCollect).performClick()
        toast("已取消收藏")
        assertFalse("1" in user.collectedModels)

        waitUntil("guard rank") { texts(row(list, 1)).contains("前10名为模特打榜") }
        val guard = row(list, 1)
        guard.findViewById<View>(R.id.tvViewRank).performClick()
        assertEquals(DiamondRankActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The rank card lists 10 guardians inline, and the visible see-more link leads to the full
        // list.
        assertEquals(10, guard.findViewById<android.view.ViewGroup>(R.id.rankListContainer).childCount)
        guard.findViewById<View>(R.id.tvSeeMore).apply { assertEquals(View.VISIBLE, visibility) }.performClick()

        val detail = follow(a, GuardRankDetailActivity::class.java)
        assertEquals("林小雨的守护榜", detail.findViewById<TextView>(R.id.tv_title).text.toString())
        val ranks = rv(detail, R.id.rv_list)
        // The first page holds 10 guardians, and the no-more label stays hidden until the last
        // page brings the total to 12.
        waitUntil("first page") { ranks.adapter?.itemCount == 10 }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tv_no_more).visibility)
        waitUntil("last page") { ranks.scrollBy(0, 10_000); detail.findViewById<View>(R.id.tv_no_more).visibility == View.VISIBLE }
        assertEquals(12, ranks.adapter!!.itemCount)
    }

    @Test fun sendDiamondsReloadsTheRank() {
        val user = TestSupport.signIn(coins = 2000)
        try {
            val a = openModel("1")
            waitUntil("guard rank") { texts(row(rv(a, R.id.rvAlbums), 1)).contains("前10名为模特打榜") }
            val d = sendDialog(a)
            // Starting from 1, two plus taps give 3 at 10 points each, so the total reads 30.
            d.findViewById<View>(R.id.btnPlus).performClick()
            d.findViewById<View>(R.id.btnPlus).performClick()
            assertEquals("合计：30 积分", d.findViewById<TextView>(R.id.tvTotalCost).text.toString())
            // Typing 100 replaces the count, so the gift costs 1000 and the balance drops from
            // 2000 to 1000.
            d.findViewById<EditText>(R.id.etRingNum).setText("100")
            d.findViewById<View>(R.id.btnConfirm).performClick()
            // The confirm button is disabled while the request is under way.
            assertFalse(d.findViewById<View>(R.id.btnConfirm).isEnabled)
            toast("赠送成功！")
            assertFalse(d.isShowing)
            assertEquals(1000L, user.coins)
            waitUntil("reloaded rank") {
                val first = row(rv(a, R.id.rvAlbums), 1).findViewById<android.view.ViewGroup>(R.id.rankListContainer).getChildAt(0)
                // The reloaded rank must put this user first, with the crown and 100 diamonds.
                texts(first).containsAll(listOf("👑", user.nickname, "100钻"))
            }
        } finally {
            // The gift would otherwise stay in the backend's diamond map for model "1" and change
            // the rank that other tests see.
            synchronized(backend) { backend.diamonds["1"]?.remove(user.id) }
        }
    }

    @Test fun albumsAndSeeAll() {
        TestSupport.signIn()
        val a = openModel("1")
        val list = rv(a, R.id.rvAlbums)
        // 9 rows: profile, rank, album header, 4 albums, footer and the confession section.
        waitUntil("albums") { list.adapter!!.itemCount == 9 }
        assertTrue(texts(row(list, 2)).contains("图集作品"))
        row(list, 3).performClick()
        // Row 3 is the first album, whose id is "11".
        assertEquals("11", shadowOf(a).nextStartedActivity.getStringExtra("album_id"))

        val footer = row(list, 7) as TextView
        assertEquals("查看全部 >", footer.text.toString())
        footer.performClick()
        val all = follow(a, ModelAlbumsActivity::class.java)
        assertEquals("林小雨的作品", all.findViewById<TextView>(R.id.tv_title).text.toString())
        val grid = rv(all, R.id.rv_albums)
        // The grid first shows 11 items, and scrolling to the end loads one more until its last
        // row is the no-more footer.
        waitUntil("first page") { grid.adapter?.itemCount == 11 }
        waitUntil("second page") { grid.scrollBy(0, 10_000); grid.adapter?.itemCount == 12 }
        assertEquals("没有更多了", (row(grid, -1) as TextView).text.toString())
    }

    @Test fun confessionsReadAndPosted() {
        TestSupport.signIn()
        val a = openModel("1")
        val list = rv(a, R.id.rvAlbums)
        // The confession section is the last row; it is waited for until a confession already in
        // the backend shows.
        waitUntil("confessions") { texts(row(list, -1)).contains("永远支持你！❤❤❤") }
        val section = row(list, -1)
        val input = section.findViewById<EditText>(R.id.etComment)
        input.setText("  加油，一直支持！ ")
        // The counter counts the untrimmed text: 2 spaces + 8 characters + 1 space = 11, and 200 -
        // 11 = 189.
        assertEquals("剩余可输入189字", section.findViewById<TextView>(R.id.tvCharCount).text.toString())
        section.findViewById<View>(R.id.btnSubmit).performClick()
        toast("告白成功")
        // The stored confession is trimmed and is saved under the model id with type "1".
        assertTrue(backend.comments.any { it.productId == "1" && it.type == "1" && it.content == "加油，一直支持！" })
        waitUntil("reloaded") { texts(row(list, -1)).contains("加油，一直支持！") }
    }

    @Test fun diamondCountChecksAndNoCoins() {
        val user = TestSupport.signIn(coins = 0)
        val a = openModel("1")
        waitUntil("guard rank") { texts(row(rv(a, R.id.rvAlbums), 1)).contains("前10名为模特打榜") }
        val d = sendDialog(a)
        val count = d.findViewById<EditText>(R.id.etRingNum)
        // Minus does not go below 1, and one ring costs 10.
        d.findViewById<View>(R.id.btnMinus).performClick()
        assertEquals("1", count.text.toString())
        assertEquals("合计：10 积分", d.findViewById<TextView>(R.id.tvTotalCost).text.toString())
        val shown = ShadowToast.shownToastCount()
        count.setText("abc")
        d.findViewById<View>(R.id.btnConfirm).performClick()
        // A count that is not a number shows no toast at all.
        assertEquals(shown, ShadowToast.shownToastCount())
        // Both 0 and 1000001 fall outside 1..1,000,000 and give the range toast.
        for (n in listOf("0", "1000001")) {
            count.setText(n)
            d.findViewById<View>(R.id.btnConfirm).performClick()
            assertEquals("数量范围为 1 - 1,000,000", ShadowToast.getTextOfLatestToast())
        }
        count.setText("5")
        d.findViewById<View>(R.id.btnConfirm).performClick()
        toast("余额不足，请先充值")
        // With no coins, the dialog stays open, confirm is enabled again, and no diamonds are
        // recorded.
        assertTrue(d.isShowing)
        assertTrue(d.findViewById<View>(R.id.btnConfirm).isEnabled)
        assertFalse(backend.diamonds["1"]!!.containsKey(user.id))
    }

    @Test fun shortAndEmptyRanksAndConfessionGate() {
        // Clearing user_prefs leaves no signed-in user, so the confession input is disabled and
        // submitting opens the login screen.
        app.getSharedPreferences("user_prefs", 0).edit().clear().commit()
        val a = openModel("4")
        val list = rv(a, R.id.rvAlbums)
        // Model "4" has no guardians, and its rank detail page shows its empty layout.
        waitUntil("empty rank") { texts(row(list, 1)).contains("暂无守护者") }
        row(list, 1).findViewById<View>(R.id.tvViewRank).performClick()
        assertEquals(DiamondRankActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val section = row(list, -1)
        assertFalse(section.findViewById<EditText>(R.id.etComment).isEnabled)
        assertEquals(View.VISIBLE, section.findViewById<View>(R.id.tvLoginTip).visibility)
        section.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        val detail = Robolectric.buildActivity(GuardRankDetailActivity::class.java,
            Intent(app, GuardRankDetailActivity::class.java).putExtra("model_id", "4")).setup().get()
        waitUntil("empty page") { detail.findViewById<View>(R.id.layout_empty).visibility == View.VISIBLE }

        TestSupport.signIn()
        val b = openModel("2")
        val list2 = rv(b, R.id.rvAlbums)
        waitUntil("short rank") { texts(row(list2, 1)).contains("前10名为模特打榜") }
        // Model "2" has fewer guardians than fill the inline list, so see-more is hidden.
        assertEquals(View.GONE, row(list2, 1).findViewById<View>(R.id.tvSeeMore).visibility)
        val input = row(list2, -1).findViewById<EditText>(R.id.etComment)
        // A whitespace-only confession is refused, and so are 201 characters, which is one over
        // the 200 limit.
        input.setText("   ")
        row(list2, -1).findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("请输入告白内容", ShadowToast.getTextOfLatestToast())
        input.setText("爱".repeat(201))
        row(list2, -1).findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("告白不能超过200字", ShadowToast.getTextOfLatestToast())
    }

    /** The footer states of the first page. */
    @Test fun modelAlbumsFirstPageStates() {
        // Model "99" has no albums, so its grid shows 暂无作品, while model "5" fits on one page and
        // shows 没有更多了.
        synchronized(backend) { backend.models += Model("99", "新人", "学生", "165cm", "2000-01-01", 0, 0) }
        try {
            for ((id, text) in listOf("99" to "暂无作品", "5" to "没有更多了")) {
                val a = Robolectric.buildActivity(ModelAlbumsActivity::class.java,
                    Intent(app, ModelAlbumsActivity::class.java).putExtra("model_id", id)).setup().get()
                val grid = rv(a, R.id.rv_albums)
                waitUntil("footer $text") { grid.adapter != null && (row(grid, -1) as TextView).let { it.visibility == View.VISIBLE && it.text == text } }
            }
        } finally {
            // The added model is removed even when an assertion fails, so it cannot leak into
            // later tests.
            synchronized(backend) { backend.models.removeIf { it.id == "99" } }
        }
    }

    /** Rank rows bound after scrolling keep no top-3 style. */
    @Test fun recycledRankRowsLoseTopThreeStyle() {
        // These are the card and name colours a plain rank row must have.
        val plain = ContextCompat.getColor(app, R.color.text_primary)
        val cardBg = ContextCompat.getColor(app, R.color.card_bg)
        val guard = Robolectric.buildActivity(GuardRankDetailActivity::class.java,
            Intent(app, GuardRankDetailActivity::class.java).putExtra("model_id", "1")).setup().get()
        val diamond = Robolectric.buildActivity(DiamondRankActivity::class.java).setup().get()
        for (list in listOf(rv(guard, R.id.rv_list), rv(diamond, R.id.recyclerView))) {
            waitUntil("ranks") { (list.adapter?.itemCount ?: 0) >= 10 }
            // Scrolling in small steps with idling in between makes the list recycle holders and
            // bind them again at new positions.
            repeat(6) { list.scrollBy(0, 150); shadowOf(Looper.getMainLooper()).idle() }
            var checked = 0
            for (i in 0 until list.childCount) {
                val card = list.getChildAt(i) as MaterialCardView
                // Rows whose rank text is not a number, such as the crown at position 0, keep
                // their own style and are skipped.
                if (card.findViewById<TextView>(R.id.tvRank).text.toString().toIntOrNull() == null) continue
                assertEquals(0, card.strokeWidth)
                assertEquals(cardBg, card.cardBackgroundColor.defaultColor)
                assertEquals(plain, card.findViewById<TextView>(R.id.tvName).currentTextColor)
                checked++
            }
            // At least one numbered row must have been checked, so the loop cannot pass while
            // checking nothing.
            assertTrue(checked > 0)
        }
    }

    /** The diamond rank list shows again when its view is made again. */
    @Test fun diamondRankListComesBackWithItsView() {
        val a = Robolectric.buildActivity(DiamondRankActivity::class.java).setup().get()
        val rank = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        waitUntil("ranks") { (rv(a, R.id.recyclerView).adapter?.itemCount ?: 0) > 0 }
        // Detaching and attaching the rank fragment destroys its view and makes it again, so the
        // list is looked up afresh afterwards.
        a.supportFragmentManager.beginTransaction().detach(rank).commitNow()
        a.supportFragmentManager.beginTransaction().attach(rank).commitNow()
        TestSupport.settle()
        val list = rv(a, R.id.recyclerView)
        waitUntil("ranks again") { list.findViewHolderForAdapterPosition(0) != null }
        assertEquals("👑", texts(list.getChildAt(0)).first())
    }
}
