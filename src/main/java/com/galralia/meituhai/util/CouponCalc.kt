package com.galralia.meituhai.util

/**
 * 优惠券金额计算工具
 * 所有金额单位：分（fen）
 */
object CouponCalc {

    /**
     * 计算使用优惠券后的最终价格
     * @param discountedFen 折扣后总价（分）
     * @param couponMoney 优惠券面值（分），null 表示未使用
     * @return 最终价格（分），不低于 0
     */
    fun finalPriceFen(discountedFen: Double, couponMoney: Double?): Double {
        // A coupon larger than the total clamps the price to zero: 500 minus 800 gives 0, not
        // -300.
        return if (couponMoney == null) discountedFen
        else (discountedFen - couponMoney).coerceAtLeast(0.0)
    }

    /**
     * 判断已选优惠券是否因低于门槛而需要清除
     * @param minAmount 优惠券门槛（分）
     * @param orderAmountFen 订单金额（分）
     */
    fun shouldClearCoupon(minAmount: Double, orderAmountFen: Double): Boolean {
        // A threshold of 0 or below never clears the coupon.
        return minAmount > 0 && orderAmountFen < minAmount
    }
}
