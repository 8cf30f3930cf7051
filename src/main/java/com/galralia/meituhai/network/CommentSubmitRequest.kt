/*
 * Forms the request body for posting a comment, sending productId as product_id and commentType as
 * comment_type.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/**
 * commentType is "2" unless the caller passes another value.
 */
data class CommentSubmitRequest(
    @SerializedName("product_id") val productId: String,
    @SerializedName("comment_type") val commentType: String = "2",
    val content: String
)
