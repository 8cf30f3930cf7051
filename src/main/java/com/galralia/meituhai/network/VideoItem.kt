/*
 * Summarises one listed video for Gson; @SerializedName maps snake_case keys, and absent keys keep
 * their empty or zero defaults.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class VideoItem(
    @SerializedName("video_id") val videoId: String = "",
    val title: String = "",
    val poster: String = "",
    val avatar: String = "",
    val views: Long = 0,
    val level: Int = 0,
    @SerializedName("video_type") val videoType: String = "",
    val time: String = "",
    val status: Int = 0
)
