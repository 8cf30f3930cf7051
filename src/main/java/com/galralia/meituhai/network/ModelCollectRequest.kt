/*
 * Request body carrying one model id under the JSON key model_id.
 */
package com.galralia.meituhai.network

import com.google.gson.annotations.SerializedName

data class ModelCollectRequest(
    @SerializedName("model_id") val modelId: String
)
