package com.galralia.meituhai.network

/** 地址列表响应 */
data class AddressListResponse(
    val code: Int,
    val msg: String?,
    val data: List<AddressItem>?
)
