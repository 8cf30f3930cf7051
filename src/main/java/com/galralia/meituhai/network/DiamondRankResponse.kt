package com.galralia.meituhai.network

/** 钻石排行榜响应 */
data class DiamondRankResponse(
    val code: Int,
    val data: DiamondRankData,
    val msg: String? = null
)
