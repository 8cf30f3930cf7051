/*
 * Wraps a list of pay plans with a status code and an optional message.
 */
package com.galralia.meituhai.network

data class PayPlanResponse(
    val code: Int,
    val data: List<PayPlan>,
    val msg: String?
)
