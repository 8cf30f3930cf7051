package com.galralia.meituhai.network

/** 搜索响应 */
data class SearchResponse(
    val code: Int,
    val data: SearchData?,
    val msg: String? = null
)
