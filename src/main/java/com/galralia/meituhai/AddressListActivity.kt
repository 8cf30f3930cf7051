/*
 * Shows the signed-in user's saved addresses from the server in a list and lets them add, edit,
 * delete or set a default address. Rows come from `loadAddressList`. It runs on every `onResume`,
 * after each successful delete and after each successful set-default, so the screen is always
 * redrawn from a fresh server copy rather than patched locally. `addressList` is the one list that
 * both the activity and the adapter read. The activity clears and refills it in place, then tells
 * the adapter to redraw. Add and edit both open `AddressEditActivity`, and a null id means a new
 * address.
 */
package com.galralia.meituhai

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galralia.meituhai.databinding.ActivityAddressListBinding
import com.galralia.meituhai.network.AddressDeleteRequest
import com.galralia.meituhai.network.AddressItem
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient

class AddressListActivity : BaseActivity() {

    private lateinit var binding: ActivityAddressListBinding
    /**
     * The adapter gets this same list object, so the list must be mutated in place, never
     * reassigned, or the adapter would keep drawing the old one.
     */
    private val addressList = mutableListOf<AddressItem>()
    private lateinit var adapter: AddressAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAddressListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        binding.toolbar.setNavigationOnClickListener { finish() }

        // The adapter only passes the tapped item back. Dialogs, requests and reloads all happen
        // in these callbacks, so the adapter needs no network access.
        adapter = AddressAdapter(
            addressList,
            onClick = { address ->
                AddressEditActivity.start(this, address.id)
            },
            onDelete = { address ->
                AlertDialog.Builder(this)
                    .setTitle("删除地址")
                    .setMessage("确认删除该地址？")
                    .setPositiveButton("删除") { _, _ ->
                        deleteAddress(address.id)
                    }
                    .setNegativeButton("取消", null)
                    .show()
            },
            onSetDefault = { address ->
                HttpUtil.enqueue(
                    call = RetrofitClient.apiService.setDefaultAddress(
                        AddressDeleteRequest(address.id)
                    ),
                    context = this,
                    onSuccess = {
                        Toast.makeText(this, "已设为默认地址", Toast.LENGTH_SHORT).show()
                        loadAddressList()
                    },
                    onError = { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
                )
            }
        )
        binding.rvAddress.layoutManager = LinearLayoutManager(this)
        binding.rvAddress.adapter = adapter

        binding.btnAdd.setOnClickListener {
            // A null id tells the edit screen to create a new address instead of loading an
            // existing one.
            AddressEditActivity.start(this, null)
        }
    }

    override fun onResume() {
        super.onResume()
        // Because `onResume` also follows `onCreate`, this covers the first load. It also
        // refreshes the list after returning from the edit screen.
        loadAddressList()
    }

    /**
     * On success the list is emptied before refilling. If `data` is null the list stays empty and
     * the empty-state view is shown. On error the old rows stay and a toast shows the message.
     */
    private fun loadAddressList() {
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.getAddressList(),
            context = this,
            onSuccess = { response ->
                addressList.clear()
                response.data?.let { addressList.addAll(it) }
                adapter.notifyDataSetChanged()
                binding.tvEmpty.visibility =
                    if (addressList.isEmpty()) View.VISIBLE else View.GONE
            },
            onError = { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
        )
    }

    /**
     * Only reached from the confirm dialog's positive button. On success the whole list is
     * reloaded instead of removing the row locally.
     */
    private fun deleteAddress(id: Long) {
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.deleteAddress(AddressDeleteRequest(id)),
            context = this,
            onSuccess = { loadAddressList() },
            onError = { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
        )
    }

    class AddressAdapter(
        private val list: List<AddressItem>,
        private val onClick: (AddressItem) -> Unit,
        private val onDelete: (AddressItem) -> Unit,
        private val onSetDefault: (AddressItem) -> Unit
    ) : RecyclerView.Adapter<AddressAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_address, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = list[position]
            holder.tvConsignee.text = item.consignee
            holder.tvPhone.text = item.phone
            holder.tvAddress.text = item.fullAddress
            // Only the value 1 counts as default. Any other value hides the tag.
            holder.tvDefaultTag.visibility =
                if (item.isDefault == 1) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener { onClick(item) }
            // Long press offers setting a non-default address as the default one, or deleting it
            holder.itemView.setOnLongClickListener {
                // Menu index 0 sets the default and index 1 deletes. A long press on the current
                // default skips the menu and goes straight to `onDelete`, which still asks for
                // confirmation.
                if (item.isDefault != 1) {
                    AlertDialog.Builder(holder.itemView.context)
                        .setItems(arrayOf("设为默认地址", "删除地址")) { _, which ->
                            if (which == 1) onDelete(item) else onSetDefault(item)
                        }
                        .show()
                } else onDelete(item)
                // Returning true consumes the long press, so the row's click listener does not
                // also fire.
                true
            }
        }

        override fun getItemCount(): Int = list.size

        /**
         * Looks up the four views once when the row is inflated, and rebinding reuses them.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvConsignee: TextView = itemView.findViewById(R.id.tv_consignee)
            val tvPhone: TextView = itemView.findViewById(R.id.tv_phone)
            val tvAddress: TextView = itemView.findViewById(R.id.tv_address)
            val tvDefaultTag: TextView = itemView.findViewById(R.id.tv_default_tag)
        }
    }
}
