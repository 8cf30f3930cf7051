/*
 * Shows a full-screen avatar and lets the user replace it from the camera or the gallery, or save
 * the shown image to the device's pictures. A caller opens it through start and receives a result.
 * A menu item opens a bottom sheet whose buttons either launch a camera or picker activity, or
 * write the displayed bitmap through MediaStore. Camera and picker results both go on to
 * ImageCropActivity, and only the crop result is passed back before this screen finishes. photoUri
 * is the one piece of state shared between takePhoto and onActivityResult.
 */
package com.galralia.meituhai

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import coil.load
import com.galralia.meituhai.databinding.ActivityAvatarPreviewBinding
import com.galralia.meituhai.databinding.BottomSheetAvatarActionsBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File

class AvatarPreviewActivity : BaseActivity() {

    /**
     * The three request codes are distinct so onActivityResult can tell which launched activity
     * replied.
     */
    companion object {
        private const val EXTRA_AVATAR_URL = "avatar_url"
        private const val KEY_PHOTO_URI = "photo_uri"
        private const val REQUEST_TAKE_PHOTO = 1
        private const val REQUEST_CHOOSE_PHOTO = 2
        private const val REQUEST_CROP = 3

        /**
         * The caller receives this screen's result under its own requestCode; on success the data
         * Intent is the one ImageCropActivity returned.
         */
        fun start(activity: Activity, avatarUrl: String, requestCode: Int) {
            val intent = Intent(activity, AvatarPreviewActivity::class.java).apply {
                putExtra(EXTRA_AVATAR_URL, avatarUrl)
            }
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var binding: ActivityAvatarPreviewBinding
    // Where the camera writes; kept across recreation while the camera app is in front.
    private var photoUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAvatarPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()
        // On first launch the bundle is null, so photoUri starts null.
        photoUri = savedInstanceState?.getString(KEY_PHOTO_URI)?.let { Uri.parse(it) }

        binding.toolbarOverlay.setNavigationOnClickListener { finish() }
        // Any menu item opens the action sheet, since the item id is not checked; returning true
        // marks the click handled.
        binding.toolbarOverlay.setOnMenuItemClickListener {
            showActions()
            true
        }

        // No crossfade, so a loaded avatar stays a BitmapDrawable that saveImage can read. An
        // empty URL fails and shows the error image.
        binding.photoView.load(intent.getStringExtra(EXTRA_AVATAR_URL)) {
            crossfade(false)
            placeholder(R.drawable.ic_avatar)
            error(R.drawable.ic_avatar)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photoUri?.let { outState.putString(KEY_PHOTO_URI, it.toString()) }
    }

    private fun showActions() {
        // A new dialog and sheet binding are built on each call, and each button dismisses the
        // sheet before it acts.
        val dialog = BottomSheetDialog(this)
        val sheet = BottomSheetAvatarActionsBinding.inflate(layoutInflater)
        sheet.btnTakePhoto.setOnClickListener {
            dialog.dismiss()
            takePhoto()
        }
        sheet.btnChoosePhoto.setOnClickListener {
            dialog.dismiss()
            launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_CHOOSE_PHOTO)
        }
        sheet.btnSaveImage.setOnClickListener {
            dialog.dismiss()
            saveImage()
        }
        sheet.btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.setContentView(sheet.root)
        dialog.show()
    }

    private fun takePhoto() {
        // The timestamp gives each capture its own file name in the cache directory, so an earlier
        // capture is not overwritten.
        val file = File(cacheDir, "avatar_camera_${System.currentTimeMillis()}.jpg")
        // getUriForFile throws unless a FileProvider is registered under this authority with paths
        // that cover cacheDir.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // Stored before launching, because with EXTRA_OUTPUT the camera writes to this URI and
        // onActivityResult must know where to find the image.
        photoUri = uri
        launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri), REQUEST_TAKE_PHOTO)
    }

    /**
     * Both the camera and the picker launch through here, so a device with no app for the intent
     * shows a toast instead of crashing.
     */
    private fun launch(intent: Intent, requestCode: Int) {
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "没有可用的应用", Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveImage() {
        // A missing drawable, or any drawable that is not a BitmapDrawable, ends here with a toast
        // and nothing saved.
        val bitmap = (binding.photoView.drawable as? BitmapDrawable)?.bitmap ?: run {
            Toast.makeText(this, "暂无可保存的图片", Toast.LENGTH_SHORT).show()
            return
        }
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "avatar_${System.currentTimeMillis()}.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH exists only from Android 10, so on earlier versions the column is left
            // out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
        }
        // Below Android 10 this needs the storage permission; without it the insert throws.
        val saved = try {
            // saved is true only when the row was created, a stream opened and compress returned
            // true; a null URI or stream gives false, and so does any exception. The JPEG is
            // written at quality 95 of 100.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            uri != null && contentResolver.openOutputStream(uri)
                ?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } == true
        } catch (e: Exception) {
            false
        }
        Toast.makeText(this, if (saved) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed result from any of the three requests is ignored, and the screen
        // stays open.
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            // The camera's result data is not read; the crop works on the file photoUri points at.
            // A null photoUri starts no crop.
            REQUEST_TAKE_PHOTO -> photoUri?.let { ImageCropActivity.startForResult(this, it, REQUEST_CROP) }
            // The picker returns the chosen image's content URI in data.data; a result without one
            // starts no crop.
            REQUEST_CHOOSE_PHOTO -> data?.data?.let { ImageCropActivity.startForResult(this, it, REQUEST_CROP) }
            REQUEST_CROP -> {
                // ImageCropActivity has already uploaded the crop; its "avatar_url" goes back to
                // the caller, which saves it to the profile.
                setResult(RESULT_OK, data)
                finish()
            }
        }
    }
}
