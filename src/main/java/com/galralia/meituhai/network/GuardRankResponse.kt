package com.galralia.meituhai.network

/** 守护排行榜响应 */
data class GuardRankResponse(
    val code: Int,
    val data: GuardRankData,
    val msg: String? = null
)
