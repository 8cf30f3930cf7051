/*
 * Supplies the three hot tabs to a ViewPager2, creating a new fragment for each page position; the
 * TAB_ constants give each tab's position, and any other position falls back to the album
 * fragment.
 */
package com.galralia.meituhai.fragment

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class HotPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    companion object {
        const val TAB_HOT_ALBUM = 0
        const val TAB_HOT_VIDEO = 1
        const val TAB_HOT_MODEL = 2
        private const val TAB_COUNT = 3
    }

    override fun getItemCount(): Int = TAB_COUNT

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            TAB_HOT_ALBUM -> HotAlbumFragment()
            TAB_HOT_VIDEO -> HotVideoFragment()
            TAB_HOT_MODEL -> HotModelFragment()
            else -> HotAlbumFragment()
        }
    }
}
