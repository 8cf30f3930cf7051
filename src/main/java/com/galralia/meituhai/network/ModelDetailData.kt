/*
 * Wraps the single ModelInfo that is read from the JSON key model.
 */
package com.galralia.meituhai.network

data class ModelDetailData(
    val model: ModelInfo
)
