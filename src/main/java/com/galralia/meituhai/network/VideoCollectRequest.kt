package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

// --- Video Collect ---
data class VideoCollectRequest(
    @SerializedName("video_id")
    val videoId: String
)
