/*
 * Stores the user's light, dark or follow-system choice and turns it into AppCompat's app-wide
 * night mode. getMode reads the stored int, and setMode writes it and applies it at once.
 */
package com.galralia.meituhai

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

object ThemeHelper {

    const val MODE_LIGHT = 0
    const val MODE_DARK = 1
    const val MODE_FOLLOW_SYSTEM = 2

    private const val PREFS = "theme_prefs"
    private const val KEY_MODE = "theme_mode"

    fun applyTheme(context: Context) {
        AppCompatDelegate.setDefaultNightMode(
            when (getMode(context)) {
                MODE_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                MODE_DARK -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }

    /**
     * An unset key reads as follow system, and applyTheme also maps any value other than 0 or 1 to
     * follow system.
     */
    fun getMode(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_MODE, MODE_FOLLOW_SYSTEM)

    fun setMode(context: Context, mode: Int) {
        // apply writes to disk asynchronously, but the in-memory prefs change at once, so the
        // getMode inside applyTheme already sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_MODE, mode).apply()
        applyTheme(context)
    }
}
