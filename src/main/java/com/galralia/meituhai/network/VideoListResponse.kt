/*
 * Holds a video list reply: status code, list payload and optional message.
 */
package com.galralia.meituhai.network

data class VideoListResponse(
    val code: Int,
    val data: VideoListData,
    val msg: String? = null
)
