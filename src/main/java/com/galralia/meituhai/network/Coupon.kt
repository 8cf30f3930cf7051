/*
 * Describes one coupon, with property names matching the JSON keys directly, so no SerializedName
 * annotations are needed.
 */
package com.galralia.meituhai.network

/**
 * Only is_received has a default, which is false.
 */
data class Coupon(
    val coupon_id: String,
    val coupon_name: String,
    val money: Double,
    val total_count: Int,
    val remain_count: Int,
    val per_limit: Int,
    val use_days: Int,
    val min_amount: Double,
    val is_received: Boolean = false
)
