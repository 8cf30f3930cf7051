/*
 * Holds one comment record decoded by Gson, mapping snake_case JSON keys such as comment_id onto
 * camelCase properties.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and keys absent
 * from the JSON keep these values.
 */
data class CommentItem(
    @SerializedName("comment_id") val commentId: Long = 0L,
    @SerializedName("product_id") val productId: String = "",
    @SerializedName("user_id") val userId: Long = 0L,
    val content: String = "",
    @SerializedName("comment_type") val commentType: String = "",
    @SerializedName("create_time") val createTime: String = "",
    @SerializedName("comment_date") val commentDate: String = "",
    val name: String = "",
    val avatar: String = "",
    val level: Int = 0,
    val kela: Int = 0
)
