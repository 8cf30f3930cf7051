/*
 * Hosts a ViewPager2 of hot-content pages, linked to a TabLayout whose tab labels come from
 * tabTitles by position.
 */
package com.galralia.meituhai.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.galralia.meituhai.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class HotFragment : Fragment() {

    private var pagerAdapter: HotPagerAdapter? = null

    // Tab 标题列表
    private val tabTitles = arrayOf("热门专辑", "热门视频", "热门模特")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_hot, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        val viewPager = view.findViewById<ViewPager2>(R.id.viewPager)

        // 设置 Adapter
        pagerAdapter = HotPagerAdapter(this)
        // The pager must have its adapter before the mediator's attach() runs, because
        // TabLayoutMediator refuses to attach to a ViewPager2 without one.
        viewPager.adapter = pagerAdapter

        // 将 TabLayout 和 ViewPager2 关联起来
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = tabTitles[position]
        }.attach()
    }
}
