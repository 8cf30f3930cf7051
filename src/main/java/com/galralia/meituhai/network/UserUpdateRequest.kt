package com.galralia.meituhai.network

/**
 * 更新用户信息请求体
 */
data class UserUpdateRequest(
    val nickname: String? = null,
    val sex: String? = null,
    val address: String? = null,
    val avatar: String? = null
)
