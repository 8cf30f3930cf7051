/*
 * Shows a full-screen, swipeable pager of zoomable images, launched through an intent that carries
 * the URLs, a start index, a restricted flag and a total count. onCreate reads these extras and
 * closes at once if no URLs arrived; otherwise it wires the close button, then the pager. The
 * adapter loads each URL into a PhotoView. In restricted mode, when the total count exceeds the
 * URLs supplied, the adapter appends one placeholder page that opens RechargeActivity. A
 * page-change callback keeps currentPosition and the index label in step with the visible page.
 */
package com.galralia.meituhai

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import com.galralia.meituhai.databinding.ActivityImageViewerBinding
import com.github.chrisbanes.photoview.PhotoView

/**
 * 看图模式页面
 * 支持缩放、滑动切换图片
 */
class ImageViewerActivity : BaseActivity() {
    
    companion object {
        private const val EXTRA_IMAGE_URLS = "image_urls"
        private const val EXTRA_POSITION = "position"
        private const val EXTRA_IS_RESTRICTED = "is_restricted"
        private const val EXTRA_TOTAL_COUNT = "total_count"

        /**
         * The list is copied into an ArrayList because putStringArrayListExtra requires one. The
         * default totalCount of 0 never triggers the placeholder page.
         */
        fun createIntent(
            context: Context,
            urls: List<String>,
            position: Int = 0,
            isRestricted: Boolean = false,
            totalCount: Int = 0
        ): Intent {
            return Intent(context, ImageViewerActivity::class.java).apply {
                putStringArrayListExtra(EXTRA_IMAGE_URLS, ArrayList(urls))
                putExtra(EXTRA_POSITION, position)
                putExtra(EXTRA_IS_RESTRICTED, isRestricted)
                putExtra(EXTRA_TOTAL_COUNT, totalCount)
            }
        }

        /**
         * Shortcut that builds the intent with createIntent and launches it from the given
         * context.
         */
        fun start(
            context: Context,
            urls: List<String>,
            position: Int = 0,
            isRestricted: Boolean = false,
            totalCount: Int = 0
        ) {
            context.startActivity(createIntent(context, urls, position, isRestricted, totalCount))
        }
    }
    
    private lateinit var binding: ActivityImageViewerBinding
    private lateinit var imageUrls: List<String>
    private var currentPosition = 0

    private var isRestricted = false
    private var totalCount = 0
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImageViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()
        
        // A missing extra becomes an empty list, which the check below turns into an immediate
        // finish.
        imageUrls = intent.getStringArrayListExtra(EXTRA_IMAGE_URLS) ?: emptyList()
        currentPosition = intent.getIntExtra(EXTRA_POSITION, 0)
        isRestricted = intent.getBooleanExtra(EXTRA_IS_RESTRICTED, false)
        totalCount = intent.getIntExtra(EXTRA_TOTAL_COUNT, 0)
        
        // Returning after finish keeps the toolbar and pager from being set up with nothing to
        // show.
        if (imageUrls.isEmpty()) {
            finish()
            return
        }
        
        initToolbar()
        initViewPager()
    }
    
    private fun initToolbar() {
        binding.btnClose.setOnClickListener {
            finish()
        }
        // The label is set here for the starting page because the page callback is registered only
        // after the initial setCurrentItem.
        updateImageIndex(currentPosition)
    }
    
    private fun initViewPager() {
        // Example: restricted, totalCount 10 and 3 URLs gives true, so the adapter reports 4
        // pages. With 10 URLs, or when not restricted, it gives false.
        val showPlaceholder = isRestricted && totalCount > imageUrls.size
        val adapter = ImagePagerAdapter(imageUrls, showPlaceholder, this)
        binding.viewPager.adapter = adapter
        // Passing false jumps straight to the start page without a scroll animation.
        binding.viewPager.setCurrentItem(currentPosition, false)

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                currentPosition = position
                updateImageIndex(position)
            }
        })
    }
    
    private fun updateImageIndex(position: Int) {
        // This repeats the showPlaceholder test and adds the page check, so it matches only the
        // appended page. In the example above that is index 3.
        if (isRestricted && totalCount > imageUrls.size && position >= imageUrls.size) {
            binding.tvImageIndex.text = "VIP专属内容"
            return
        }
        
        // Restricted mode shows the full total: with 3 URLs of 10, page index 1 reads "2 / 10".
        // Otherwise the total is the number of URLs.
        val displayTotal = if (isRestricted) totalCount else imageUrls.size
        binding.tvImageIndex.text = "${position + 1} / $displayTotal"
    }

    /**
     * The adapter keeps a reference to the activity so that page clicks can close it or start the
     * recharge screen.
     */
    class ImagePagerAdapter(
        private val urls: List<String>,
        private val showPlaceholder: Boolean,
        private val activity: ImageViewerActivity
    ) : RecyclerView.Adapter<ImagePagerAdapter.BaseViewHolder>() {

        companion object {
            private const val VIEW_TYPE_IMAGE = 0
            private const val VIEW_TYPE_VIP_PLACEHOLDER = 1
        }

        abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        class ImageViewHolder(itemView: View) : BaseViewHolder(itemView) {
            val photoView: PhotoView = itemView.findViewById(R.id.photoView)
        }

        /**
         * 图片VIP占位视图
         */
        class VipPlaceholderViewHolder(itemView: View) : BaseViewHolder(itemView) {
            val btnUpgradeVip: AppCompatButton = itemView.findViewById(R.id.btnUpgradeVip)
        }

        override fun getItemViewType(position: Int): Int {
            // getItemCount adds at most one page, so only index urls.size can take the placeholder
            // type.
            return if (showPlaceholder && position >= urls.size) {
                VIEW_TYPE_VIP_PLACEHOLDER
            } else {
                VIEW_TYPE_IMAGE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            if (viewType == VIEW_TYPE_VIP_PLACEHOLDER) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_viewer_vip_placeholder, parent, false)
                return VipPlaceholderViewHolder(view)
            }
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_image_viewer, parent, false)
            return ImageViewHolder(view)
        }
        
        /**
         * Image pages return early. Only a placeholder holder reaches the button wiring below.
         */
        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            if (holder is ImageViewHolder) {
                val imageView: ImageView = holder.photoView
                val loader: ImageLoader = Coil.imageLoader(imageView.context)
                // Coil loads the image asynchronously. The gallery icon shows until the image
                // arrives, and then it crossfades in.
                val request = ImageRequest.Builder(imageView.context)
                    .data(urls[position])
                    .target(imageView)
                    .apply {
                        crossfade(true)
                        placeholder(android.R.drawable.ic_menu_gallery)
                    }
                    .build()
                loader.enqueue(request)
                // Tapping an image closes the whole viewer, not just the current page.
                holder.photoView.setOnClickListener {
                    activity.finish()
                }
                return
            }
            
            if (holder is VipPlaceholderViewHolder) {
                holder.btnUpgradeVip.setOnClickListener {
                    activity.startActivity(Intent(activity, RechargeActivity::class.java))
                }
            }
        }
        
        /**
         * Example: 3 URLs with the placeholder shown gives 4 pages.
         */
        override fun getItemCount(): Int = urls.size + (if (showPlaceholder) 1 else 0)
    }
}
