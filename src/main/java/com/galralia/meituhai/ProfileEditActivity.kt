/*
 * Shows and edits the user's nickname, sex and avatar, which are read from the "user_prefs"
 * SharedPreferences, and shows the default shipping address fetched from the server. Each row
 * opens a dialog or another screen. Every change ends in updateUser, which sends the new value to
 * the server and, only after it succeeds, writes the value back into the same preferences and
 * redraws the rows. The preferences therefore act as the local copy that both the display code and
 * the save path share. onResume reloads both sources, so edits made on the address or avatar
 * screens appear when the user returns.
 */
package com.galralia.meituhai

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.galralia.meituhai.databinding.ActivityProfileEditBinding
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.network.UserUpdateRequest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ProfileEditActivity : BaseActivity() {
    private lateinit var binding: ActivityProfileEditBinding
    /**
     * Set only by a successful upload in uploadImage, which then hands it to updateUser.
     */
    private var avatarUrl: String = ""

    companion object {
        /**
         * Two request codes let onActivityResult tell the gallery result from the avatar preview
         * result.
         */
        private const val REQUEST_PICK_IMAGE = 101
        private const val REQUEST_AVATAR_PREVIEW = 102
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProfileEditBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        binding.toolbar.setNavigationOnClickListener { finish() }

        // onResume also runs after onCreate, so on first start both loads happen twice.
        loadUserInfo()
        loadDefaultAddress()
        setupClickListeners()
    }

    override fun onResume() {
        super.onResume()
        loadUserInfo()
        loadDefaultAddress()
    }

    private fun loadUserInfo() {
        val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
        val nickname = prefs.getString("nickname", "") ?: ""
        val sex = prefs.getString("sex", "") ?: ""

        // editNickname reads this placeholder text back and treats it as an empty nickname, so the
        // two strings must match.
        binding.tvNickname.text = nickname.ifEmpty { "未设置" }

        // Only "0" and "1" get a label. The empty default and the "2" that selectSex stores both
        // fall to 未知.
        binding.tvSex.text = when (sex) {
            "0" -> "男"
            "1" -> "女"
            else -> "未知"
        }

        val avatar = prefs.getString("avatar", "") ?: ""
        // With no stored avatar, the ImageView keeps whatever it already shows.
        if (avatar.isNotEmpty()) {
            // Coil loads the image asynchronously into the view. It shows ic_avatar until the load
            // finishes and crops the image to a circle.
            val imageLoader = coil.Coil.imageLoader(binding.ivAvatar.context)
            val request = coil.request.ImageRequest.Builder(binding.ivAvatar.context)
                .data(avatar)
                .target(binding.ivAvatar)
                .crossfade(true)
                .placeholder(R.drawable.ic_avatar)
                .transformations(coil.transform.CircleCropTransformation())
                .build()
            imageLoader.enqueue(request)
        }
    }

    private fun loadDefaultAddress() {
        HttpUtil.enqueue(RetrofitClient.apiService.getAddressList(), this, onSuccess = { response ->
            val defaultAddr = response.data?.find { it.isDefault == 1 }
            if (defaultAddr != null) {
                binding.tvAddressLabel.text = "${defaultAddr.consignee} ${defaultAddr.phone}"
                binding.tvAddressDetail.text = defaultAddr.fullAddress
                binding.tvAddressDetail.visibility = View.VISIBLE
            } else {
                binding.tvAddressLabel.text = "未设置"
                binding.tvAddressDetail.visibility = View.GONE
            }
        }, onError = {
            binding.tvAddressLabel.text = "未设置"
            binding.tvAddressDetail.visibility = View.GONE
        })
    }

    private fun setupClickListeners() {
        binding.layoutAvatar.setOnClickListener {
            val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
            val currentAvatar = prefs.getString("avatar", "") ?: ""
            // The stored avatar may be an empty string.
            AvatarPreviewActivity.start(this, currentAvatar, REQUEST_AVATAR_PREVIEW)
        }

        binding.layoutNickname.setOnClickListener {
            editNickname()
        }

        binding.layoutSex.setOnClickListener {
            selectSex()
        }

        binding.layoutAddress.setOnClickListener {
            // This screen is started without asking for a result. The address row is refreshed by
            // the reload in onResume.
            startActivity(Intent(this, AddressListActivity::class.java))
        }

    }

    private fun pickImage() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, REQUEST_PICK_IMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The preview screen returns the URL its crop screen already uploaded, in "avatar_url";
        // the picker returns the chosen image as the result Uri. A missing value is ignored.
        if (requestCode == REQUEST_AVATAR_PREVIEW && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra("avatar_url")?.let { updateUser(avatar = it) }
        } else if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uploadImage(it) }
        }
    }

    private fun uploadImage(uri: Uri) {
        try {
            // If the stream cannot be opened, the method returns silently, with no toast.
            val inputStream = contentResolver.openInputStream(uri) ?: return
            // The whole image is read into memory. Any exception from opening or reading goes to
            // the catch below and shows a toast.
            val bytes = inputStream.readBytes()
            inputStream.close()

            val requestBody = bytes.toRequestBody("image/*".toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("file", "avatar.jpg", requestBody)

            HttpUtil.enqueue(RetrofitClient.apiService.uploadImage(part), this, onSuccess = { response ->
                val url = response.data?.url ?: ""
                if (url.isNotEmpty()) {
                    avatarUrl = url
                    val imageLoader = coil.Coil.imageLoader(binding.ivAvatar.context)
                    val imgRequest = coil.request.ImageRequest.Builder(binding.ivAvatar.context)
                        .data(avatarUrl)
                        .target(binding.ivAvatar)
                        .crossfade(true)
                        .placeholder(R.drawable.ic_avatar)
                        .transformations(coil.transform.CircleCropTransformation())
                        .build()
                    imageLoader.enqueue(imgRequest)
                    // The uploaded image is drawn at once. When the save succeeds, loadUserInfo
                    // draws it again from the preferences.
                    updateUser(avatar = avatarUrl)
                }
            }, onError = { msg ->
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            })
        } catch (e: Exception) {
            Toast.makeText(this, "图片处理失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun editNickname() {
        // This maps the 未设置 placeholder back to an empty field.
        val current = binding.tvNickname.text.toString().let { if (it == "未设置") "" else it }
        val input = EditText(this).apply {
            setText(current)
        }
        AlertDialog.Builder(this)
            .setTitle("修改昵称")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                val newNickname = input.text.toString().trim()
                // Input that is blank or only whitespace is dropped, and no request is sent.
                if (newNickname.isNotEmpty()) updateUser(nickname = newNickname)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun selectSex() {
        val options = arrayOf("男", "女", "未知")
        // The displayed label is looked up in the same strings that loadUserInfo uses. A miss
        // gives -1, which opens the list with nothing checked.
        val current = options.indexOf(binding.tvSex.text.toString())
        AlertDialog.Builder(this)
            .setTitle("选择性别")
            .setSingleChoiceItems(options, current) { dialog, which ->
                val sex = when (which) {
                    0 -> "0"
                    1 -> "1"
                    2 -> "2"
                    else -> "2"
                }
                updateUser(sex = sex)
                // One tap both saves and closes the dialog. The request keeps running after the
                // dialog is dismissed.
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun updateUser(nickname: String? = null, sex: String? = null, avatar: String? = null) {
        val request = UserUpdateRequest(nickname = nickname, sex = sex, avatar = avatar)
        // Only the non-null fields are written to the preferences, so the other stored values are
        // kept.
        HttpUtil.enqueue(RetrofitClient.apiService.updateUserInfo(request), this, onSuccess = { _ ->
            val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
            val editor = prefs.edit()
            if (nickname != null) editor.putString("nickname", nickname)
            if (sex != null) editor.putString("sex", sex)
            if (avatar != null) editor.putString("avatar", avatar)
            editor.apply()
            loadUserInfo()
            Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
        }, onError = { msg ->
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        })
    }
}
