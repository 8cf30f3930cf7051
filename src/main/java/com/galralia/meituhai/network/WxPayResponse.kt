package com.galralia.meituhai.network

/**
 * 微信支付响应
 */
data class WxPayResponse(
    val code: Int,
    val msg: String? = null,
    val data: WxAppPayData? = null
)
