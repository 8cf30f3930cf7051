/*
 * Wraps the video detail in a nullable video field, which callers must null-check.
 */
package com.galralia.meituhai.network

data class VideoDetailData(
    val video: VideoDetailInfo?
)
