package com.galralia.meituhai.network

// 专辑详情的 data 部分
data class AlbumDetailData(
    val album: AlbumDetailInfo,
    val pictures: List<PictureItem>,
    val total: Int = 0  // 该专辑的图片总数
)
