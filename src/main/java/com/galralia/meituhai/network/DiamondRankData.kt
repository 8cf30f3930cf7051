/*
 * Holds one page of diamond rank entries; hasMore defaults to true, unlike the comment page, where
 * it defaults to false.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class DiamondRankData(
    val list: List<DiamondRankItem>,
    @SerializedName("has_more") val hasMore: Boolean = true
)
