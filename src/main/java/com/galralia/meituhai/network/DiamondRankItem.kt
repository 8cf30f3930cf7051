package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/** 钻石排行榜条目数据 */
data class DiamondRankItem(
    val rank: Int = 0,
    @SerializedName("model_id") val modelId: String = "",
    val name: String = "",
    val avatar: String = "",
    @SerializedName("total_diamonds") val totalDiamonds: Long = 0L
)
