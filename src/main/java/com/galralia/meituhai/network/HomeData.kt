/*
 * Holds the home screen payload: banner, album and video lists, plus a notice that may be null.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class HomeData(
    val banners: List<BannerItem>,
    @SerializedName("latestAlbums") val latestAlbums: List<AlbumItem>,
    @SerializedName("latestVideos") val latestVideos: List<VideoItem>,
    val notice: NoticeItem? = null
)
