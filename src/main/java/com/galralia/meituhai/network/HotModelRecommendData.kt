/*
 * One page of recommended models; the has_more key maps to hasMore, which defaults to true.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class HotModelRecommendData(
    val list: List<HotModelItem>,
    @SerializedName("has_more") val hasMore: Boolean = true
)
