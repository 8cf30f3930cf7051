/*
 * Holds a bare reply that carries only a status code and a message.
 */
package com.galralia.meituhai.network

data class BaseResponse(
    val code: Int,
    val msg: String
)
