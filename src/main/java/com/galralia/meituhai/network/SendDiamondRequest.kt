package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/** 送钻石请求 */
data class SendDiamondRequest(
    @SerializedName("model_id") val modelId: String,
    @SerializedName("ring_num") val ringNum: Int
)
