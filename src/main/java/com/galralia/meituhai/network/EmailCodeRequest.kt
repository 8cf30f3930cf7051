/*
 * Request body carrying a username and an optional code type.
 */
package com.galralia.meituhai.network

data class EmailCodeRequest(
    val username: String,
    val type: String? = null
)
