package com.galralia.meituhai.network

/** 推荐/热门作品列表响应 */
data class RecommendResponse(
    val code: Int,
    val data: RecommendData,
    val msg: String? = null
)
