/*
 * Hosts a diamond ranking screen whose content comes from its layout; the activity only inflates
 * it, pads for the system bars and closes on back.
 */
package com.galralia.meituhai

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galralia.meituhai.databinding.ActivityDiamondRankBinding

/** 钻石排行榜：布局里的 DiamondRankFragment 列出模特排名 */
class DiamondRankActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityDiamondRankBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        binding.btnBack.setOnClickListener { finish() }
    }

    companion object {
        /**
         * Takes no extras and expects no result, so any context can open it.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, DiamondRankActivity::class.java))
        }
    }
}
