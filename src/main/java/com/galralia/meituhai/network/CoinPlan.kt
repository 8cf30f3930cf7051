package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

// 金币充值档位
data class CoinPlan(
    @SerializedName("coin_id") val coinId: String,
    @SerializedName("coin_amount") val coinAmount: Long,
    val money: Double,
    val sort: Long
)
