/*
 * Drives the settings area and the avatar flow under Robolectric: password change, display mode,
 * image cache clearing, logout, and choosing or taking a picture that is cropped and uploaded.
 * Screens are reached by following the intent the previous screen started, and follow checks that
 * the intent targets the expected class before building it. Activity results are passed back by
 * hand with receiveResult, so each step of the avatar chain (edit, preview, pick or camera, crop)
 * is driven in order. Static state in FileProvider, AppCompatDelegate and Coil's image loader
 * outlives a single test, so tests clear it or wait for it to settle before asserting.
 */
package com.galralia.meituhai

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.FileProvider
import coil.Coil
import coil.annotation.ExperimentalCoilApi
import coil.util.CoilUtils
import com.github.chrisbanes.photoview.PhotoView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val backend = TestSupport.backend
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls getSharedPreferences again rather than holding one reference
     * from construction.
     */
    private val prefs get() = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    @Before fun setUp() {
        backend.reset()
        // FileProvider keeps the first root it saw per authority; an earlier test's cache folder is not this one's.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Asserts that the intent targets cls, then runs setup, which creates, starts and resumes the
     * activity. A null intent, or one without a component, fails here through !!.
     */
    private fun <T : Activity> follow(intent: Intent?, cls: Class<T>): ActivityController<T> {
        assertEquals(cls.name, intent!!.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup()
    }

    private fun settings() = follow(TestSupport.openFromProfile(R.id.menu_settings), SettingsActivity::class.java)

    /** The main screen with the 我的 tab shown, and the tab's view. */
    private fun profileTab(): Pair<ActivityController<MainActivity>, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_profile
        // Idling the main looper lets the tab switch's fragment transaction commit, so the profile
        // fragment has a view.
        shadowOf(Looper.getMainLooper()).idle()
        // The fragment is found by its tag, "profile"; requireView throws if its view has not been
        // created.
        return main to main.get().supportFragmentManager.findFragmentByTag("profile")!!.requireView()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun toast(text: String) = TestSupport.waitUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text }
    private fun uploads() = synchronized(backend) { backend.uploads.keys.toSet() }
    /**
     * The data of the last Coil request made for view, which is the URL it was asked to show, or
     * null if nothing was loaded.
     */
    private fun shownUrl(view: ImageView) = CoilUtils.result(view)?.request?.data

    @Test fun changePasswordFromSettings() {
        val user = TestSupport.signIn()
        val settings = settings().get()
        settings.click(R.id.btn_change_password)
        val screen = follow(shadowOf(settings).nextStartedActivity, ChangePasswordActivity::class.java).get()
        screen.findViewById<EditText>(R.id.etOldPassword).setText("123456")
        // The new password has spaces around it yet matches the confirmation, and the backend ends
        // up with abc789, so the input is trimmed before it is compared and sent.
        screen.findViewById<EditText>(R.id.etNewPassword).setText(" abc789 ")
        screen.findViewById<EditText>(R.id.etConfirmPassword).setText("abc789")
        screen.click(R.id.btnChangePassword)
        // Read before the reply arrives: while the request is out, the button shows its busy
        // label.
        assertEquals("修改中...", screen.text(R.id.btnChangePassword))
        toast("密码修改成功")
        assertTrue(screen.isFinishing)
        assertEquals("abc789", synchronized(backend) { user.password })
    }

    @Test fun passwordChecksStopAtTheFirstFaultAndWrongOldPasswordKeepsTheForm() {
        val user = TestSupport.signIn()
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        val tils = listOf(R.id.tilOldPassword, R.id.tilNewPassword, R.id.tilConfirmPassword)
        // Fills the old, new and confirm fields in that order from input, then presses the button.
        fun submit(vararg input: String) {
            listOf(R.id.etOldPassword, R.id.etNewPassword, R.id.etConfirmPassword)
                .forEachIndexed { i, id -> screen.findViewById<EditText>(id).setText(input[i]) }
            screen.click(R.id.btnChangePassword)
        }
        // Each case breaks one rule, and the checks run in this order: old empty, new blank, new
        // under 6 after trimming (" 12345 " gives 5), new over 20, confirmation blank, mismatch,
        // and new equal to old after trimming ("123456 "). The pair names the layout that must
        // show the error and the error's text.
        listOf(
            listOf("", "abcdef", "abcdef") to (R.id.tilOldPassword to "请输入旧密码"),
            listOf("123456", "   ", "") to (R.id.tilNewPassword to "请输入新密码"),
            listOf("123456", " 12345 ", " 12345 ") to (R.id.tilNewPassword to "密码长度不能少于6位"),
            listOf("123456", "a".repeat(21), "a".repeat(21)) to (R.id.tilNewPassword to "密码长度不能超过20位"),
            listOf("123456", "abcdef", " ") to (R.id.tilConfirmPassword to "请再次输入新密码"),
            listOf("123456", "abcdef", "abcdeg") to (R.id.tilConfirmPassword to "两次输入的密码不一致"),
            listOf("123456", "123456 ", "123456") to (R.id.tilNewPassword to "新密码不能与旧密码相同")
        ).forEach { (input, error) ->
            submit(*input.toTypedArray())
            // All three layouts are compared, so an error from the previous case must be cleared;
            // input.toString() labels a failing case.
            assertEquals(input.toString(), tils.map { if (it == error.first) error.second else null },
                tils.map { screen.findViewById<TextInputLayout>(it).error?.toString() })
            // A local check failure sends no request, so the button keeps its idle label.
            assertEquals("确认修改", screen.text(R.id.btnChangePassword))
        }

        // Twenty characters passes the length check, so this reaches the backend, which refuses
        // the wrong old password.
        submit("654321", "a".repeat(20), "a".repeat(20))
        toast("原密码错误")
        assertEquals("确认修改", screen.text(R.id.btnChangePassword))
        assertTrue(screen.findViewById<View>(R.id.btnChangePassword).isEnabled)
        assertFalse(screen.isFinishing)
        // The refused change leaves the stored password as it was.
        assertEquals("123456", synchronized(backend) { user.password })
    }

    /**
     * One display choice: the option to tap, its check mark, the stored ThemeHelper mode, the
     * expected AppCompat night mode, the expected configuration night bits, and the label.
     */
    private data class Mode(val option: Int, val check: Int, val mode: Int, val night: Int, val uiNight: Int, val name: String)

    @Test fun displayModeIsStoredAppliedAndShown() {
        // A new night mode recreates every activity AppCompat lists; drop the earlier tests' ones
        // (Robolectric keeps them) so only this test's screens are recreated.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        TestSupport.signIn()
        val ctl = settings()
        /**
         * With no mode stored, the screen shows the follow-system label.
         */
        assertEquals("跟随系统", ctl.get().text(R.id.tv_current_mode))
        val modes = listOf(
            Mode(R.id.option_dark, R.id.iv_check_dark, ThemeHelper.MODE_DARK, AppCompatDelegate.MODE_NIGHT_YES, Configuration.UI_MODE_NIGHT_YES, "深色模式"),
            Mode(R.id.option_light, R.id.iv_check_light, ThemeHelper.MODE_LIGHT, AppCompatDelegate.MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_NO, "浅色模式"),
            Mode(R.id.option_follow_system, R.id.iv_check_system, ThemeHelper.MODE_FOLLOW_SYSTEM,
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, Configuration.UI_MODE_NIGHT_NO, "跟随系统")
        )
        /**
         * Tracks which check mark the sheet should show, starting with follow-system.
         */
        var checked = R.id.iv_check_system
        for (m in modes) {
            ctl.get().click(R.id.btn_display)
            val sheet = ShadowDialog.getLatestDialog()
            // Only the previously chosen mode's check mark is visible.
            assertEquals(modes.map { it.check == checked }, modes.map { sheet.findViewById<View>(it.check).visibility == View.VISIBLE })
            sheet.findViewById<View>(m.option).performClick()
            // Idling lets the sheet close and the new night mode apply before the configuration is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(sheet.isShowing)
            assertEquals(m.mode, ThemeHelper.getMode(app))
            assertEquals(m.night, AppCompatDelegate.getDefaultNightMode())
            assertEquals(m.uiNight, ctl.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
            assertEquals(m.name, ctl.get().text(R.id.tv_current_mode))
            checked = m.check
        }
    }

    @OptIn(ExperimentalCoilApi::class)
    @Test fun clearImageCacheShowsItsSizeAndEmptiesIt() {
        TestSupport.signIn()
        val (main, profile) = profileTab()
        profile.findViewById<View>(R.id.menu_settings).performClick()
        val intent = shadowOf(main.get()).nextStartedActivity
        // The main screen goes, which cancels its picture loads; once the cache stays still it holds
        // 3000 bytes on disk and nothing in memory.
        main.pause().stop().destroy()
        val loader = Coil.imageLoader(app)
        var last = -1L
        var since = 0L
        TestSupport.waitUntil("image cache still", 20_000) {
            // Disk plus memory cache size; loads still in flight keep changing it.
            val size = loader.diskCache!!.size + loader.memoryCache!!.size
            if (size != last) { last = size; since = System.currentTimeMillis() }
            // since resets on every change, so the wait ends once the size has held still for over
            // a second, and fails after 20 seconds.
            System.currentTimeMillis() - since > 1000
        }
        loader.memoryCache!!.clear()
        loader.diskCache!!.clear()
        // Both caches are emptied, then one 3000-byte entry is written under key settings-test and
        // committed, so the screen has a known size to show.
        loader.diskCache!!.openEditor("settings-test")!!.apply { File(data.toString()).writeBytes(ByteArray(3000)) }.commit()

        val settings = follow(intent, SettingsActivity::class.java).get()
        // The shown size uses the platform's short file-size format for 3000 bytes.
        assertEquals(Formatter.formatShortFileSize(settings, 3000), settings.text(R.id.tv_cache_size))
        settings.click(R.id.btn_clear_cache)
        toast("缓存已清除")
        assertEquals(Formatter.formatShortFileSize(settings, 0), settings.text(R.id.tv_cache_size))
        // Clearing removes the written entry from the disk cache.
        assertNull(loader.diskCache!!.openSnapshot("settings-test"))
    }

    @Test fun logOutClearsTheAccountAndOpensLogin() {
        TestSupport.signIn()
        val settings = settings().get()
        settings.click(R.id.btn_logout)
        val login = shadowOf(settings).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // Masking keeps extra flags on the intent from failing the test; both flags are needed so
        // login starts in a fresh task.
        assertEquals(flags, login.flags and flags)
        // Logout removes every entry from user_prefs.
        assertTrue(prefs.all.isEmpty())
        assertTrue(settings.isFinishing)
    }

    /**
     * Opening the preview toolbar's more item shows a dialog, and button is tapped inside it.
     */
    private fun action(preview: Activity, button: Int) {
        preview.findViewById<MaterialToolbar>(R.id.toolbarOverlay).menu.performIdentifierAction(R.id.menu_more, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
    }

    @Test fun chosenPictureIsCroppedUploadedOnceAndShownOnTheProfile() {
        val user = TestSupport.signIn()
        val (mainCtl, profile) = profileTab()
        profile.findViewById<View>(R.id.user_info_container).performClick()
        val edit = follow(shadowOf(mainCtl.get()).nextStartedActivity, ProfileEditActivity::class.java).get()
        // The main screen is paused and stopped, as when the edit screen covers it; it is resumed
        // at the end to check that it shows the new avatar.
        mainCtl.pause().stop()

        edit.click(R.id.layout_avatar)
        val toPreview = shadowOf(edit).nextStartedActivityForResult
        val preview = follow(toPreview.intent, AvatarPreviewActivity::class.java).get()
        action(preview, R.id.btn_choose_photo)
        val pick = shadowOf(preview).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picture = File(app.cacheDir, "picked.jpg")
        // A 300×200 JPEG in the cache directory, shared through the app's FileProvider, is
        // returned as the picked picture.
        ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", picture)
        val picked = FileProvider.getUriForFile(app, "com.galralia.meituhai.fileprovider", picture)
        // Returning it as the pick result makes the preview start the crop screen.
        shadowOf(preview).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))

        val toCrop = shadowOf(preview).nextStartedActivityForResult
        val crop = follow(toCrop.intent, ImageCropActivity::class.java).get()
        // The crop can only be confirmed once PhotoView has laid out the picture.
        TestSupport.waitUntil("picture shown") { crop.findViewById<PhotoView>(R.id.photo_view).displayRect != null }
        val before = uploads()
        crop.click(R.id.btn_done)
        TestSupport.waitUntil("upload") { crop.isFinishing }
        // Exactly one new upload path appears while cropping.
        val path = (uploads() - before).single()
        val sent = ImageIO.read(synchronized(backend) { backend.uploads[path]!! }.inputStream())
        // The uploaded picture is 100×100 even though the source is 300×200.
        assertEquals(100 to 100, sent.width to sent.height)
        // The public URL is the backend's base URL joined to the upload path minus its first
        // character.
        val url = backend.baseUrl + path.drop(1)

        // Results go back step by step: from crop to preview, which finishes, then from preview to
        // edit, which saves the profile.
        shadowOf(preview).receiveResult(toCrop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        assertTrue(preview.isFinishing)
        shadowOf(edit).receiveResult(toPreview.intent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        toast("保存成功")
        assertEquals(url, prefs.getString("avatar", null))
        assertEquals(url, synchronized(backend) { user.avatar })
        // Saving the profile reuses the uploaded URL, so there is still only one new upload.
        assertEquals(setOf(path), uploads() - before)
        TestSupport.waitUntil("new avatar on the edit screen") { shownUrl(edit.findViewById(R.id.iv_avatar)) == url }

        edit.finish()
        mainCtl.restart().resume()
        TestSupport.waitUntil("new avatar on the profile") { shownUrl(profile.findViewById(R.id.iv_avatar)) == url }
    }

    /**
     * The preview is built without an intent, so at first there is no picture to save.
     */
    @Test fun takenPhotoSurvivesRecreationAndCancelledStepsChangeNothing() {
        val ctl = Robolectric.buildActivity(AvatarPreviewActivity::class.java).setup()
        action(ctl.get(), R.id.btn_save_image)
        assertEquals("暂无可保存的图片", ShadowToast.getTextOfLatestToast())

        action(ctl.get(), R.id.btn_choose_photo)
        val pick = shadowOf(ctl.get()).nextStartedActivityForResult
        shadowOf(ctl.get()).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick starts nothing further.
        assertNull(shadowOf(ctl.get()).nextStartedActivityForResult)

        action(ctl.get(), R.id.btn_take_photo)
        val camera = shadowOf(ctl.get()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The camera is told to write into a URI from the app's FileProvider.
        val output = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.galralia.meituhai.fileprovider", output.authority)
        // Recreating before the camera answers checks that the output URI survives, because the
        // camera result carries no data.
        ctl.recreate()
        shadowOf(ctl.get()).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val toCrop = shadowOf(ctl.get()).nextStartedActivityForResult
        // The crop receives that same output URI as the string extra image_uri.
        assertEquals(output.toString(), toCrop.intent.getStringExtra("image_uri"))

        val before = uploads()
        val crop = follow(toCrop.intent, ImageCropActivity::class.java).get()
        crop.click(R.id.btn_cancel)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).resultCode)
        shadowOf(ctl.get()).receiveResult(toCrop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // A cancelled crop leaves the preview open and sends no upload.
        assertFalse(ctl.get().isFinishing)
        assertEquals(before, uploads())
    }
}
