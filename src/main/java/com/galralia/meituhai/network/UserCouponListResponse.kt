/*
 * Holds a coupon list reply, with a status code, a message and nullable data.
 */
package com.galralia.meituhai.network

data class UserCouponListResponse(
    val code: Int, val msg: String, val data: List<UserCoupon>?
)
