/*
 * Login reply; message keeps the JSON key msg, so HttpUtil.enqueue can show it.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val code: Int,
    @SerializedName("msg") val message: String,
    val data: LoginData?
)
