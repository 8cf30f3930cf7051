/*
 * Page of guard rank entries, where hasMore is read from the JSON has_more field.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class GuardRankData(
    val bilv: Int = 1,
    val list: List<GuardRankItem>,
    @SerializedName("has_more")
    val hasMore: Boolean = false
)
