/*
 * Creates the two pages of RecommendFragment's pager, with a new fragment for each request.
 */
package com.galralia.meituhai.fragment

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/** 推荐・关注页 ViewPager2 适配器 */
class RecommendPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    /**
     * Any position beyond 1 falls back to the recommend page.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> RecommendTypeFragment()
            1 -> FollowFragment()
            else -> RecommendTypeFragment()
        }
    }

    override fun getItemCount(): Int = 2
}
