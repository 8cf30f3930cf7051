package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/**
 * 微信支付请求
 */
data class WxPayRequest(
    val pay_type: String? = null,
    @SerializedName("coin_id")
    val coinId: String? = null,
    val user_coupon_id: String? = null
)
