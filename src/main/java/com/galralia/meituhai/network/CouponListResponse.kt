/*
 * Wraps a coupon list with a code and message; data is nullable, so callers must handle its
 * absence.
 */
package com.galralia.meituhai.network

data class CouponListResponse(
    val code: Int,
    val msg: String,
    val data: List<Coupon>?
)
