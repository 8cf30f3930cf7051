package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

// 收藏专辑请求（只需要传 album_id）
data class AlbumCollectRequest(
    @SerializedName("album_id") val albumId: String
)
