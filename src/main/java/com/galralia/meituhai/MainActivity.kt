/*
 * Hosts five tab screens in one container and switches among them from the bottom navigation bar
 * by hiding and showing fragments rather than replacing them, so each keeps its views and state.
 * onCreate applies the theme, pads the container by the system bar inset and adds or recovers the
 * fragments. It then wires the navigation listener, starts an update check and fetches coupons.
 * activeFragment is set by setupFragments before any tab can be selected, because switchFragment
 * hides it. Unreceived coupons appear in a dialog, and the day shown is saved in preferences.
 */
package com.galralia.meituhai

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import com.galralia.meituhai.databinding.ActivityMainBinding
import com.galralia.meituhai.fragment.HomeFragment
import com.galralia.meituhai.fragment.HotFragment
import com.galralia.meituhai.fragment.ProfileFragment
import com.galralia.meituhai.fragment.RecommendFragment
import com.galralia.meituhai.fragment.VideoFragment
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.widget.CouponDialog
import com.xuexiang.xupdate.XUpdate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    
    // Fragments: a recreated activity takes the ones its fragment manager restored, by tag
    private val homeFragment by lazy { supportFragmentManager.findFragmentByTag("home") ?: HomeFragment() }
    private val recommendFragment by lazy { supportFragmentManager.findFragmentByTag("recommend") ?: RecommendFragment() }
    private val videoFragment by lazy { supportFragmentManager.findFragmentByTag("video") ?: VideoFragment() }
    private val hotFragment by lazy { supportFragmentManager.findFragmentByTag("hot") ?: HotFragment() }
    private val profileFragment by lazy { supportFragmentManager.findFragmentByTag("profile") ?: ProfileFragment() }
    
    private lateinit var activeFragment: Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before the layout is inflated, so whatever it sets is in
        // effect when the views are built.
        ThemeHelper.applyTheme(this)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 处理沉浸式状态栏
        ViewCompat.setOnApplyWindowInsetsListener(binding.fragmentContainer) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // 为 FragmentContainer 设置 Padding Top，确保内容不被状态栏遮挡
            v.updatePadding(top = systemBars.top)
            // Returns the insets unconsumed, so they keep being dispatched to other views.
            insets
        }

        // Must come before the navigation listener is installed, since every tab switch reads
        // activeFragment.
        setupFragments(savedInstanceState)
        setupBottomNavigation()
        
        checkAppUpdate()

        // The coupon request is sent on every onCreate for which shouldShowCouponDialog returns
        // true.
        if (shouldShowCouponDialog()) {
            checkAvailableCoupons()
        }
    }

    private fun setupFragments(savedInstanceState: Bundle?) {
        // After a recreation the five restored fragments are already added, with the tab that was
        // shown still visible.
        if (savedInstanceState != null) {
            // Each lazy property resolves to the restored instance by tag, so the one not hidden
            // is the tab the user left; first throws if all five are hidden.
            activeFragment = listOf(homeFragment, recommendFragment, videoFragment, hotFragment, profileFragment).first { !it.isHidden }
            return
        }
        activeFragment = homeFragment
        // All five fragments are added in one transaction with only home visible; the tags must
        // match the ones the lazy properties look up after recreation.
        supportFragmentManager.beginTransaction().apply {
            add(R.id.fragment_container, homeFragment, "home").show(homeFragment)
            add(R.id.fragment_container, recommendFragment, "recommend").hide(recommendFragment)
            add(R.id.fragment_container, videoFragment, "video").hide(videoFragment)
            add(R.id.fragment_container, hotFragment, "hot").hide(hotFragment)
            add(R.id.fragment_container, profileFragment, "profile").hide(profileFragment)
        }.commit()
    }

    private fun setupBottomNavigation() {
        // Returning true marks the tapped item as selected, while false for an unknown id leaves
        // the current selection unchanged.
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    switchFragment(homeFragment)
                    true
                }
                R.id.nav_recommend -> {
                    switchFragment(recommendFragment)
                    true
                }
                R.id.nav_album -> {
                    // 将“专辑”入口指向视频页面
                    switchFragment(videoFragment)
                    true
                }
                R.id.nav_video -> {
                    // 将“视频”入口指向热搜页面
                    switchFragment(hotFragment)
                    true
                }
                R.id.nav_profile -> {
                    switchFragment(profileFragment)
                    true
                }
                else -> false
            }
        }
    }

    private fun switchFragment(targetFragment: Fragment) {
        // Reselecting the visible tab does nothing, so no transaction is created.
        if (targetFragment != activeFragment) {
            supportFragmentManager.beginTransaction()
                .hide(activeFragment)
                .show(targetFragment)
                .commit()
            // Updated right away even though commit runs asynchronously, so a quick second tap
            // hides the fragment just requested.
            activeFragment = targetFragment
        }
    }

    private fun checkAppUpdate() {
        // The path is appended directly to RetrofitClient.baseUrl, so that value must end with a
        // slash; the global settings from MeituHaiApp's XUpdate init also apply to this request.
        XUpdate.newBuild(this)
            .updateUrl("${RetrofitClient.baseUrl}api/index/version") // 检查更新地址
            .isAutoMode(false) // 设置是否为自动模式
            .update() // 开启更新检查
    }

    private fun shouldShowCouponDialog(): Boolean {
        val sharedPreferences = getSharedPreferences("user_prefs", MODE_PRIVATE)
        val lastShowDate = sharedPreferences.getString("coupon_dialog_date", "")
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        
        return true // 当前总是显示
    }

    private fun checkAvailableCoupons() {
        HttpUtil.enqueue(RetrofitClient.apiService.getCouponList(), this, onSuccess = { response ->
            // 过滤出未领取的优惠券
            val availableCoupons = response.data?.filter { !it.is_received }
            if (!availableCoupons.isNullOrEmpty()) {
                // 仅在有可领取的优惠券时记录
                getSharedPreferences("user_prefs", MODE_PRIVATE).edit().apply {
                    putString("coupon_dialog_date", SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()))
                    apply()
                }
                // availableCoupons is known to be non-null here because of the isNullOrEmpty check
                // above.
                CouponDialog.show(this@MainActivity, availableCoupons)
            }
        })
    }

}
