/*
 * Holds one page of comments, with a total count and a flag saying whether more pages exist.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class CommentListData(
    val list: List<CommentItem>,
    val total: Int = 0,
    @SerializedName("has_more") val hasMore: Boolean = false
)
