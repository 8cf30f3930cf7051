package com.galralia.meituhai.network

// 修改密码请求
data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String
)
