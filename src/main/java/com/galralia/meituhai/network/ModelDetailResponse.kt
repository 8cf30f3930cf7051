/*
 * Model detail reply; HttpUtil.enqueue shows its msg when code isn't 200.
 */
package com.galralia.meituhai.network

data class ModelDetailResponse(
    val code: Int,
    val data: ModelDetailData,
    val msg: String? = null
)
