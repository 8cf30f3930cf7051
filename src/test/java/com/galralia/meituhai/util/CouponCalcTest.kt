/*
 * Checks CouponCalc in fen: 3000 − 500 = 2500, 500 − 800 clamps to 0, and a coupon is cleared for
 * 4999 against a threshold of 5000 but not at 5000 or when the threshold is 0.
 */
package com.galralia.meituhai.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CouponCalcTest {

    @Test
    fun finalPriceSubtractsTheCouponAndNeverGoesBelowZero() {
        assertEquals(3000.0, CouponCalc.finalPriceFen(3000.0, null), 0.0)
        assertEquals(2500.0, CouponCalc.finalPriceFen(3000.0, 500.0), 0.0)
        assertEquals(0.0, CouponCalc.finalPriceFen(500.0, 800.0), 0.0)
    }

    @Test
    fun couponIsClearedOnlyBelowAPositiveThreshold() {
        assertTrue(CouponCalc.shouldClearCoupon(5000.0, 4999.0))
        assertFalse(CouponCalc.shouldClearCoupon(5000.0, 5000.0))
        assertFalse(CouponCalc.shouldClearCoupon(0.0, 100.0))
    }
}
