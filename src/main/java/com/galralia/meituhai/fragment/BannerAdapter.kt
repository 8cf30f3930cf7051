/*
 * Feeds a carousel with one full-size image page per banner item in a fixed list. Each page is an
 * ImageView built in code, and its image is loaded with Coil. Taps on a page are passed to the
 * constructor callback with that page's item.
 */
package com.galralia.meituhai.fragment

import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import coil.load

import com.galralia.meituhai.R
import com.galralia.meituhai.network.BannerItem

/**
 * 轮播图 Adapter
 * 图片来源优先用 poster，没有则用 avatar
 */
class BannerAdapter(
    private val banners: List<BannerItem>,
    private val onClick: (BannerItem) -> Unit
) : RecyclerView.Adapter<BannerAdapter.ViewHolder>() {

    class ViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // 代码动态创建 ImageView
        val iv = ImageView(parent.context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // CENTER_CROP fills the whole page and trims any part of the image that overflows it.
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return ViewHolder(iv)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = banners[position]
        // 优先用海报，没有就退回头像
        val imageUrl = item.poster?.takeIf { it.isNotEmpty() } ?: item.avatar
        holder.imageView.load(imageUrl) {
            crossfade(true)
            placeholder(R.drawable.placeholder_album)
        }
        // The listener is reset on each bind so a recycled page reports its current banner.
        holder.imageView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount(): Int = banners.size
}
