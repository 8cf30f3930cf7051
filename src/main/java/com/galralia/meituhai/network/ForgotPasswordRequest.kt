/*
 * Request body holding a username, an email code and a password.
 */
package com.galralia.meituhai.network

data class ForgotPasswordRequest(
    val username: String,
    val emailCode: String,
    val password: String
)
