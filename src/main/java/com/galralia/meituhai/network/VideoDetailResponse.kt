/*
 * Pairs an integer reply code with a nullable payload and optional message.
 */
package com.galralia.meituhai.network

data class VideoDetailResponse(
    val code: Int,
    val data: VideoDetailData?,
    val msg: String? = null
)
