package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/** 模特详情 */
data class ModelInfo(
    @SerializedName("model_id") val modelId: String = "",
    val name: String = "",
    val avatar: String = "",
    val job: String = "",
    val height: String = "",
    val birthday: String = "",
    val collects: Long = 0,
)
