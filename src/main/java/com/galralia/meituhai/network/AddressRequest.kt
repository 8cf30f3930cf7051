package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/** 新增/更新地址请求，新增时 id 为 null（不发送） */
data class AddressRequest(
    val id: Long?,
    val consignee: String,
    val phone: String,
    val province: String,
    val city: String,
    val district: String,
    val detail: String,
    @SerializedName("is_default") val isDefault: Int
)
