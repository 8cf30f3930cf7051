package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/** 新增地址返回的 ID */
data class AddressData(
    @SerializedName("address_id") val addressId: Long
)
