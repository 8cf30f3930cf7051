package com.galralia.meituhai.network

/**
 * 用户拥有的优惠券
 */
data class UserCoupon(
    val user_coupon_id: String,   // 用户优惠券记录ID
    val coupon_id: String,        // 优惠券模板ID
    val user_id: String,          // 用户ID
    val money: Double,            // 金额
    val status: String,           // 状态
    val use_time: String?,        // 使用时间
    val expire_time: String,      // 过期时间
    val order_no: String?,        // 订单号
    val create_time: String,      // 领取时间

    val coupon_name: String,      // 优惠券名称
    val min_amount: Double        // 最低消费金额
)
