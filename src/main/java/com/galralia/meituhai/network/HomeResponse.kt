/*
 * Wraps the home payload with a numeric code and an optional message; data may be null.
 */
package com.galralia.meituhai.network

data class HomeResponse(
    val code: Int,
    val data: HomeData?,
    val msg: String? = null
)
