package com.galralia.meituhai.network

/**
 * 微信支付拉起参数
 */
data class WxAppPayData(
    val appid: String,
    val partnerid: String,
    val prepayid: String,
    val `package`: String,
    val noncestr: String,
    val timestamp: String,
    val sign: String,
    val trade_no: String? = null
)
