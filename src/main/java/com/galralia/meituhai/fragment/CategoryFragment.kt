/*
 * Shows a tab strip over a swipeable pager, one page per entry of a fixed tag list. That list
 * drives both sides: the pager adapter builds each page from an entry's tagId, and the mediator
 * labels the tab at the same index with that entry's tagName. Tab order therefore follows list
 * order, not tag ID order.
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

/**
 * 标签视图Fragment
 *
 * 使用 ViewPager2 + TabLayout 实现标签切换，
 * 每个 Tab 对应一个标签，每个 Fragment 展示该标签下的相册列表。
 *
 * 使用静态标签列表。
 * 标签ID映射：cosplay=1, 可爱=2, 性感=3, 美足=8, 萝莉=5, 百合=6, 清纯=4
 */
class CategoryFragment : Fragment() {

    /**
     * 静态标签列表
     * 每个标签项包含ID和名称
     */
    private val tagList = listOf(
        TagItem(1, "cosplay"),
        TagItem(2, "可爱"),
        TagItem(3, "性感"),
        TagItem(8, "美足"),
        TagItem(5, "萝莉"),
        TagItem(6, "百合"),
        TagItem(4, "清纯")
    )

    /**
     * Only assigned here; a new adapter is built each time the view is created.
     */
    private var pagerAdapter: CategoryPagerAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        val viewPager = view.findViewById<ViewPager2>(R.id.viewPager)

        // 绑定适配器（页面由本 Fragment 的 childFragmentManager 管理）
        pagerAdapter = CategoryPagerAdapter(this, tagList)
        // The adapter must be set before the mediator attaches, because TabLayoutMediator.attach
        // throws when the ViewPager2 has no adapter.
        viewPager.adapter = pagerAdapter

        // 使用TabLayoutMediator将Tab与ViewPager2联动
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = tagList[position].tagName
        }.attach()
    }
}
