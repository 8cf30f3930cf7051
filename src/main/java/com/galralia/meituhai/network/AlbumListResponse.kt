package com.galralia.meituhai.network

/**
 * 专辑列表响应
 */
data class AlbumListResponse(
    val code: Int,
    val data: List<AlbumItem>,
    val msg: String? = null
)
