/*
 * Holds a list of VideoItem entries and the JSON has_more flag.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class VideoListData(
    val list: List<VideoItem>,
    @SerializedName("has_more") val hasMore: Boolean = true
)
