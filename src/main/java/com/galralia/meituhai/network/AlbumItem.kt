package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

// 专辑基本信息
data class AlbumItem(
    @SerializedName("album_id") val albumId: String = "",
    @SerializedName("album_type") val albumType: String = "",
    val title: String = "",
    val avatar: String = "",
    val views: Long = 0,
    val collects: Long = 0,
    val level: Int = 0,
    @SerializedName("model_id") val modelId: String = "",
    val time: String = "",
    val status: Int = 0
)
