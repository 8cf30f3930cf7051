/*
 * Hosts a two-tab pager: RecommendPagerAdapter supplies the page fragments, and TabLayoutMediator
 * keeps tabs and pages in sync, labelling each tab from tabTitles by its position.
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

/** 推荐・关注页（ViewPager2 + TabLayout） */
class RecommendFragment : Fragment() {

    /**
     * The index must match the adapter's positions: 0 is RecommendTypeFragment and 1 is
     * FollowFragment.
     */
    private val tabTitles = arrayOf("推荐", "关注")
    private var pagerAdapter: RecommendPagerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_recommend, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tabLayout: TabLayout = view.findViewById(R.id.tabLayout)
        val viewPager: ViewPager2 = view.findViewById(R.id.viewPager)
        // Built from this fragment, so page fragments belong to its child FragmentManager and go
        // with its view.
        pagerAdapter = RecommendPagerAdapter(this)
        viewPager.adapter = pagerAdapter

        // Runs after the adapter is set because attach() needs one; it then builds one tab per
        // page, calling this lambda for positions 0 and 1.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = tabTitles[position]
        }.attach()
    }
}
