/*
 * Shows a list of coupons the user can claim, each row with its amount, spending threshold, name,
 * remaining count, validity period and a claim button. setData replaces the whole list.
 * markReceived records a coupon ID locally, so that row counts as claimed even while the server's
 * is_received flag is still false. onBindViewHolder combines both sources of claimed state and
 * passes taps to the constructor callback only for unclaimed rows. Both mutators redraw every row.
 */
package com.galralia.meituhai.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.galralia.meituhai.R
import com.galralia.meituhai.network.Coupon

class CouponAdapter(
    private val onReceiveClick: (Coupon) -> Unit
) : RecyclerView.Adapter<CouponAdapter.ViewHolder>() {

    private val coupons = mutableListOf<Coupon>()
    // 本地记录已领取的优惠券 ID，已领取的不再响应点击
    private val receivedIds = mutableSetOf<String>()

    fun setData(list: List<Coupon>) {
        coupons.clear()
        coupons.addAll(list)
        notifyDataSetChanged()
    }

    fun markReceived(couponId: String) {
        receivedIds.add(couponId)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_coupon, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val coupon = coupons[position]
        // A row counts as claimed if the server flag is set or markReceived stored its ID. The
        // value is captured when the row is bound, so only a rebind (such as markReceived's full
        // refresh) changes what the click listener sees.
        val alreadyReceived = coupon.is_received || coupon.coupon_id in receivedIds
        holder.bind(coupon, alreadyReceived)
        // The listener is set again on every bind, because recycled holders would otherwise keep
        // the coupon from an earlier row.
        holder.itemView.findViewById<TextView>(R.id.btn_receive).setOnClickListener {
            if (!alreadyReceived) onReceiveClick(coupon)
        }
    }

    override fun getItemCount() = coupons.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvMoney: TextView = itemView.findViewById(R.id.tv_money)
        private val tvMinAmount: TextView = itemView.findViewById(R.id.tv_min_amount)
        private val tvCouponName: TextView = itemView.findViewById(R.id.tv_coupon_name)
        private val tvRemain: TextView = itemView.findViewById(R.id.tv_remain)
        private val tvExpireInfo: TextView = itemView.findViewById(R.id.tv_expire_info)
        private val btnReceive: TextView = itemView.findViewById(R.id.btn_receive)

        @SuppressLint("SetTextI18n")
        fun bind(coupon: Coupon, isReceived: Boolean) {
            // Amounts are divided by 100 to get yuan, and whole numbers drop the decimal: 500
            // gives "5", while 550 gives "5.5".
            val moneyYuan = coupon.money / 100.0
            tvMoney.text = if (moneyYuan % 1.0 == 0.0) moneyYuan.toInt().toString() else moneyYuan.toString()

            val minYuan = coupon.min_amount / 100.0
            // A threshold of zero or less shows the no-threshold text. For example, 10000 shows as
            // 满100可用 and 9950 shows as 满99.5可用.
            tvMinAmount.text = if (coupon.min_amount > 0) "满${if (minYuan % 1.0 == 0.0) minYuan.toInt() else minYuan}可用" else "无门槛"

            tvCouponName.text = coupon.coupon_name
            tvRemain.text = "剩余${coupon.remain_count}张"
            tvExpireInfo.text = "领取后${coupon.use_days}天内有效"

            if (isReceived) {
                btnReceive.text = "已领取"
                btnReceive.setBackgroundResource(R.drawable.bg_coupon_btn_disabled)
            } else {
                btnReceive.text = "领取"
                btnReceive.setBackgroundResource(R.drawable.bg_coupon_btn)
            }
        }
    }
}
