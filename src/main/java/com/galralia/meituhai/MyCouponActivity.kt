/*
 * Lists the user's coupons under three tabs keyed by the status strings "0", "1" and "2", fetching
 * each tab's list with getMyCoupons through HttpUtil. onCreate wires the buttons, the list and the
 * tabs, then loads the default tab. Picking a tab stores its status in currentStatus, restyles the
 * tabs, slides the indicator and reloads. currentStatus is the state shared by styling, loading
 * and the empty hint, and a reply is dropped if the tab changed before it arrived. Tapping a
 * coupon opens RechargeActivity with that coupon's details.
 */
package com.galralia.meituhai

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.galralia.meituhai.adapter.UserCouponAdapter
import com.galralia.meituhai.databinding.ActivityMyCouponBinding
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient

class MyCouponActivity : BaseActivity() {

    private lateinit var binding: ActivityMyCouponBinding
    private lateinit var adapter: UserCouponAdapter
    /**
     * Holds "0", "1" or "2", matching tabUnused, tabUsed and tabExpired; starting at "0" makes the
     * unused tab the first one loaded.
     */
    private var currentStatus = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMyCouponBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        binding.btnBack.setOnClickListener { finish() }
        binding.btnCouponCenter.setOnClickListener {
            startActivity(Intent(this, CouponCenterActivity::class.java))
        }

        setupRecyclerView()
        setupTabs()
        loadCoupons()
    }

    private fun setupRecyclerView() {
        // The callback receives the tapped coupon from UserCouponAdapter.
        adapter = UserCouponAdapter { coupon ->
            // 点击已领取的优惠券 → 进入充值页面（带上 user_coupon_id）
            val intent = Intent(this, RechargeActivity::class.java).apply {
                // RechargeActivity receives the coupon through these four extra keys.
                putExtra("user_coupon_id", coupon.user_coupon_id)
                putExtra("coupon_money", coupon.money)
                putExtra("coupon_name", coupon.coupon_name)
                putExtra("coupon_min_amount", coupon.min_amount)
            }
            startActivity(intent)
        }
        binding.rvCoupons.layoutManager = LinearLayoutManager(this)
        binding.rvCoupons.adapter = adapter
    }

    private fun setupTabs() {
        binding.tabUnused.setOnClickListener { selectTab("0") }
        binding.tabUsed.setOnClickListener { selectTab("1") }
        binding.tabExpired.setOnClickListener { selectTab("2") }
    }

    private fun selectTab(status: String) {
        // This is set first because updateTabUI and loadCoupons both read currentStatus rather
        // than taking the status as an argument.
        currentStatus = status
        updateTabUI()
        loadCoupons()
    }

    private fun updateTabUI() {
        val accentColor = getColor(R.color.accent)
        val secondaryColor = getColor(R.color.text_secondary)

        binding.tabUnused.setTextColor(if (currentStatus == "0") accentColor else secondaryColor)
        binding.tabUsed.setTextColor(if (currentStatus == "1") accentColor else secondaryColor)
        binding.tabExpired.setTextColor(if (currentStatus == "2") accentColor else secondaryColor)

        binding.tabUnused.typeface = if (currentStatus == "0") Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        binding.tabUsed.typeface = if (currentStatus == "1") Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        binding.tabExpired.typeface = if (currentStatus == "2") Typeface.DEFAULT_BOLD else Typeface.DEFAULT

        // 移动指示器
        val activeTab = when (currentStatus) {
            "0" -> binding.tabUnused
            "1" -> binding.tabUsed
            else -> binding.tabExpired
        }
        // The indicator is centred under the active tab. For example, tabLayout.left 0, tab left
        // 240, tab width 240 and indicator width 80 give x = 0 + 240 + (240 - 80) / 2 = 320. The
        // halving is integer division, so an odd difference rounds down.
        binding.tabIndicator.animate()
            .x(binding.tabLayout.left.toFloat() + activeTab.left + (activeTab.width - binding.tabIndicator.width) / 2)
            .setDuration(200)
            .start()
    }

    private fun loadCoupons() {
        // The status is copied here so the reply can be checked against currentStatus when it
        // arrives.
        val status = currentStatus
        HttpUtil.enqueue(
            RetrofitClient.apiService.getMyCoupons(status),
            this,
            onSuccess = { response ->
                // A tab left before its answer came is not shown over the tab selected since.
                if (status != currentStatus) return@enqueue
                val list = response.data
                if (list.isNullOrEmpty()) {
                    binding.rvCoupons.visibility = View.GONE
                    binding.emptyView.visibility = View.VISIBLE
                    // The guard above ensures currentStatus still equals the requested status
                    // here.
                    binding.tvEmptyHint.text = when (currentStatus) {
                        "0" -> "暂无可用优惠券"
                        "1" -> "暂无已使用的优惠券"
                        else -> "暂无已过期的优惠券"
                    }
                } else {
                    binding.rvCoupons.visibility = View.VISIBLE
                    binding.emptyView.visibility = View.GONE
                    // This is reached only for a non-empty list; an empty reply hides the list and
                    // leaves its old rows in the adapter.
                    adapter.setData(list)
                }
            },
            onError = {
                binding.rvCoupons.visibility = View.GONE
                binding.emptyView.visibility = View.VISIBLE
            }
        )
    }

    /**
     * This runs on every return to the foreground, including right after onCreate, and reloads
     * whichever tab is current.
     */
    override fun onResume() {
        super.onResume()
        // 回到页面时刷新列表
        loadCoupons()
    }
}
