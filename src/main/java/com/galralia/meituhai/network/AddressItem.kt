package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/** 收货地址，isDefault 为 1 表示默认地址 */
data class AddressItem(
    val id: Long = 0L,
    val consignee: String = "",
    val phone: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val detail: String = "",
    @SerializedName("full_address") val fullAddress: String = "",
    @SerializedName("is_default") val isDefault: Int = 0
)
