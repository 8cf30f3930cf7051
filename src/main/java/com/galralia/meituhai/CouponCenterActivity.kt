/*
 * Lists the coupons that can be claimed and lets the user claim one from its row. onCreate builds
 * the adapter before loadCoupons, because the load callback writes into that adapter. When the
 * loaded list has items it is shown; null data, an empty list or a failed request shows the empty
 * view instead. A tap on a row calls receiveCoupon with that coupon's id and name, and on success
 * the row is marked received by id and a toast names the coupon.
 */
package com.galralia.meituhai

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.galralia.meituhai.adapter.CouponAdapter
import com.galralia.meituhai.databinding.ActivityCouponCenterBinding
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.ReceiveCouponRequest
import com.galralia.meituhai.network.RetrofitClient

class CouponCenterActivity : BaseActivity() {

    private lateinit var binding: ActivityCouponCenterBinding
    /**
     * Assigned in setupRecyclerView, which must run before any network callback touches it.
     */
    private lateinit var adapter: CouponAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCouponCenterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        binding.btnBack.setOnClickListener { finish() }
        binding.btnMyCoupon.setOnClickListener {
            startActivity(Intent(this, MyCouponActivity::class.java))
        }

        setupRecyclerView()
        loadCoupons()
    }

    private fun setupRecyclerView() {
        adapter = CouponAdapter { coupon ->
            receiveCoupon(coupon.coupon_id, coupon.coupon_name)
        }
        binding.rvCoupons.layoutManager = LinearLayoutManager(this)
        binding.rvCoupons.adapter = adapter
    }

    private fun loadCoupons() {
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.getCouponList(),
            context = this,
            onSuccess = { response ->
                val coupons = response.data
                if (!coupons.isNullOrEmpty()) {
                    binding.rvCoupons.visibility = View.VISIBLE
                    binding.emptyView.visibility = View.GONE
                    adapter.setData(coupons)
                } else {
                    binding.rvCoupons.visibility = View.GONE
                    binding.emptyView.visibility = View.VISIBLE
                }
            },
            onError = {
                binding.rvCoupons.visibility = View.GONE
                binding.emptyView.visibility = View.VISIBLE
            }
        )
    }

    /**
     * On success only the matching row is updated through markReceived. The whole list is not
     * reloaded.
     */
    private fun receiveCoupon(couponId: String, couponName: String) {
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.receiveCoupon(ReceiveCouponRequest(couponId)),
            context = this,
            onSuccess = {
                adapter.markReceived(couponId)
                Toast.makeText(this, "领取成功：$couponName", Toast.LENGTH_SHORT).show()
            }
        )
    }
}
