/*
 * Wraps one comment page with a status code and an optional message.
 */
package com.galralia.meituhai.network

data class CommentListResponse(
    val code: Int,
    val data: CommentListData,
    val msg: String? = null
)
