package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/** 第三方登录请求：provider 为 "qq" 或 "wx"，null 字段不会发送 */
data class SocialLoginRequest(
    val provider: String,
    val code: String? = null,
    @SerializedName("access_token") val accessToken: String? = null,
    val openid: String? = null,
    val uid: String? = null
)
