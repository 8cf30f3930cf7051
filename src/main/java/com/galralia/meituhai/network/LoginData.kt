/*
 * Holds the user fields that LoginResponse carries after a login; @SerializedName maps the
 * snake_case JSON keys dept_id, end_time and coin_balance onto camelCase properties.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class LoginData(
    val token: String?,
    val username: String?,
    val nickname: String?,
    @SerializedName("dept_id") val deptId: Int = 0,
    @SerializedName("end_time") val endTime: String? = null,
    val level: Int = 0,
    val avatar: String? = null,
    val sex: String? = null,
    @SerializedName("coin_balance") val coinBalance: Long = 0
)
