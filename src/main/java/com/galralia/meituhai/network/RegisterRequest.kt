package com.galralia.meituhai.network

/** 注册请求，code 为邮箱验证码 */
data class RegisterRequest(
    val email: String,
    val password: String,
    val code: String
)
