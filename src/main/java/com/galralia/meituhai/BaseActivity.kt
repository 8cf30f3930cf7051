/*
 * Gives each screen that extends it a way to keep its content clear of the status and navigation
 * bars.
 */
package com.galralia.meituhai

import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

open class BaseActivity : AppCompatActivity() {

    /** Pads the content view by the system bars, on top of its own padding. */
    fun applyEdgeToEdgePadding() {
        val content = findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0) ?: return
        // Captured once outside the listener, so each inset pass starts from the layout's own
        // padding instead of adding up.
        val top = content.paddingTop
        val bottom = content.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(content) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = top + systemBars.top, bottom = bottom + systemBars.bottom)
            insets
        }
    }
}
