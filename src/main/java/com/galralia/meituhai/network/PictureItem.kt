package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/** 单张图片 */
data class PictureItem(
    val id: String = "",
    val url: String = "",
    @SerializedName("album_id") val albumId: String = "",
)
