/*
 * Holds one video's detail record as parsed by Gson, with @SerializedName binding snake_case JSON
 * keys to camelCase properties. Because every parameter has a default, Kotlin emits a no-argument
 * constructor, so absent keys keep their defaults.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/**
 * A missing is_video reads as true, while other missing flags read false, numbers zero and strings
 * empty.
 */
data class VideoDetailInfo(
    @SerializedName("video_id") val videoId: String = "",
    val title: String = "",
    val avatar: String = "",
    val poster: String = "",
    val preview: String = "",
    val url: String = "",
    @SerializedName("pre_url") val preUrl: String = "",
    @SerializedName("dwn_url") val dwnUrl: String = "",
    val views: Long = 0,
    val level: Int = 0,
    val price: Long = 0,
    val bought: Boolean = false,
    @SerializedName("model_id") val modelId: String = "",
    @SerializedName("model_name") val modelName: String = "",
    @SerializedName("model_avatar") val modelAvatar: String = "",
    @SerializedName("model_job") val modelJob: String = "",
    @SerializedName("is_video") val isVideo: Boolean = true,
    @SerializedName("collect_type") val collectType: String = "",
    val restricted: Boolean = false
)
