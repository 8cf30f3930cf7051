package com.galralia.meituhai.network

// ---------- 充值套餐 ----------

data class PayPlan(
    val plan_id: String,
    val plan_name: String,
    val plan_type: String,
    val money: Double,
    val months: Int,
    val description: String?,
    val sort: Int,
    val discount: Double? = null,
    val discountCoin: Double? = null,
    val coin: Int? = null,
)
