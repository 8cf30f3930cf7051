package com.galralia.meituhai.network

/**
 * 支付宝支付响应
 */
data class AlipayResponse(
    val code: Int,
    val msg: String?,
    val data: AlipayData?
)
