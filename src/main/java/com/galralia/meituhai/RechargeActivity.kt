/*
 * Lets the user pick one VIP plan or one coin pack, optionally apply a coupon, and pay for it.
 * Plans load from two independent requests, and after each one arrives they are redrawn as a
 * single list of cards. Choosing a card changes the selection, may drop a coupon whose threshold
 * is no longer met, and recomputes the price. Paying sends the selection and coupon either to a
 * zero-price endpoint, when the coupon leaves nothing to pay, or to a WeChat order whose
 * parameters are handed to the WeChat app. A zero-price success refreshes the stored user info and
 * returns RESULT_OK.
 */
package com.galralia.meituhai

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.galralia.meituhai.databinding.ActivityRechargeBinding
import com.galralia.meituhai.network.CoinPlan
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.PayPlan
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.network.WxPayRequest
import com.galralia.meituhai.network.ZeroPayRequest
import com.galralia.meituhai.util.CouponCalc
import com.galralia.meituhai.util.VipLevelUtil
import com.galralia.meituhai.widget.CouponSelectDialog
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.Locale

/**
 * 充值中心：VIP 套餐与金币档位，优惠券，微信支付；实付为 0 时走 0 元支付
 * 所有金额单位：分（fen）
 */
class RechargeActivity : BaseActivity() {

    private lateinit var binding: ActivityRechargeBinding
    private var vipPlans = listOf<PayPlan>()
    private var coinPlans = listOf<CoinPlan>()
    // At most one of these is set: the VIP plan or the coin plan the user picked.
    private var selectedPlan: PayPlan? = null
    private var selectedCoin: CoinPlan? = null
    private var couponId: String? = null
    /**
     * The coupon amounts and name mean something only while couponId is non-null; setCoupon writes
     * all four fields together.
     */
    private var couponMoney = 0.0
    private var couponMinAmount = 0.0
    private var couponName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRechargeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        binding.btnBack.setOnClickListener { finish() }
        // A coupon passed in by the caller is set without a threshold check, since no plan is
        // chosen yet; select checks it later.
        intent.getStringExtra("user_coupon_id")?.let { id ->
            setCoupon(id, intent.getDoubleExtra("coupon_money", 0.0), intent.getDoubleExtra("coupon_min_amount", 0.0), intent.getStringExtra("coupon_name") ?: "")
        }
        val level = getSharedPreferences("user_prefs", MODE_PRIVATE).getInt("level", 0)
        binding.tvVipLevel.text = "当前等级：${VipLevelUtil.getLevelName(level)}"
        binding.couponRow.setOnClickListener { chooseCoupon() }
        binding.btnRechargeNow.setOnClickListener { pay() }

        // Runs before the plans load, so the coupon row shows its label and the price panel stays
        // hidden while nothing is selected.
        updatePrice()
        loadPlans()
    }

    private fun loadPlans() {
        // The two callbacks may arrive in either order. Each one redraws both lists, so the screen
        // is complete after the second.
        HttpUtil.enqueue(RetrofitClient.apiService.getPayPlans(), this, { response ->
            vipPlans = response.data.sortedBy { it.sort }
            renderPlans()
        })
        HttpUtil.enqueue(RetrofitClient.apiService.getCoinPlans(), this, { response ->
            coinPlans = response.data.sortedBy { it.sort }
            renderPlans()
        })
    }

    private fun renderPlans() {
        // The list is rebuilt from scratch each time, and the selected card is found by == against
        // the stored selection.
        binding.plansContainer.removeAllViews()
        if (vipPlans.isNotEmpty()) addCard("VIP会员", null, false)
        vipPlans.forEach { plan ->
            val text = "${plan.plan_name}  ${formatYuan(discountedFen(plan))}" +
                (plan.description?.takeIf { it.isNotEmpty() }?.let { "\n$it" } ?: "")
            addCard(text, { select(plan, null) }, plan == selectedPlan)
        }
        if (coinPlans.isNotEmpty()) addCard("金币充值", null, false)
        coinPlans.forEach { coin ->
            addCard("${coin.coinAmount}金币  ${formatYuan(coin.money)}", { select(null, coin) }, coin == selectedCoin)
        }
    }

    // A card without a click action is a section title.
    private fun addCard(text: String, onClick: (() -> Unit)?, selected: Boolean) {
        // 12dp in pixels: at density 3.0, pad is 36 px and the gap above each card is 18 px.
        val pad = (12 * resources.displayMetrics.density).toInt()
        val card = TextView(this).apply {
            this.text = text
            if (onClick == null) {
                setPadding(0, pad, 0, 0)
                paint.isFakeBoldText = true
            } else {
                setPadding(pad, pad, pad, pad)
                setBackgroundResource(if (selected) R.drawable.bg_vip_card_selected else R.drawable.bg_vip_card_normal)
                setOnClickListener { onClick() }
            }
        }
        binding.plansContainer.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = pad / 2
        })
    }

    private fun select(plan: PayPlan?, coin: CoinPlan?) {
        selectedPlan = plan
        selectedCoin = coin
        // When CouponCalc.shouldClearCoupon rejects the new order amount against the coupon's
        // minimum, the coupon is removed and the user is told.
        if (couponId != null && CouponCalc.shouldClearCoupon(couponMinAmount, orderFen())) {
            setCoupon(null, 0.0, 0.0, "")
            Toast.makeText(this, "订单金额未达到优惠券门槛，已取消优惠券", Toast.LENGTH_SHORT).show()
        }
        renderPlans()
        updatePrice()
    }

    private fun chooseCoupon() {
        // The coupon dialog is given orderFen, which is 0 while nothing is chosen, so a plan must
        // be picked first.
        if (selectedPlan == null && selectedCoin == null) {
            Toast.makeText(this, "请先选择套餐", Toast.LENGTH_SHORT).show()
            return
        }
        CouponSelectDialog(this, orderFen()) { coupon ->
            setCoupon(coupon?.user_coupon_id, coupon?.money ?: 0.0, coupon?.min_amount ?: 0.0, coupon?.coupon_name ?: "")
            updatePrice()
        }.show()
    }

    private fun setCoupon(id: String?, money: Double, minAmount: Double, name: String) {
        couponId = id
        couponMoney = money
        couponMinAmount = minAmount
        couponName = name
    }

    // A plan's discount, when set, is its price after discount.
    private fun discountedFen(plan: PayPlan): Double = plan.discount?.takeIf { it > 0 } ?: plan.money

    /**
     * This is the order amount before any coupon: the selected plan's discounted price, else the
     * coin pack's money, else 0. A plan with money 3000 and a discount of 0 or null uses 3000.
     */
    private fun orderFen(): Double = selectedPlan?.let { discountedFen(it) } ?: selectedCoin?.money ?: 0.0

    /**
     * Without a coupon, null is passed instead of couponMoney, so a leftover amount is never
     * subtracted.
     */
    private fun finalFen(): Double = CouponCalc.finalPriceFen(orderFen(), couponId?.let { couponMoney })

    private fun updatePrice() {
        binding.tvCoupon.text = if (couponId == null) "选择优惠券" else "-${formatYuan(couponMoney)} $couponName"
        // original is the list price before the plan's discount. With money 3000 and discount
        // 1990, the panel shows ¥30, a discount row of -¥10.10 and ¥19.90 before any coupon; a
        // coin pack has no discount, so its row hides.
        val original = selectedPlan?.money ?: selectedCoin?.money
        binding.priceDetailContainer.visibility = if (original == null) View.GONE else View.VISIBLE
        if (original == null) return
        binding.tvOriginalPrice.text = formatYuan(original)
        val discount = original - orderFen()
        binding.discountRow.visibility = if (discount > 0) View.VISIBLE else View.GONE
        binding.tvDiscount.text = "-${formatYuan(discount)}"
        binding.tvFinalPrice.text = formatYuan(finalFen())
    }

    // Whole yuan without decimals: 3000 gives ¥30, 2990 gives ¥29.90.
    private fun formatYuan(fen: Double): String {
        val yuan = fen / 100.0
        // yuan % 1 is 0.0 only for whole yuan; other amounts print with two decimals under
        // Locale.US, so the separator is always a dot.
        return "¥" + if (yuan % 1 == 0.0) yuan.toInt().toString() else String.format(Locale.US, "%.2f", yuan)
    }

    private fun pay() {
        if (selectedPlan == null && selectedCoin == null) {
            Toast.makeText(this, "请先选择套餐", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled to block a second order while the request is pending. Each failure callback
        // enables it again, and a zero-pay success leaves it off because the screen finishes.
        binding.btnRechargeNow.isEnabled = false
        val id = couponId
        // Zero pay needs both a coupon and a final price of exactly 0.0; any other case, including
        // a free plan without a coupon, goes through WeChat.
        if (id != null && finalFen() == 0.0) zeroPay(id) else wechatPay()
    }

    // The coupon covers the whole price, so the order completes without WeChat.
    private fun zeroPay(couponId: String) {
        HttpUtil.enqueue(
            RetrofitClient.apiService.zeroPay(ZeroPayRequest(selectedPlan?.plan_id, selectedCoin?.coinId, couponId)),
            this,
            {
                Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
                refreshUserInfoAndFinish()
            },
            { binding.btnRechargeNow.isEnabled = true }
        )
    }

    private fun wechatPay() {
        HttpUtil.enqueue(
            RetrofitClient.apiService.wxAppPay(WxPayRequest(selectedPlan?.plan_id, selectedCoin?.coinId, couponId)),
            this,
            { response ->
                binding.btnRechargeNow.isEnabled = true
                // A response without data ends here, with the button already enabled again.
                val data = response.data ?: return@enqueue
                // WXPayEntryActivity reads it to return the coupon when the payment is cancelled.
                getSharedPreferences("payment_prefs", MODE_PRIVATE).edit()
                    .putString("pending_trade_no", data.trade_no)
                    .apply()
                // The WeChat API is built and registered with the app id the server returned, not
                // one held by the client.
                val api = WXAPIFactory.createWXAPI(this, data.appid)
                api.registerApp(data.appid)
                if (!api.isWXAppInstalled) {
                    Toast.makeText(this, "未安装微信，无法完成支付", Toast.LENGTH_LONG).show()
                    return@enqueue
                }
                // Every field is copied as is from the server's prepay data, and the client
                // computes no signature. sendReq only hands off to WeChat; the outcome is not
                // reported to this callback.
                api.sendReq(PayReq().apply {
                    appId = data.appid
                    partnerId = data.partnerid
                    prepayId = data.prepayid
                    packageValue = data.`package`
                    nonceStr = data.noncestr
                    timeStamp = data.timestamp
                    sign = data.sign
                })
            },
            { binding.btnRechargeNow.isEnabled = true }
        )
    }

    // The caller reads the level from user_prefs when it reloads, so it is stored before returning.
    private fun refreshUserInfoAndFinish() {
        // Success and failure both end with RESULT_OK, since the payment already went through;
        // only the stored profile can stay stale. end_time is written only when present, so
        // otherwise the old value stays.
        HttpUtil.enqueue(RetrofitClient.apiService.getUserInfo(), this, { response ->
            response.data?.let { user ->
                getSharedPreferences("user_prefs", MODE_PRIVATE).edit().apply {
                    putInt("dept_id", user.deptId)
                    putInt("level", user.level)
                    putLong("coin_balance", user.coinBalance)
                    user.endTime?.let { putString("end_time", it) }
                }.apply()
            }
            setResult(RESULT_OK)
            finish()
        }, {
            setResult(RESULT_OK)
            finish()
        })
    }
}
