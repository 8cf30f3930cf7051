/*
 * Wraps the CoinPlan tier list with a status code and an optional message.
 */
package com.galralia.meituhai.network

data class CoinPlanResponse(
    val code: Int,
    val data: List<CoinPlan>,
    val msg: String? = null
)
