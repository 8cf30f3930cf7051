/*
 * Lists the coupons the user already owns, each with its amount, threshold, expiry date and a
 * status button. setData replaces the list and redraws every row. A tap is passed on only for
 * status "0" rows, and only when a callback was given.
 */
package com.galralia.meituhai.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galralia.meituhai.R
import com.galralia.meituhai.network.UserCoupon

class UserCouponAdapter(
    private val onUseClick: ((UserCoupon) -> Unit)? = null
) : RecyclerView.Adapter<UserCouponAdapter.ViewHolder>() {

    private val coupons = mutableListOf<UserCoupon>()

    fun setData(list: List<UserCoupon>) {
        coupons.clear()
        coupons.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_user_coupon, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val coupon = coupons[position]
        holder.bind(coupon)
        holder.itemView.findViewById<TextView>(R.id.btn_action).setOnClickListener {
            // Only status "0" responds to taps. With a null callback, the safe call makes the tap
            // do nothing.
            if (coupon.status == "0") onUseClick?.invoke(coupon)
        }
    }

    override fun getItemCount() = coupons.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvMoney: TextView = itemView.findViewById(R.id.tv_money)
        private val tvMinAmount: TextView = itemView.findViewById(R.id.tv_min_amount)
        private val tvExpireTime: TextView = itemView.findViewById(R.id.tv_expire_time)
        private val btnAction: TextView = itemView.findViewById(R.id.btn_action)

        @SuppressLint("SetTextI18n")
        fun bind(coupon: UserCoupon) {
            // Uses the same conversion to yuan as the claim list: 1000 shows as "10" and 1050
            // shows as "10.5".
            val moneyYuan = coupon.money / 100.0
            tvMoney.text = if (moneyYuan % 1.0 == 0.0) moneyYuan.toInt().toString() else moneyYuan.toString()

            val minYuan = coupon.min_amount / 100.0
            // A min_amount of 0 or less shows 无门槛. Otherwise the threshold is in yuan, with whole
            // numbers shown without decimals.
            tvMinAmount.text = if (coupon.min_amount > 0) "满${if (minYuan % 1.0 == 0.0) minYuan.toInt() else minYuan}可用" else "无门槛"

            // Keeps only the first ten characters of expire_time as the displayed date.
            val expireDate = coupon.expire_time.substring(0, 10)
            tvExpireTime.text = "有效期至 $expireDate"

            // A status other than "0", "1" or "2" changes nothing on the button, so it keeps the
            // text, background and visibility from whatever row the holder showed before.
            when (coupon.status) {
                "0" -> {
                    btnAction.text = "去使用"
                    btnAction.setBackgroundResource(R.drawable.bg_coupon_btn)
                    btnAction.visibility = View.VISIBLE
                }
                "1" -> {
                    btnAction.text = "已使用"
                    btnAction.setBackgroundResource(R.drawable.bg_coupon_btn_disabled)
                    btnAction.visibility = View.VISIBLE
                }
                "2" -> {
                    btnAction.text = "已过期"
                    btnAction.setBackgroundResource(R.drawable.bg_coupon_btn_disabled)
                    btnAction.visibility = View.VISIBLE
                }
            }
        }
    }
}
