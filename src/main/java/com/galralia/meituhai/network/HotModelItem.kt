/*
 * One model entry: the JSON key model_id maps to modelId, and the other fields default to empty or
 * zero.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class HotModelItem(
    @SerializedName("model_id") val modelId: String = "",
    val name: String = "",
    val avatar: String = "",
    val views: Long = 0
)
