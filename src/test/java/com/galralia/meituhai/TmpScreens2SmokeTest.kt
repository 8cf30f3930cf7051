package com.galralia.meituhai

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")

class TmpScreens2SmokeTest {
    private val be = Backend.shared()
    private val app = RuntimeEnvironment.getApplication()

    private fun idle(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
    }

    private fun login() {
        be.reset()
        be.tokens["tok1"] = 1L
        app.getSharedPreferences("user_prefs", 0).edit().putString("token", "tok1").commit()
    }

    @Test fun settings() {
        login()
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        println("mode=${a.findViewById<TextView>(R.id.tv_current_mode).text} cache=${a.findViewById<TextView>(R.id.tv_cache_size).text}")
        a.findViewById<View>(R.id.btn_change_password).performClick()
        println("next=${shadowOf(a).nextStartedActivity?.component?.className}")
        a.findViewById<View>(R.id.btn_display).performClick()
        val d = ShadowDialog.getLatestDialog()
        println("sheet showing=${d.isShowing}")
        d.findViewById<View>(R.id.option_dark).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("mode now=${ThemeHelper.getMode(app)} sheet=${d.isShowing} tv=${a.findViewById<TextView>(R.id.tv_current_mode).text}")
        a.findViewById<View>(R.id.btn_clear_cache).performClick()
        idle { ShadowToast.getTextOfLatestToast() == "缓存已清除" }
        println("toast=${ShadowToast.getTextOfLatestToast()} cache=${a.findViewById<TextView>(R.id.tv_cache_size).text}")
        val b = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        println("mode after recreate=${b.findViewById<TextView>(R.id.tv_current_mode).text}")
        b.findViewById<View>(R.id.btn_logout).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("prefs=${app.getSharedPreferences("user_prefs", 0).all} next=${shadowOf(b).nextStartedActivity}  finishing=${b.isFinishing}")
    }

    @Test fun avatar() {
        login()
        val pe = Robolectric.buildActivity(ProfileEditActivity::class.java).setup().get()
        pe.findViewById<View>(R.id.layout_avatar).performClick()
        val toPreview = shadowOf(pe).nextStartedActivityForResult
        println("preview intent=${toPreview.intent.component?.className} rc=${toPreview.requestCode}")
        val pv = Robolectric.buildActivity(AvatarPreviewActivity::class.java, toPreview.intent).setup().get()
        val toolbar = pv.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbarOverlay)
        toolbar.menu.performIdentifierAction(R.id.menu_more, 0)
        val sheet = ShadowDialog.getLatestDialog()
        println("sheet=${sheet?.isShowing}")
        sheet.findViewById<View>(R.id.btn_choose_photo).performClick()
        val pick = shadowOf(pv).nextStartedActivityForResult
        println("pick=${pick.intent.action} rc=${pick.requestCode}")
        val f = File(app.cacheDir, "pic.png")
        f.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(pv).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        val toCrop = shadowOf(pv).nextStartedActivityForResult
        println("crop=${toCrop.intent.component?.className} rc=${toCrop.requestCode}")
        val crop = Robolectric.buildActivity(ImageCropActivity::class.java, toCrop.intent).setup().visible().get()
        val photo = crop.findViewById<com.github.chrisbanes.photoview.PhotoView>(R.id.photo_view)
        idle { photo.drawable != null && photo.displayRect != null }
        println("crop rect=${photo.displayRect}")
        crop.findViewById<View>(R.id.btn_done).performClick()
        idle { crop.isFinishing }
        val cr = shadowOf(crop)
        println("crop result=${cr.resultCode} url=${cr.resultIntent?.getStringExtra("avatar_url")} toast=${ShadowToast.getTextOfLatestToast()}")
        shadowOf(pv).receiveResult(toCrop.intent, cr.resultCode, cr.resultIntent)
        println("preview finishing=${pv.isFinishing} result=${shadowOf(pv).resultCode}")
        shadowOf(pe).receiveResult(toPreview.intent, shadowOf(pv).resultCode, shadowOf(pv).resultIntent)
        idle { app.getSharedPreferences("user_prefs", 0).getString("avatar", null) != null }
        println("prefs avatar=${app.getSharedPreferences("user_prefs", 0).getString("avatar", null)} backend=${be.users.first { it.id == 1L }.avatar} toast=${ShadowToast.getTextOfLatestToast()}")
    }

    @Test fun save() {
        login()
        val e = Robolectric.buildActivity(AvatarPreviewActivity::class.java, Intent(app, AvatarPreviewActivity::class.java).putExtra("avatar_url", "")).setup().get()
        e.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbarOverlay).menu.performIdentifierAction(R.id.menu_more, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_save_image).performClick()
        try { val u = app.contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, android.content.ContentValues()); println("ins=$u"); println("os=${app.contentResolver.openOutputStream(u!!)}") } catch (ex: Exception) { println("dbg $ex") }
        println("empty save toast=${ShadowToast.getTextOfLatestToast()}")
        val pv = Robolectric.buildActivity(AvatarPreviewActivity::class.java, Intent(app, AvatarPreviewActivity::class.java).putExtra("avatar_url", be.baseUrl + "img/user_1.png")).setup().get()
        val photo = pv.findViewById<android.widget.ImageView>(R.id.photo_view)
        idle { photo.drawable is android.graphics.drawable.BitmapDrawable }
        pv.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbarOverlay).menu.performIdentifierAction(R.id.menu_more, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_save_image).performClick()
        try { val bm = (photo.drawable as android.graphics.drawable.BitmapDrawable).bitmap; println("cfg=${bm.config} c=${bm.compress(Bitmap.CompressFormat.JPEG, 95, java.io.ByteArrayOutputStream())}") } catch (ex: Exception) { println("dbg2 $ex") }
        println("save toast=${ShadowToast.getTextOfLatestToast()} drawable=${photo.drawable}")
        pv.findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.toolbarOverlay).menu.performIdentifierAction(R.id.menu_more, 0)
        try { ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_take_photo).performClick(); println("take=${shadowOf(pv).nextStartedActivityForResult?.intent}") } catch (ex: Exception) { println("take failed: $ex") }
    }

    private fun shot(a: Activity, name: String) {
        val v = a.window.decorView
        val bm = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(bm))
        File("/tmp/$name.png").outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun shots() {
        login()
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        shot(a, "s2_settings")
        a.findViewById<View>(R.id.btn_display).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val d = ShadowDialog.getLatestDialog()
        shot(d.ownerActivity ?: a, "s2_settings_behind")
        val v = d.window!!.decorView
        val bm = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888); v.draw(android.graphics.Canvas(bm))
        File("/tmp/s2_sheet.png").outputStream().use { bm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pv = Robolectric.buildActivity(AvatarPreviewActivity::class.java, Intent(app, AvatarPreviewActivity::class.java).putExtra("avatar_url", be.baseUrl + "img/user_1.png")).setup().visible().get()
        val photo = pv.findViewById<android.widget.ImageView>(R.id.photo_view)
        idle { photo.drawable is android.graphics.drawable.BitmapDrawable }
        shot(pv, "s2_preview")
    }
}
