package com.galralia.meituhai.network

/** 搜索结果 */
data class SearchData(
    val albums: List<AlbumItem>,
    val videos: List<VideoItem>,
    val models: List<HotModelItem>
)
