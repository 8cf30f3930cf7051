package com.galralia.meituhai.network

/**
 * Response envelope with a status code, untyped data and optional message.
 */
data class GenericResponse(
    val code: Int,
    val data: Any?,
    val msg: String? = null
)
