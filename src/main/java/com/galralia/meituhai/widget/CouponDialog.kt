/*
 * Shows a dialog that lists at most the first three of the given coupons, sized to 85% of the
 * screen width. Each row shows the amount in yuan, the validity period and a receive button. A tap
 * on that button sends a receive request through HttpUtil.enqueue; on success the coupon id is
 * added to receivedIds and the button switches to a received state, so later taps only show a
 * toast. receivedIds belongs to one dialog instance, so each call to the companion show starts
 * with an empty set. The centre button dismisses the dialog before opening CouponCenterActivity.
 */
package com.galralia.meituhai.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.galralia.meituhai.CouponCenterActivity
import com.galralia.meituhai.R
import com.galralia.meituhai.network.Coupon
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.ReceiveCouponRequest
import com.galralia.meituhai.network.RetrofitClient

class CouponDialog(private val context: Context, private val coupons: List<Coupon>) {
    private val dialog = Dialog(context, R.style.Theme_Dialog)
    /**
     * Filled only inside a successful receive callback, so a tap made before the response arrives
     * still sends another request.
     */
    private val receivedIds = mutableSetOf<String>()

    fun show() {
        // Inflating with a null root drops the root's layout params, so the width comes from
        // setLayout below.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_coupon, null)
        dialog.setContentView(view)

        dialog.window?.let {
            // For example, a screen 1080 px wide gives a dialog 918 px wide, with height wrapping
            // the content.
            val width = (context.resources.displayMetrics.widthPixels * 0.85).toInt()
            it.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val container = view.findViewById<LinearLayout>(R.id.coupon_container)
        val btnCenter = view.findViewById<View>(R.id.btn_go_coupon_center)
        val btnClose = view.findViewById<View>(R.id.btn_close)

        // 最多展示3张优惠券
        val displayCoupons = coupons.take(3)
        // show() adds new rows on every call, so calling it twice on one instance would add the
        // rows again under the same container.
        displayCoupons.forEach { coupon ->
            val itemView = LayoutInflater.from(context).inflate(R.layout.item_coupon_dialog, container, false)
            bindCouponItem(itemView, coupon)
            container.addView(itemView)
        }

        btnCenter.setOnClickListener {
            dialog.dismiss()
            context.startActivity(Intent(context, CouponCenterActivity::class.java))
        }

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setCancelable(true)
        dialog.show()
    }

    private fun bindCouponItem(itemView: View, coupon: Coupon) {
        val tvMoney = itemView.findViewById<TextView>(R.id.tv_money)
        val tvExpire = itemView.findViewById<TextView>(R.id.tv_expire)
        val btnReceive = itemView.findViewById<TextView>(R.id.btn_receive)

        val moneyYuan = coupon.money / 100.0
        // The amount is divided by 100, and whole yuan drop the decimals: 500 shows "¥5" and 1250
        // shows "¥12.5".
        tvMoney.text = "¥${if (moneyYuan % 1 == 0.0) moneyYuan.toInt() else moneyYuan}"

        // 领取后有效期
        tvExpire.text = "领取后${coupon.use_days}天内有效"

        btnReceive.setOnClickListener {
            // Checked at tap time, so it reflects receives that have already succeeded in this
            // dialog.
            if (coupon.coupon_id in receivedIds) {
                Toast.makeText(context, "已领取过该优惠券", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            receiveCoupon(coupon, btnReceive)
        }
    }

    /**
     * Nothing changes on failure, so the button stays active and the coupon can be requested
     * again.
     */
    private fun receiveCoupon(coupon: Coupon, btnReceive: TextView) {
        HttpUtil.enqueue(
            RetrofitClient.apiService.receiveCoupon(ReceiveCouponRequest(coupon.coupon_id)),
            context,
            onSuccess = {
                receivedIds.add(coupon.coupon_id)
                btnReceive.text = "已领取"
                btnReceive.setBackgroundResource(R.drawable.bg_coupon_btn_disabled)
                Toast.makeText(context, "领取成功：${coupon.coupon_name}", Toast.LENGTH_SHORT).show()
            }
        )
    }

    companion object {
        fun show(context: Context, coupons: List<Coupon>) {
            CouponDialog(context, coupons).show()
        }
    }
}
