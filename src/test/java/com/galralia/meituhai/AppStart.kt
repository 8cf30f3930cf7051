/*
 * Starts the app the way a launcher would, inside Robolectric, and follows each activity it
 * starts, at most five hops, then reports the screen it ends on. At each hop, the target is built
 * with setup, settle runs the main looper until the visible view tree stops changing, and the last
 * intent started during that time becomes the next hop. The final screen's texts, any dialog still
 * showing and the latest toast are printed, and its decor view is drawn into a bitmap saved as
 * PNG.
 */
package com.galralia.meituhai

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's start (not a test; its name is outside surefire's patterns): Robolectric hosts the app,
 * the backend stand-in answers, the launcher activity starts and the screen in front is printed and
 * drawn to target/start.png. Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Reading the backend creates it before the first activity asks it for data.
        TestSupport.backend
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var controller: ActivityController<out Activity>? = null
        var hops = 0
        // hops++ < 5 compares before incrementing, so at most five activities are built even if
        // each one forwards to another.
        while (intent != null && hops++ < 5) {
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            // The previous screen is destroyed only when the new intent clears the task; otherwise
            // it is paused and stopped, as if sent to the background.
            if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) controller?.pause()?.stop()?.destroy()
            else controller?.pause()?.stop()
            controller = Robolectric.buildActivity(cls, intent).setup()
            settle(controller.get())
            // Drains every queued intent and keeps only the last: if a screen started A and then
            // B, only B is followed.
            intent = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull()
        }
        val activity = controller!!.get()
        println("[start] screen: ${activity.javaClass.name}")
        TestSupport.texts(activity.window.decorView).filter { it.isNotBlank() }.forEach { println("[start]   $it") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            println("[start] dialog: " + TestSupport.texts(d).filter { it.isNotBlank() }.joinToString(" | "))
        }
        ShadowToast.getTextOfLatestToast()?.let { println("[start] toast: $it") }
        val root = activity.window.decorView
        // Uses the decor view's laid-out size, about 1080 by 1920 pixels for 360 by 640 dp at
        // xxhdpi's threefold density.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start.png").absoluteFile
        // Creates the target folder if it is missing, so the write works on a clean checkout.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] picture: $file")
    }

    /** Runs the main looper until the screen's texts and images stay the same for a while (20 s at most). */
    private fun settle(activity: Activity) {
        val end = System.currentTimeMillis() + 20_000
        var last = ""
        var since = System.currentTimeMillis()
        // Ends at the 20 s limit or after 1500 ms with no change, whichever comes first.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - since < 1500) {
            shadowOf(Looper.getMainLooper()).idle()
            val now = state(activity.window.decorView)
            // Any change in the fingerprint restarts the quiet period.
            if (now != last) { last = now; since = System.currentTimeMillis() }
            Thread.sleep(50)
        }
    }

    /**
     * Builds a fingerprint of what is visible: hidden views give nothing, images are keyed by
     * drawable identity so a swapped image counts as a change, and groups give their child count
     * around their children's parts, for example "2(img:123;Hello)".
     */
    private fun state(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is ImageView -> "img:${System.identityHashCode(view.drawable)};"
        view is ViewGroup -> "${view.childCount}(" + (0 until view.childCount).joinToString("") { state(view.getChildAt(it)) } + ")"
        else -> TestSupport.texts(view).joinToString(";")
    }
}
