package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

// 购买视频请求
data class BuyVideoRequest(
    @SerializedName("video_id")
    val videoId: String
)
