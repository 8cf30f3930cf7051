package com.galralia.meituhai.network

/** 删除地址或设为默认地址的请求 */
data class AddressDeleteRequest(
    val id: Long
)
