/*
 * Shows a selection dialog, 90% of the screen wide, listing the coupons the server reports as
 * usable for the given amount. The request starts in show() and fills the list when it returns. An
 * empty or null result, or an error, shows the empty view instead of the list. Tapping a row
 * passes that UserCoupon to onSelect, and the not-use button passes null; both then dismiss the
 * dialog. Cancelling with back dismisses it without calling onSelect.
 */
package com.galralia.meituhai.widget

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galralia.meituhai.R
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.network.UserCoupon

/**
 * 优惠券选择弹窗
 * - 加载用户可用优惠券
 * - 点击选中：回调选中优惠券，dismiss
 * - "不使用优惠券"：回调 null，dismiss
 */
class CouponSelectDialog(
    private val context: Context,
    private val amount: Double,
    private val onSelect: (UserCoupon?) -> Unit
) {
    private val dialog = Dialog(context, R.style.Theme_Dialog)
    private var selectedCoupon: UserCoupon? = null
    /**
     * Created together with the dialog and reused for the dialog's lifetime; its rows stay empty
     * until loadCoupons calls setData.
     */
    private val adapter = CouponSelectAdapter()

    fun show() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_coupon_select, null)
        dialog.setContentView(view)

        dialog.window?.let {
            val width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
            it.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val rvCoupons = view.findViewById<RecyclerView>(R.id.rv_coupons)
        val emptyView = view.findViewById<View>(R.id.empty_view)
        val btnNotUse = view.findViewById<TextView>(R.id.btn_not_use)

        rvCoupons.layoutManager = LinearLayoutManager(context)
        rvCoupons.adapter = adapter

        // Each row reads onItemClick when it is tapped, not when it is bound, so the callback set
        // here applies to rows bound later from the response.
        adapter.onItemClick = { coupon ->
            selectedCoupon = coupon
            onSelect(coupon)
            dialog.dismiss()
        }

        btnNotUse.setOnClickListener {
            selectedCoupon = null
            onSelect(null)
            dialog.dismiss()
        }

        // The dialog is shown right after this call, without waiting for the response, so the list
        // area updates once the request finishes.
        loadCoupons(rvCoupons, emptyView)

        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * Sends the order amount to getUsableCoupons unchanged; deciding which coupons fit is left to
     * the server's reply.
     */
    private fun loadCoupons(rvCoupons: RecyclerView, emptyView: View) {
        HttpUtil.enqueue(
            RetrofitClient.apiService.getUsableCoupons(amount),
            context,
            onSuccess = { response ->
                val data = response.data
                if (data.isNullOrEmpty()) {
                    rvCoupons.visibility = View.GONE
                    emptyView.visibility = View.VISIBLE
                } else {
                    rvCoupons.visibility = View.VISIBLE
                    emptyView.visibility = View.GONE
                    adapter.setData(data)
                }
            },
            onError = {
                rvCoupons.visibility = View.GONE
                emptyView.visibility = View.VISIBLE
            }
        )
    }

    private class CouponSelectAdapter : RecyclerView.Adapter<CouponSelectAdapter.ViewHolder>() {
        private val coupons = mutableListOf<UserCoupon>()
        var onItemClick: ((UserCoupon) -> Unit)? = null

        /**
         * Replaces the whole list, and notifyDataSetChanged redraws every row, so repeated calls
         * never append to the list.
         */
        fun setData(list: List<UserCoupon>) {
            coupons.clear()
            coupons.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_coupon_select, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val coupon = coupons[position]
            holder.bind(coupon)
            // Captures the coupon at this position, so a tap reports the exact UserCoupon shown in
            // the row.
            holder.itemView.setOnClickListener { onItemClick?.invoke(coupon) }
        }

        override fun getItemCount() = coupons.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvMoney = itemView.findViewById<TextView>(R.id.tv_money)
            private val tvCouponName = itemView.findViewById<TextView>(R.id.tv_coupon_name)
            private val tvInfo = itemView.findViewById<TextView>(R.id.tv_info)
            private val ivCheck = itemView.findViewById<ImageView>(R.id.iv_check)

            /**
             * Amounts are stored in fen and shown in yuan, with trailing ".0" dropped: money 500
             * shows "¥5", and min_amount 9950 shows "满99.5可用".
             */
            fun bind(coupon: UserCoupon) {
                val moneyYuan = coupon.money / 100.0
                tvMoney.text = "¥${if (moneyYuan % 1 == 0.0) moneyYuan.toInt() else moneyYuan}"
                tvCouponName.text = coupon.coupon_name

                // A min_amount of 0 or below counts as having no threshold; 10000 becomes 100.0,
                // which shows as "满100可用".
                val minStr = if (coupon.min_amount > 0) {
                    val minYuan = coupon.min_amount / 100.0
                    val minFormatted = if (minYuan % 1 == 0.0) minYuan.toInt().toString() else minYuan.toString()
                    "满${minFormatted}可用"
                } else "无门槛"
                // Shows only the first 10 characters of expire_time. The string must be at least
                // that long, or substring throws StringIndexOutOfBoundsException.
                val expireStr = coupon.expire_time.substring(0, 10)
                tvInfo.text = "$minStr | 有效期至 $expireStr"

                // 默认不显示选中图标
                ivCheck.visibility = View.GONE
            }
        }
    }
}
