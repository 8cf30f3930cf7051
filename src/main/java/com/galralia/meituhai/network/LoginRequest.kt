/*
 * Login request body: username, password, a code string and a Long time.
 */
package com.galralia.meituhai.network

data class LoginRequest(
    val username: String,
    val password: String,
    val code: String,
    val time: Long
)
