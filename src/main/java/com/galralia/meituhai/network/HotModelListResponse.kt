/*
 * Wraps a plain list of model entries with a code and an optional message.
 */
package com.galralia.meituhai.network

data class HotModelListResponse(
    val code: Int,
    val data: List<HotModelItem>,
    val msg: String? = null
)
