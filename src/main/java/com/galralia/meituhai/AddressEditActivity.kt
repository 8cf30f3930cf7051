/*
 * Lets the user create or edit a delivery address. It reads an optional id from the launching
 * intent and loads a region tree from a bundled JSON asset for the picker. When editing, it fills
 * the form by fetching the full address list and matching the id. The chosen regions live in three
 * string fields, which the picker callback, the prefill and the save path all share. Saving checks
 * the fields, disables the save button and calls update or add. When the default switch is on, a
 * second setDefaultAddress call follows before the screen closes.
 */
package com.galralia.meituhai

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import com.galralia.meituhai.databinding.ActivityAddressEditBinding
import com.galralia.meituhai.model.RegionData
import com.galralia.meituhai.network.AddressDeleteRequest
import com.galralia.meituhai.network.AddressRequest
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient

import org.json.JSONArray
import org.json.JSONObject

class AddressEditActivity : BaseActivity() {

    private lateinit var binding: ActivityAddressEditBinding
    /**
     * Null means add mode and non-null means edit mode. This decides the toolbar title, whether
     * loadAddress runs, and which endpoint saveAddress calls.
     */
    private var editId: Long? = null
    private var allRegions: List<RegionData> = emptyList()

    /**
     * An empty string means nothing is chosen. updateRegionText skips empty parts, and saveAddress
     * requires only the province to be non-empty.
     */
    private var selectedProvince = ""
    private var selectedCity = ""
    private var selectedDistrict = ""

    companion object {
        private const val EXTRA_ADDRESS_ID = "address_id"

        fun start(context: Context, addressId: Long?) {
            val intent = Intent(context, AddressEditActivity::class.java)
            // A null id adds no extra, so onCreate reads the default 0 and opens in add mode.
            addressId?.let { intent.putExtra(EXTRA_ADDRESS_ID, it) }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddressEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        val rawId = intent.getLongExtra(EXTRA_ADDRESS_ID, 0L)
        // Ids of zero or below count as absent. For example, a missing extra gives 0, which
        // becomes null.
        editId = if (rawId <= 0L) null else rawId

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.title = if (editId != null) "编辑地址" else "添加地址"

        loadRegions()
        setupClickListeners()

        if (editId != null) loadAddress()
    }

    private fun loadRegions() {
        try {
            // On any read or parse failure, allRegions stays empty and the error is only logged,
            // so the picker is shown an empty list.
            val json = assets.open("regions.json").bufferedReader().use { it.readText() }
            val arr = JSONArray(json)
            allRegions = (0 until arr.length()).map { parseRegion(arr.getJSONObject(it)) }
        } catch (e: Exception) {
            Log.w("AddressEdit", "loadRegions failed", e)
        }
    }

    private fun parseRegion(obj: JSONObject): RegionData {
        val code = obj.optString("code", "")
        val name = obj.optString("name", "")
        val childrenArr = obj.optJSONArray("children")
        // A missing or empty children array becomes null rather than an empty list, so leaf
        // regions carry null children.
        val children = if (childrenArr != null && childrenArr.length() > 0) {
            (0 until childrenArr.length()).map { parseRegion(childrenArr.getJSONObject(it)) }
        } else null
        return RegionData(code, name, children)
    }

    private fun updateRegionText() {
        // Empty parts are dropped before joining. For example, province "A", city "" and district
        // "C" give "A C".
        val parts = listOfNotNull(
            selectedProvince.ifEmpty { null },
            selectedCity.ifEmpty { null },
            selectedDistrict.ifEmpty { null }
        )
        binding.etRegion.setText(if (parts.isNotEmpty()) parts.joinToString(" ") else "")
    }

    private fun setupClickListeners() {
        binding.etRegion.setOnClickListener {
            // The current selection is passed in so the dialog can start from it. The callback
            // then overwrites all three fields together before the text is rebuilt.
            RegionPickerDialog.show(supportFragmentManager, allRegions,
                selectedProvince, selectedCity, selectedDistrict, { province, city, district ->
                    selectedProvince = province
                    selectedCity = city
                    selectedDistrict = district
                    updateRegionText()
                })
        }
        binding.btnSave.setOnClickListener { saveAddress() }
    }

    private fun loadAddress() {
        HttpUtil.enqueue(
            RetrofitClient.apiService.getAddressList(),
            this,
            onSuccess = { res ->
                val addr = res.data?.find { it.id == editId }
                addr?.let {
                    binding.etConsignee.setText(it.consignee)
                    binding.etPhone.setText(it.phone)
                    binding.etDetail.setText(it.detail)
                    // isDefault is an Int flag, and only the value 1 turns the switch on.
                    binding.switchDefault.isChecked = (it.isDefault == 1)
                    selectedProvince = it.province
                    selectedCity = it.city
                    selectedDistrict = it.district
                    updateRegionText()
                }
            },
            onError = { msg ->
                Toast.makeText(this, "加载地址失败: $msg", Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun saveAddress() {
        val consignee = binding.etConsignee.text.toString().trim()
        val phone = binding.etPhone.text.toString().trim()
        val detail = binding.etDetail.text.toString().trim()
        val isDefault = if (binding.switchDefault.isChecked) 1 else 0

        // The checks run in this order and stop at the first failure, showing one toast. City and
        // district are never checked.
        if (consignee.isEmpty()) {
            Toast.makeText(this, "请输入收货人", Toast.LENGTH_SHORT).show()
            return
        }
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (selectedProvince.isEmpty()) {
            Toast.makeText(this, "请选择地区", Toast.LENGTH_SHORT).show()
            return
        }
        if (detail.isEmpty()) {
            Toast.makeText(this, "请输入详细地址", Toast.LENGTH_SHORT).show()
            return
        }

        val request = AddressRequest(
            id = editId,
            consignee = consignee,
            phone = phone,
            province = selectedProvince,
            city = selectedCity,
            district = selectedDistrict,
            detail = detail,
            isDefault = isDefault
        )

        // The button is disabled to block a repeated submission. Each callback path below turns it
        // back on.
        binding.btnSave.isEnabled = false

        if (editId != null) {
            HttpUtil.enqueue(
                RetrofitClient.apiService.updateAddress(request),
                this,
                onSuccess = {
                    if (isDefault == 1) setDefaultAndFinish(editId!!)
                    else { binding.btnSave.isEnabled = true; Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show(); finish() }
                },
                onError = { msg -> binding.btnSave.isEnabled = true; Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
            )
        } else {
            HttpUtil.enqueue(
                RetrofitClient.apiService.addAddress(request),
                this,
                onSuccess = { res ->
                    binding.btnSave.isEnabled = true
                    val newId = res.data?.addressId
                    if (isDefault == 1 && newId != null) setDefaultAndFinish(newId)
                    else { Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show(); finish() }
                },
                onError = { msg -> binding.btnSave.isEnabled = true; Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
            )
        }
    }

    /**
     * Both outcomes show the same success toast and close the screen, because the address itself
     * was already saved. A failure to set the default is not reported to the user.
     */
    private fun setDefaultAndFinish(addressId: Long) {
        HttpUtil.enqueue(
            RetrofitClient.apiService.setDefaultAddress(AddressDeleteRequest(addressId)),
            this,
            onSuccess = { binding.btnSave.isEnabled = true; Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show(); finish() },
            onError = { _ -> binding.btnSave.isEnabled = true; Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show(); finish() }
        )
    }
}
