/*
 * Lets the user crop a picked image to a square avatar, upload it and hand the returned URL back
 * to the calling screen. `startForResult` passes the image URI as a string extra, and `onCreate`
 * loads it into the photo view with Coil. The Done button leads to `doCropAndUpload`, which maps
 * the overlay's crop rectangle onto the decoded bitmap on a background thread using
 * `cropToAvatarFile`. `uploadCroppedImage` then runs on the UI thread and, on success, sets
 * `RESULT_OK` with the `avatar_url` extra and finishes. The Done button stays disabled while work
 * is in flight and is re-enabled on each failure path so the user can retry.
 */
package com.galralia.meituhai

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.Toast

import coil.Coil
import coil.request.ImageRequest

import com.galralia.meituhai.databinding.ActivityImageCropBinding
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.network.UploadResponse

import java.io.File
import java.io.FileOutputStream

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class ImageCropActivity : BaseActivity() {

    companion object {
        /**
         * Edge length in pixels of the square JPEG that is uploaded.
         */
        private const val AVATAR_SIZE = 100

        /** 解码时最大边限制 */
        private const val MAX_DECODE_DIM = 1024
        private const val EXTRA_IMAGE_URI = "image_uri"
        private const val EXTRA_AVATAR_URL = "avatar_url"

        /**
         * The caller receives the result in its activity-result callback under `requestCode`; the
         * URI travels as a string and is parsed back in `onCreate`.
         */
        fun startForResult(activity: AvatarPreviewActivity, inputUri: Uri, requestCode: Int) {
            val intent = Intent(activity, ImageCropActivity::class.java).apply {
                putExtra(EXTRA_IMAGE_URI, inputUri.toString())
            }
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var binding: ActivityImageCropBinding
    private var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageCropBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without the extra, `imageUri` stays null, nothing is loaded, and Done returns silently.
        imageUri = intent.getStringExtra(EXTRA_IMAGE_URI)?.let { Uri.parse(it) }
        imageUri?.let { uri ->
            val view: ImageView = binding.photoView
            val loader = Coil.imageLoader(view.context)
            val request = ImageRequest.Builder(view.context)
                .data(uri)
                .target(view)
                .crossfade(true)
                .build()
            loader.enqueue(request)
        }

        binding.btnCancel.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        binding.btnDone.setOnClickListener {
            doCropAndUpload()
        }
    }

    private fun doCropAndUpload() {
        val uri = imageUri ?: return
        // `displayRect` is the image's on-screen bounds and is null until the image has been laid
        // out, so cropping is refused until then.
        val displayRect = binding.photoView.displayRect ?: run {
            Toast.makeText(this, "请等待图片加载完成", Toast.LENGTH_SHORT).show()
            return
        }

        // The overlay rectangle is copied on the UI thread, so the background work uses a snapshot
        // taken at the moment of the click.
        val cropRect = binding.cropOverlay.cropRect
        val cropRectF = RectF(cropRect)

        // Disabled to block a second submission; every failure branch below turns it back on.
        binding.btnDone.isEnabled = false

        // Decoding and file I/O run off the main thread, and all view and Toast updates go back
        // through `runOnUiThread`.
        Thread {
            try {
                val outputFile = cropToAvatarFile(uri, displayRect, cropRectF)
                if (outputFile != null) {
                    runOnUiThread { uploadCroppedImage(outputFile) }
                } else {
                    runOnUiThread {
                        binding.btnDone.isEnabled = true
                        Toast.makeText(this, "裁剪失败", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    binding.btnDone.isEnabled = true
                    Toast.makeText(this, "裁剪失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * 将原图裁剪后保存为 100x100 JPG 到应用内部存储，返回输出文件。
     * 流程：Uri→临时文件→ 读 EXIF 方向 → 解码时按 inSampleSize 缩小 → 裁剪缩放 → 输出 100x100
     */
    private fun cropToAvatarFile(
        uri: Uri,
        displayRect: RectF,
        cropRect: RectF
    ): File? {
        // The content URI is copied to a real file because `ExifInterface` and `decodeFile` are
        // given a path.
        val tmpFile = File(cacheDir, "avatar_src_${System.currentTimeMillis()}.jpg")

        try {
            val ins = contentResolver.openInputStream(uri) ?: return null
            ins.use { input -> tmpFile.outputStream().use { out -> input.copyTo(out) } }
        } catch (e: Exception) {
            tmpFile.delete()
            return null
        }

        // An unreadable EXIF block is treated as normal orientation, so no rotation is applied.
        val exifOrientation = try {
            ExifInterface(tmpFile.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_NORMAL
        }

        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(tmpFile.absolutePath, opts)
        val rawWidth = opts.outWidth
        val rawHeight = opts.outHeight
        val isRotated = isExifSwap(exifOrientation)
        val decodedW = if (isRotated) rawHeight else rawWidth
        val decodedH = if (isRotated) rawWidth else rawHeight

        var sampleSize = 1
        // This halves the image until its long side would drop below 1024. For a 4000 px side,
        // 4000/2=2000 gives 2, then 4000/4=1000 stops, so sampleSize is 2. A 2047 px side stays at
        // 1.
        while (decodedW.coerceAtLeast(decodedH) / (sampleSize * 2) >= MAX_DECODE_DIM) {
            sampleSize *= 2
        }
        val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // On a decode failure the temp file is deleted and null reaches the "crop failed" toast.
        var raw = BitmapFactory.decodeFile(tmpFile.absolutePath, decodeOpts) ?: return null.also { tmpFile.delete() }

        val rotated = applyExifRotation(raw, exifOrientation)
        if (rotated != raw) {
            raw.recycle()
            raw = rotated
        }

        // This converts view coordinates to bitmap pixels. With a 2000 px bitmap shown 1000 px
        // wide, scaleX is 2, and a crop left of 300 over a display left of 100 gives cropLeft 400.
        val scaleX = raw.width / displayRect.width()
        val scaleY = raw.height / displayRect.height()
        val cropLeft = ((cropRect.left - displayRect.left) * scaleX).coerceAtLeast(0f).toInt()
        val cropTop = ((cropRect.top - displayRect.top) * scaleY).coerceAtLeast(0f).toInt()
        // Width and height are clipped so the region ends inside the bitmap; only left and top are
        // clamped at zero.
        val cropW = (cropRect.width() * scaleX).toInt().coerceAtMost(raw.width - cropLeft)
        val cropH = (cropRect.height() * scaleY).toInt().coerceAtMost(raw.height - cropTop)

        // A crop lying wholly outside the image yields a non-positive size here and is rejected.
        if (cropW <= 0 || cropH <= 0) {
            raw.recycle()
            tmpFile.delete()
            return null
        }

        val cropped = Bitmap.createBitmap(raw, cropLeft, cropTop, cropW, cropH)
        // The crop is scaled to 100x100 whatever its aspect ratio.
        val bitmap = Bitmap.createScaledBitmap(cropped, AVATAR_SIZE, AVATAR_SIZE, true)
        cropped.recycle()
        raw.recycle()
        tmpFile.delete()

        // The output file is written to the cache directory at JPEG quality 90 and is not deleted
        // by this class.
        val outputFile = File(cacheDir, "avatar_upload_${System.currentTimeMillis()}.jpg")
        FileOutputStream(outputFile).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        bitmap.recycle()
        return outputFile
    }

    /** EXIF 方向导致宽高互换的取值 */
    private fun isExifSwap(exifOrientation: Int): Boolean {
        // These four orientations include a quarter turn, so the stored width and height are
        // swapped relative to the displayed image.
        return exifOrientation == ExifInterface.ORIENTATION_ROTATE_90
            || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270
            || exifOrientation == ExifInterface.ORIENTATION_TRANSVERSE
            || exifOrientation == ExifInterface.ORIENTATION_TRANSPOSE
    }

    /**
     * 根据 EXIF 方向矫正 Bitmap。
     */
    private fun applyExifRotation(bitmap: Bitmap, orientation: Int): Bitmap {
        // The unknown and normal orientations fall to `else` and return the same bitmap, which
        // lets the caller's identity check skip the recycle.
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 ->
                matrix.setRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL ->
                matrix.setScale(1f, -1f)
            // Transpose is built as a 90° rotation followed by a horizontal mirror; transverse
            // uses 270° with the same mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 ->
                matrix.setRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(270f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 ->
                matrix.setRotate(270f)
            else -> return bitmap
        }
        // The input is recycled only when a new bitmap was produced.
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (rotated != bitmap) {
            bitmap.recycle()
        }
        return rotated
    }

    /**
     * This runs on the UI thread after a successful crop.
     */
    private fun uploadCroppedImage(croppedFile: File) {
        binding.btnDone.isEnabled = false
        try {
            val bytes = croppedFile.readBytes()
            val requestFile = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
            // The server receives the image under form field "file" with the filename avatar.jpg.
            val part = MultipartBody.Part.createFormData("file", "avatar.jpg", requestFile)

            HttpUtil.enqueue(
                RetrofitClient.apiService.uploadImage(part),
                this,
                { resp: UploadResponse ->
                    val url = resp.data?.url ?: ""
                    // A missing or empty URL still finishes the activity, but without setting a
                    // result, so the caller gets the default `RESULT_CANCELED`.
                    if (url.isNotEmpty()) {
                        val resultIntent = Intent().apply { putExtra(EXTRA_AVATAR_URL, url) }
                        setResult(RESULT_OK, resultIntent)
                    } else {
                        Toast.makeText(this, "上传失败：返回地址为空", Toast.LENGTH_SHORT).show()
                    }
                    finish()
                },
                { error: String ->
                    binding.btnDone.isEnabled = true
                    // The button is re-enabled so the same crop can be retried with a fresh click.
                    Toast.makeText(this, "上传失败: $error", Toast.LENGTH_SHORT).show()
                }
            )
        } catch (e: Exception) {
            // This catches failures reading the cropped file or building the request before any
            // network call is made.
            binding.btnDone.isEnabled = true
            Toast.makeText(this, "上传失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
