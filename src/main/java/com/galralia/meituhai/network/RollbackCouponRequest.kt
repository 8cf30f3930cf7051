package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/** 退还未支付订单占用的优惠券 */
data class RollbackCouponRequest(
    @SerializedName("trade_no") val tradeNo: String
)
