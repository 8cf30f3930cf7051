package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/**
 * 零元支付请求
 */
data class ZeroPayRequest(
    val pay_type: String? = null,
    @SerializedName("coin_id")
    val coinId: String? = null,
    val user_coupon_id: String
)
