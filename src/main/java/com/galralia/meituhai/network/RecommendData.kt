package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/** 推荐数据 */
data class RecommendData(
    val list: List<AlbumItem>,
    @SerializedName("has_more") val hasMore: Boolean = true,
)
