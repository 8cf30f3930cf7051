/*
 * Drives VideoDetailActivity under Robolectric against the shared Backend. It checks what a viewer
 * sees before buying, buying with coins, full-screen playback and reading and posting comments.
 * Each test starts from reset seed data and signs in a fresh user through TestSupport, so balances
 * and purchases never carry over between tests. The backend answers on its own threads, so every
 * check that depends on a reply goes through waitUntil, which idles the main looper between polls.
 */
package com.galralia.meituhai

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.galralia.meituhai.TestSupport.texts
import com.galralia.meituhai.TestSupport.waitUntil
import com.galralia.meituhai.fragment.HotVideoFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VideoJobsTest {
    private val backend = TestSupport.backend
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Restores the seed catalogue and drops accounts, tokens and purchases before each test, which
     * is why every test signs in anew.
     */
    @Before
    fun seed() = backend.reset()

    private fun openVideo(id: String) = open(Intent(app, VideoDetailActivity::class.java).putExtra("video_id", id))

    /**
     * Builds the activity through its whole lifecycle, then treats the progress bar turning GONE
     * as the sign that the detail request has been answered.
     */
    private fun open(intent: Intent): VideoDetailActivity {
        val a = Robolectric.buildActivity(VideoDetailActivity::class.java, intent).setup().get()
        waitUntil("video detail") { a.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return a
    }

    private fun <T : View> VideoDetailActivity.v(id: Int): T = findViewById(id)
    private fun text(a: VideoDetailActivity, id: Int) = a.v<TextView>(id).text.toString()
    private fun shown(a: VideoDetailActivity, id: Int) = a.v<View>(id).visibility == View.VISIBLE
    /**
     * Polls instead of reading once, because the toast follows a reply that arrives on a backend
     * thread.
     */
    private fun toast(text: String) = waitUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text }

    /** Taps the bottom bar's subscribe button and answers the confirm dialog; returns its message. */
    private fun subscribe(a: VideoDetailActivity, confirm: Boolean = true): String {
        a.v<View>(R.id.btn_subscribe_bar).performClick()
        // The confirm dialog is taken as the most recently shown AlertDialog, and its message is
        // read before a button closes it.
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val msg = shadowOf(d).message.toString()
        d.getButton(if (confirm) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        return msg
    }

    @Test fun detailsAndWhatANonBuyerSees() {
        TestSupport.signIn(level = 1)
        // Locks the backend because its handler changes state under the same monitor. With 888,888
        // views, video 1 tops the hot list, since other seed videos stay below 40,000, so it is
        // the first card opened next. 888,888 / 10,000 = 88.89 is expected to read as 88.9万.
        synchronized(backend) { backend.videos.first { it.id == "1" }.views = 888_888 }
        val a = open(TestSupport.openFromHot(1, HotVideoFragment::class.java))
        assertEquals(text(a, R.id.tvVideoTitle), a.v<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title.toString())
        // Seed video 1 belongs to model 1, 林小雨, whose job is the first one in the seed list; the
        // video has level 0 and costs 10 coins.
        assertTrue(text(a, R.id.tvVideoTitle).endsWith("林小雨"))
        assertEquals("林小雨", text(a, R.id.tvModelName))
        assertEquals("平面模特", text(a, R.id.tvModelJob))
        assertEquals("88.9万次播放", text(a, R.id.tvVideoViews))
        assertTrue(shown(a, R.id.vipOverlay) && !shown(a, R.id.ivFullscreen))
        assertEquals("订阅后观看", text(a, R.id.tv_vip_hint))
        assertEquals("需支付 10 积分", text(a, R.id.tv_price_bar))
        assertTrue(shown(a, R.id.btn_subscribe_bar) && !shown(a, R.id.btn_join_vip_bar))
        a.v<View>(R.id.ivModelAvatar).performClick()
        assertEquals("1", shadowOf(a).nextStartedActivity.getStringExtra("model_id"))

        // The user has level 1. Video 2 needs level 1, so an equal level still offers buying;
        // video 3 needs level 2 and shows the upgrade path instead.
        val equal = openVideo("2")
        assertTrue(shown(equal, R.id.btn_subscribe_bar) && !shown(equal, R.id.btn_join_vip_bar))

        val locked = openVideo("3")
        assertEquals("等级不足", text(locked, R.id.tv_price_bar))
        assertEquals("升级VIP后可订阅", text(locked, R.id.tv_vip_hint))
        assertTrue(shown(locked, R.id.btn_join_vip_bar) && !shown(locked, R.id.btn_subscribe_bar))
        locked.v<View>(R.id.btn_join_vip_bar).performClick()
        assertEquals(RechargeActivity::class.java.name, shadowOf(locked).nextStartedActivity.component!!.className)
    }

    @Test fun buyWithCoinsThenPlayFullscreenAndBack() {
        val user = TestSupport.signIn(coins = 100)
        val a = openVideo("1")
        // 100 coins minus video 1's price of 10 leaves the 90 checked below.
        assertEquals("确认支付 10 积分订阅此视频？", subscribe(a))
        toast("订阅成功")
        waitUntil("playable") { !shown(a, R.id.subscribe_bar) && !shown(a, R.id.vipOverlay) && shown(a, R.id.ivFullscreen) }
        assertEquals(90L, user.coins)
        val inline = a.v<PlayerView>(R.id.playerView)
        val player = inline.player!!
        // The backend returns a playable URL only for a bought video, so this URL also shows that
        // the purchase reached the server.
        assertEquals("${backend.baseUrl}video/1.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // the player's thread waits on Robolectric's clock, so it is advanced while waiting
        waitUntil("player ready", 30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); player.playbackState == Player.STATE_READY }
        assertTrue(shown(a, R.id.playerView) && a.v<View>(R.id.ivVideoCover).visibility == View.INVISIBLE && !shown(a, R.id.ivPlayButton))

        // The same player object is expected to move into the dialog's PlayerView, leaving the
        // inline view empty, and to be handed back on exit; no second player is created.
        a.v<View>(R.id.ivFullscreen).performClick()
        val full = ShadowDialog.getLatestDialog()
        assertTrue(full.isShowing)
        assertSame(player, full.findViewById<PlayerView>(R.id.fullscreenPlayerView).player)
        assertNull(inline.player)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        assertFalse(shown(a, R.id.toolbar))

        full.findViewById<View>(R.id.iv_exit).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(full.isShowing)
        assertSame(player, inline.player)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        assertTrue(shown(a, R.id.toolbar) && shown(a, R.id.playerContainer))
    }

    @Test fun buyingRefusedCancelledFreeAndAlreadyOwned() {
        val user = TestSupport.signIn(coins = 5)
        val a = openVideo("1")
        // The cancelled dialog must send nothing. The confirmed one meets 5 coins against a price
        // of 10, so the server refuses, coins stay at 5 and the button stays enabled for a retry.
        subscribe(a, confirm = false)
        subscribe(a)
        toast("余额不足")
        assertTrue(a.v<View>(R.id.btn_subscribe_bar).isEnabled && shown(a, R.id.subscribe_bar))
        assertEquals(5L, user.coins)

        // Marking the video bought on the server makes the next buy come back as already bought;
        // playback is then expected to unlock without any charge.
        synchronized(backend) { user.boughtVideos += "1" }
        subscribe(a)
        toast("已经购买过了")
        waitUntil("playable") { !shown(a, R.id.subscribe_bar) }
        assertEquals(5L, user.coins)

        // Seed video 25 has level 0 and costs 0 coins (price index 25 % 5 = 0), so the dialog uses
        // the free wording and the purchase is still recorded.
        assertEquals("确认0积分订阅此视频？", subscribe(openVideo("25")))
        toast("订阅成功")
        assertTrue("25" in user.boughtVideos)
    }

    @Test fun commentsReadAndPosted() {
        TestSupport.signIn()
        val a = openVideo("1")
        val list = a.v<ViewGroup>(R.id.commentListContainer)
        // Video 1 has three seed comments of type 3, and the backend lists them newest id first.
        waitUntil("comments") { list.childCount == 3 }
        assertTrue(texts(list).contains("支持支持"))
        a.v<EditText>(R.id.etComment).setText("画面很清晰")
        // 200 minus the 5 characters of 画面很清晰 leaves 195.
        assertEquals("剩余可输入195字", text(a, R.id.tvCharCount))
        a.v<View>(R.id.btnSubmit).performClick()
        toast("评论成功")
        assertTrue(backend.comments.any { it.productId == "1" && it.type == "3" && it.content == "画面很清晰" })
        // The new comment has the highest id, so after the reload it is expected as the first row.
        waitUntil("reloaded") { list.childCount == 4 && texts(list.getChildAt(0)).contains("画面很清晰") }
    }

    @Test fun commentGateAndChecks() {
        // Clearing the saved login leaves the screen in guest mode. Video 4 has no seed comments
        // of type 3, so the empty text shows.
        app.getSharedPreferences("user_prefs", 0).edit().clear().commit()
        val guest = openVideo("4")
        waitUntil("empty") { shown(guest, R.id.tvEmptyComment) }
        assertFalse(guest.v<EditText>(R.id.etComment).isEnabled)
        assertTrue(shown(guest, R.id.tvLoginTip))
        guest.v<View>(R.id.btnSubmit).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)

        TestSupport.signIn()
        val a = openVideo("4")
        // The blank text and the 201-character text (200 − 201 = −1) are read back from the toast
        // at once, without waiting, so both are refused before any request; the last line confirms
        // that nothing reached the backend.
        a.v<EditText>(R.id.etComment).setText(" ")
        a.v<View>(R.id.btnSubmit).performClick()
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast())
        a.v<EditText>(R.id.etComment).setText("好".repeat(201))
        assertEquals("剩余可输入-1字", text(a, R.id.tvCharCount))
        a.v<View>(R.id.btnSubmit).performClick()
        assertEquals("评论不能超过200字", ShadowToast.getTextOfLatestToast())
        assertFalse(backend.comments.any { it.productId == "4" && it.type == "3" })
    }
}
