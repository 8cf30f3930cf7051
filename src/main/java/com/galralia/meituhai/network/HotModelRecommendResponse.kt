/*
 * Wraps a page of recommended models; unlike the home and search wrappers, data here is non-null.
 */
package com.galralia.meituhai.network

data class HotModelRecommendResponse(
    val code: Int,
    val data: HotModelRecommendData,
    val msg: String? = null
)
