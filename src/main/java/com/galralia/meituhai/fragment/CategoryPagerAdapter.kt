/*
 * Maps pager positions to tag pages: the page count is the list size, and each page is a new
 * TagAlbumFragment built from the tagId at that position.
 */
package com.galralia.meituhai.fragment

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * 标签ViewPager2适配器
 *
 * 根据标签列表动态创建TagAlbumFragment，
 * 每个TagAlbumFragment展示对应标签下的相册列表。
 */
class CategoryPagerAdapter(
    fragment: Fragment,
    private val tagList: List<TagItem>
) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = tagList.size

    override fun createFragment(position: Int): Fragment {
        // Position 3 yields tag ID 8, because IDs follow list order rather than numeric order.
        return TagAlbumFragment.newInstance(tagList[position].tagId)
    }
}
