/*
 * Carries the single coupon_id to receive, named in snake_case without a SerializedName
 * annotation.
 */
package com.galralia.meituhai.network

data class ReceiveCouponRequest(val coupon_id: String)
