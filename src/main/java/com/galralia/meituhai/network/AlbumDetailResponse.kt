package com.galralia.meituhai.network

// 专辑详情接口响应
data class AlbumDetailResponse(
    val code: Int,
    val data: AlbumDetailData,
    val msg: String? = null
)
