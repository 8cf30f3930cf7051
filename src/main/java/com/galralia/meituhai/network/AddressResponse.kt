package com.galralia.meituhai.network

//地址响应类
data class AddressResponse(
    val code: Int,
    val msg: String?,
    val data: AddressData?
)
