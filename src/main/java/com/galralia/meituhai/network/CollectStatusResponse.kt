/*
 * Wraps CollectStatusData, which may be null, with code defaulting to 200.
 */
package com.galralia.meituhai.network

data class CollectStatusResponse(
    val code: Int = 200,
    val data: CollectStatusData? = null,
    val msg: String? = null
)
