/*
 * Hosts a subscriptions screen whose list comes from its layout; the activity only inflates it,
 * pads for the system bars and closes on back.
 */
package com.galralia.meituhai

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galralia.meituhai.databinding.ActivitySubscribeBinding

/** 我的订阅：布局里的 SubscribeVideoFragment 列出已购买的视频 */
class SubscribeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySubscribeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        binding.btnBack.setOnClickListener { finish() }
    }

    companion object {
        /**
         * Takes no extras, so any context can open it.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, SubscribeActivity::class.java))
        }
    }
}
