package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/**
 * 支付宝支付数据
 */
data class AlipayData(
    @SerializedName("orderStr") val orderStr: String?,
    @SerializedName("trade_no") val tradeNo: String?,
    @SerializedName("money") val money: Long? = 0
)
