/*
 * Shows two tabs of collected items in a ViewPager whose pages come from CollectPagerAdapter, and
 * TabLayoutMediator labels each tab from its position. The theme is applied before super.onCreate
 * and inflation, so the views are created with it.
 */
package com.galralia.meituhai

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galralia.meituhai.databinding.ActivityCollectBinding
import com.galralia.meituhai.fragment.CollectPagerAdapter
import com.google.android.material.tabs.TabLayoutMediator

class CollectActivity : BaseActivity() {

    private lateinit var binding: ActivityCollectBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeHelper.applyTheme(this)
        super.onCreate(savedInstanceState)
        binding = ActivityCollectBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        binding.btnBack.setOnClickListener { finish() }

        binding.viewPager.adapter = CollectPagerAdapter(this)

        // Any position that matches neither adapter constant gets an empty label. The adapter is
        // set above before attach() is called, as TabLayoutMediator requires.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = when (position) {
                CollectPagerAdapter.TAB_COLLECT_ALBUM -> "收藏专辑"
                CollectPagerAdapter.TAB_COLLECT_MODEL -> "收藏模特"
                else -> ""
            }
        }.attach()
    }

    companion object {
        /**
         * Gives callers one entry point that needs only a Context.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, CollectActivity::class.java))
        }
    }
}
