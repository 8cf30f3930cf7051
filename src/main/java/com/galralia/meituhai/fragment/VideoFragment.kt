/*
 * Shows three swipeable pages under matching tabs: latest videos, recommended videos and a
 * category page. A FragmentStateAdapter owned by this fragment creates each page when needed.
 * TabLayoutMediator labels the tabs from tabTitles by position and keeps tab and page selection in
 * step.
 */
package com.galralia.meituhai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.galralia.meituhai.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/** 视频页（ViewPager2 + TabLayout）：最新视频、推荐视频，以及按标签浏览专辑的分类页 */
class VideoFragment : Fragment() {

    // Order must match the pages created below.
    private val tabTitles = arrayOf("最新视频", "推荐视频", "专辑分类")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tabLayout: TabLayout = view.findViewById(R.id.tabLayout)
        val viewPager: ViewPager2 = view.findViewById(R.id.viewPager)
        // Passing this fragment places the pages in its child fragment manager and ties their
        // lifecycles to it.
        viewPager.adapter = object : FragmentStateAdapter(this@VideoFragment) {
            override fun getItemCount(): Int = tabTitles.size

            // getItemCount limits positions to 0 through 2, so only position 2 reaches the
            // CategoryFragment branch.
            override fun createFragment(position: Int): Fragment = when (position) {
                0 -> LatestVideoFragment()
                1 -> RecommendTypeVideoFragment()
                else -> CategoryFragment()
            }
        }

        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = tabTitles[position]
        }.attach()
    }
}
