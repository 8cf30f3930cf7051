/*
 * Settings screen that opens password change, picks the theme mode, reports and clears Coil's
 * image cache, and logs out. The theme choice goes through ThemeHelper, which stores it and
 * applies the night mode. The cache size is read once on creation and again after clearing.
 * Logging out wipes user_prefs and replaces the whole task with the login screen.
 */
package com.galralia.meituhai

import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.Toast
import coil.Coil
import coil.annotation.ExperimentalCoilApi
import com.galralia.meituhai.databinding.ActivityDisplaySettingsBinding
import com.galralia.meituhai.databinding.ActivitySettingsBinding
import com.google.android.material.bottomsheet.BottomSheetDialog

class SettingsActivity : BaseActivity() {

    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        binding.btnBack.setOnClickListener { finish() }
        binding.btnChangePassword.setOnClickListener {
            startActivity(Intent(this, ChangePasswordActivity::class.java))
        }
        binding.btnDisplay.setOnClickListener { showDisplayModes() }
        binding.btnClearCache.setOnClickListener { clearCache() }
        binding.btnLogout.setOnClickListener { logout() }

        binding.tvCurrentMode.text = modeName(ThemeHelper.getMode(this))
        showCacheSize()
    }

    /**
     * Any value other than light or dark, including the follow-system default, is labelled as
     * following the system.
     */
    private fun modeName(mode: Int) = when (mode) {
        ThemeHelper.MODE_LIGHT -> "浅色模式"
        ThemeHelper.MODE_DARK -> "深色模式"
        else -> "跟随系统"
    }

    private fun showDisplayModes() {
        val dialog = BottomSheetDialog(this)
        val sheet = ActivityDisplaySettingsBinding.inflate(layoutInflater)
        val current = ThemeHelper.getMode(this)
        // Each triple ties an option row to its check mark and mode. Only the row matching the
        // stored mode shows its check; the others use INVISIBLE, so they keep their space.
        listOf(
            Triple(sheet.optionLight, sheet.ivCheckLight, ThemeHelper.MODE_LIGHT),
            Triple(sheet.optionDark, sheet.ivCheckDark, ThemeHelper.MODE_DARK),
            Triple(sheet.optionFollowSystem, sheet.ivCheckSystem, ThemeHelper.MODE_FOLLOW_SYSTEM)
        ).forEach { (option, check, mode) ->
            check.visibility = if (mode == current) View.VISIBLE else View.INVISIBLE
            option.setOnClickListener {
                dialog.dismiss()
                binding.tvCurrentMode.text = modeName(mode)
                // setMode also applies it; a changed night mode recreates this screen.
                ThemeHelper.setMode(this, mode)
            }
        }
        dialog.setContentView(sheet.root)
        dialog.show()
    }

    // The image cache is Coil's disk cache plus its memory cache.
    @OptIn(ExperimentalCoilApi::class)
    private fun showCacheSize() {
        val loader = Coil.imageLoader(this)
        // The disk size is a Long and the memory size an Int; a loader without one of the caches
        // counts that one as zero.
        val bytes = (loader.diskCache?.size ?: 0L) + (loader.memoryCache?.size ?: 0)
        binding.tvCacheSize.text = Formatter.formatShortFileSize(this, bytes)
    }

    @OptIn(ExperimentalCoilApi::class)
    private fun clearCache() {
        val loader = Coil.imageLoader(this)
        // The memory cache is cleared at once on the calling thread; only the disk cache goes to a
        // background thread.
        loader.memoryCache?.clear()
        // Deleting the files runs off the main thread; the views are touched only through
        // runOnUiThread.
        Thread {
            loader.diskCache?.clear()
            runOnUiThread {
                showCacheSize()
                Toast.makeText(this, "缓存已清除", Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    private fun logout() {
        getSharedPreferences("user_prefs", MODE_PRIVATE).edit().clear().apply()
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so back from the login
        // screen cannot return to a logged-in screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
