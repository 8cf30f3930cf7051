/*
 * Shows the user's profile screen and sends each menu row to another activity. User data moves one
 * way: saveUserInfo writes getUserInfo responses into the user_prefs SharedPreferences, and
 * bindUserInfo redraws the views by reading those prefs back, so a failed request still shows the
 * last cached values. loadUserInfo runs quietly, while refreshUserInfo is the manual path that
 * also reports its status. The binding exists only between onCreateView and onDestroyView, so
 * callbacks check for it before touching views.
 */
package com.galralia.meituhai.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import coil.load
import com.galralia.meituhai.CollectActivity
import com.galralia.meituhai.MyCouponActivity
import com.galralia.meituhai.ProfileEditActivity
import com.galralia.meituhai.R
import com.galralia.meituhai.RechargeActivity
import com.galralia.meituhai.SettingsActivity
import com.galralia.meituhai.SubscribeActivity
import com.galralia.meituhai.databinding.FragmentProfileBinding
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.LoginData
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.util.VipLevelUtil

class ProfileFragment : Fragment() {

    /**
     * Non-null only while the view exists; the binding getter throws if it is used outside that
     * window, for example from a late network callback.
     */
    private var _binding: FragmentProfileBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadUserInfo()

        binding.userInfoContainer.setOnClickListener {
            startActivity(android.content.Intent(requireContext(), ProfileEditActivity::class.java))
        }

        binding.menuRefresh.setOnClickListener {
            refreshUserInfo()
        }

        binding.menuRecharge.setOnClickListener {
            startActivity(android.content.Intent(requireContext(), RechargeActivity::class.java))
        }

        binding.menuCollection.setOnClickListener {
            startActivity(android.content.Intent(requireContext(), CollectActivity::class.java))
        }

        binding.menuSubscribe.setOnClickListener {
            SubscribeActivity.start(requireContext())
        }

        binding.menuMyCoupon.setOnClickListener {
            startActivity(android.content.Intent(requireContext(), MyCouponActivity::class.java))
        }

        binding.menuSettings.setOnClickListener {
            startActivity(android.content.Intent(requireContext(), SettingsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads each time the screen returns to the foreground, such as after the edit or
        // recharge activity closes, so changes made there show up.
        loadUserInfo()
    }

    // 从网络获取最新用户信息，更新 UI 并覆盖缓存
    private fun loadUserInfo() {
        // Both outcomes end in bindUserInfo: success first caches any non-null data, and failure
        // redraws from the existing cache. The isAdded checks matter because requireActivity
        // throws once the fragment is detached.
        HttpUtil.enqueue(RetrofitClient.apiService.getUserInfo(), requireContext(), { body ->
                if (!isAdded) return@enqueue
                body.data?.let { saveUserInfo(it) }
                bindUserInfo(requireActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE))
            }, {
                if (!isAdded) return@enqueue
                bindUserInfo(requireActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE))
            })
    }

    // 将最新用户信息写入 SharedPreferences
    private fun saveUserInfo(data: LoginData) {
        // Null string fields are skipped, so they keep their earlier cached values, while dept_id,
        // level and coin_balance are always overwritten. apply() updates the in-memory prefs at
        // once, so a following bindUserInfo reads the new values.
        val prefs = requireActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            data.token?.let { putString("token", it) }
            data.username?.let { putString("username", it) }
            data.nickname?.let { putString("nickname", it) }
            putInt("dept_id", data.deptId)
            putInt("level", data.level)
            putLong("coin_balance", data.coinBalance)
            data.endTime?.let { putString("end_time", it) }
            data.avatar?.let { putString("avatar", it) }
        }.apply()
    }

    // 从 SharedPreferences 读取用户信息并绑定到 UI
    private fun bindUserInfo(prefs: android.content.SharedPreferences) {
        if (_binding == null || !isAdded) return
        val nickname = prefs.getString("nickname", "用户")
        val username = prefs.getString("username", "")
        val avatar = prefs.getString("avatar", "") ?: ""
        val deptId = prefs.getInt("dept_id", 0)
        val level = prefs.getInt("level", 0)
        val endTime = prefs.getString("end_time", null)

        binding.tvNickname.text = nickname
        binding.tvAccount.text = "账号：${username ?: "未设置"}"

        // With no stored avatar URL the launcher icon is shown; otherwise Coil shows ic_avatar
        // while loading and the launcher icon if loading fails.
        if (avatar.isEmpty()) {
            binding.ivAvatar.setImageResource(R.mipmap.ic_launcher)
        } else {
            binding.ivAvatar.load(avatar) {
                crossfade(true)
                placeholder(R.drawable.ic_avatar)
                error(R.mipmap.ic_launcher)
            }
        }

        val density = requireContext().resources.displayMetrics.density
        VipLevelUtil.applyLevelStyle(level, binding.tvMemberType, density)
        // A level of 0 or below hides the badge after styling; a positive level leaves visibility
        // to applyLevelStyle and the layout.
        if (level <= 0) {
            binding.tvMemberType.visibility = View.GONE
        }

        // The expiry line shows only when dept_id equals 109 and end_time is non-empty; any other
        // dept_id hides it even when an end time is cached.
        if (deptId == 109 && !endTime.isNullOrEmpty()) {
            binding.tvVipExpire.text = "VIP有效期：$endTime"
            binding.tvVipExpire.visibility = View.VISIBLE
        } else {
            binding.tvVipExpire.visibility = View.GONE
        }

        // 金币余额：大于0时展示
        val coinBalance = prefs.getLong("coin_balance", 0)
        // A balance of 0, which is also the default when nothing was saved, hides the row; a
        // balance of 150 shows the row with the text 150.
        if (coinBalance > 0) {
            binding.layoutCoinBalance.visibility = View.VISIBLE
            binding.tvCoinBalance.text = coinBalance.toString()
        } else {
            binding.layoutCoinBalance.visibility = View.GONE
        }
    }

    private fun refreshUserInfo() {
        // Set before the request, so the label reads 刷新中... until one of the callbacks replaces
        // it.
        binding.tvRefreshTime.text = "刷新中..."

        HttpUtil.enqueue(RetrofitClient.apiService.getUserInfo(), requireContext(), { body ->
                if (_binding == null) return@enqueue
                // A response with null data counts as a failure: nothing is cached and the label
                // becomes 刷新失败.
                body.data?.let { 
                    saveUserInfo(it)
                    bindUserInfo(requireActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE))
                    
                    // Stamps the local time of this success, for example 已刷新 14:05:09.
                    val timeFormat = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
                    val currentTime = timeFormat.format(java.util.Date())
                    binding.tvRefreshTime.text = "已刷新 $currentTime"
                    
                    android.widget.Toast.makeText(requireContext(), "状态刷新成功", android.widget.Toast.LENGTH_SHORT).show()
                } ?: run { binding.tvRefreshTime.text = "刷新失败" }
            }, { _ ->
                _binding?.tvRefreshTime?.text = "刷新失败"
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding because the fragment instance outlives its view; the _binding checks
        // in the callbacks rely on this null.
        _binding = null
    }
}
