package com.galralia.meituhai.network

/**
 * 视频列表接口（直接返回数组的简化版本）
 */
data class VideoListSimpleResponse(
    val code: Int,
    val data: List<VideoItem>,
    val msg: String? = null
)
