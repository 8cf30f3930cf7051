/*
 * Wraps the hot search terms with a code and an optional message; data may be null.
 */
package com.galralia.meituhai.network

data class HotSearchResponse(
    val code: Int,
    val data: HotSearchData?,
    val msg: String? = null
)
