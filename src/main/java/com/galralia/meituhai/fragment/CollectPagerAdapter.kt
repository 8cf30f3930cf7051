/*
 * Supplies the two collection tabs to a ViewPager2: position 0 is the album list and position 1 is
 * the model list, and any other position also gets the album list.
 */
package com.galralia.meituhai.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class CollectPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = TAB_COUNT

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            TAB_COLLECT_ALBUM -> CollectAlbumFragment()
            TAB_COLLECT_MODEL -> CollectModelFragment()
            else -> CollectAlbumFragment()
        }
    }

    companion object {
        const val TAB_COLLECT_ALBUM = 0
        const val TAB_COLLECT_MODEL = 1
        private const val TAB_COUNT = 2
    }
}
