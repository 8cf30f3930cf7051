/*
 * Shows one album as a header with model info and a collect toggle, a 3-column picture grid capped
 * by the user's level, and a paged comment list with an input box. onCreate reads the album id,
 * then sets up the toolbar, the grid and the comments, and requests the album details.
 * loadAlbumDetail passes the response to bindData, which works out isRestricted and builds a new
 * PictureGridAdapter. Returning from the image viewer or the recharge screen runs loadAlbumDetail
 * again, so a changed level takes effect. commentPage and hasMoreComments are shared by the
 * load-more click, loadComments and submitComment.
 */
package com.galralia.meituhai

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import coil.transform.CircleCropTransformation
import com.galralia.meituhai.databinding.ActivityAlbumDetailBinding
import com.galralia.meituhai.network.AlbumCollectRequest
import com.galralia.meituhai.network.AlbumDetailData
import com.galralia.meituhai.network.CommentItem
import com.galralia.meituhai.network.CommentSubmitRequest
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.PictureItem
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.util.VipLevelUtil
import com.google.android.material.imageview.ShapeableImageView

/**
 * 专辑详情页
 * 功能：头部信息栏 + 图片网格（3列）+ 评论区
 */
class AlbumDetailActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any request starts, and read by every network callback.
     */
    private lateinit var binding: ActivityAlbumDetailBinding

    /**
     * Stays false until the first bindData, and is passed to the image viewer.
     */
    private var isRestricted = false
    /**
     * Count reported by the server, which can be larger than the picture list; it drives the "+N"
     * badge and the viewer.
     */
    private var totalCount = 0

    companion object {
        /**
         * start() and onCreate must use this same key.
         */
        private const val EXTRA_ALBUM_ID = "album_id"

        fun start(context: Context, albumId: String) {
            val intent = Intent(context, AlbumDetailActivity::class.java).apply {
                putExtra(EXTRA_ALBUM_ID, albumId)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Both launchers ignore the result code and just reload the details; as fields they are
     * registered before the activity starts, as registerForActivityResult requires.
     */
    private val imageViewerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { loadAlbumDetail() }
    private val rechargeLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { loadAlbumDetail() }

    /**
     * Stays empty only when the extra is missing, and onCreate then finishes the activity.
     */
    private var albumId: String = ""
    /**
     * Set only from server responses, never flipped locally.
     */
    private var isCollected = false
    /**
     * The adapter holds this same list, so bindData refills it in place before building a new
     * adapter.
     */
    private val pictureList = ArrayList<PictureItem>()
    /**
     * Last comment page requested; load-more increments it before the request and a failed later
     * page rolls it back.
     */
    private var commentPage = 1
    private var hasMoreComments = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAlbumDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        albumId = intent.getStringExtra(EXTRA_ALBUM_ID) ?: ""
        // An empty id shows a toast and returns before any setup, so no request is sent with an
        // empty id.
        if (albumId.isEmpty()) {
            Toast.makeText(this, "专辑ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        initToolbar()
        initRecyclerView()
        initCommentSection()
        // Comments were already requested in initCommentSection, so they load independently of the
        // album details.
        loadAlbumDetail()
    }

    private fun initToolbar() {
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    private fun initRecyclerView() {
        // Grid with 3 columns; nested scrolling is turned off for this list.
        binding.rvPictures.layoutManager = GridLayoutManager(this, 3)
        binding.rvPictures.isNestedScrollingEnabled = false
    }

    // ==================== 加载专辑详情 ====================

    private fun loadAlbumDetail() {
        // The spinner is hidden again in both the success and the failure callback.
        binding.progressBar.visibility = View.VISIBLE

        HttpUtil.enqueue(
            RetrofitClient.apiService.getAlbumDetail(albumId),
            this,
            { response ->
                binding.progressBar.visibility = View.GONE
                bindData(response.data)
            },
            {
                binding.progressBar.visibility = View.GONE
            }
        )
    }

    private fun bindData(data: AlbumDetailData) {
        val album = data.album
        totalCount = data.total
        val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
        val userLevel = prefs.getInt("level", 0)
        // A missing stored level reads as 0; for example, level 1 against album level 3 is
        // restricted (maxDisplay 3), and level 3 against album level 3 is not (maxDisplay 9).
        isRestricted = userLevel < album.level
        val maxDisplay = if (isRestricted) 3 else 9

        // 等级不足提示条
        if (isRestricted) {
            binding.upgradeBar.visibility = View.VISIBLE
            // Albums at level 3 or higher get the platinum wording; lower ones get the VIP
            // wording.
            binding.tvUpgradeHint.text = if (album.level >= 3) {
                "等级不足，升级白金以上解锁全部图片"
            } else {
                "等级不足，升级VIP解锁全部图片"
            }
            binding.btnUpgradeVip.setOnClickListener {
                // Launched through rechargeLauncher, so coming back reloads the details and
                // re-checks the restriction.
                rechargeLauncher.launch(Intent(this, RechargeActivity::class.java))
            }
        } else {
            binding.upgradeBar.visibility = View.GONE
        }

        // 标题
        binding.toolbar.title = album.title

        // 模特头像
        binding.ivModelAvatar.load(album.modelAvatar) {
            crossfade(true)
            placeholder(R.drawable.ic_avatar)
            transformations(CircleCropTransformation())
        }
        // Taps do nothing when modelId is empty.
        binding.ivModelAvatar.setOnClickListener {
            if (album.modelId.isNotEmpty()) {
                ModelDetailActivity.start(this, album.modelId)
            }
        }

        // 模特名称和职业
        binding.tvModelName.text = album.modelName.ifEmpty { "未知模特" }
        // Empty name and job fall back to fixed placeholder text.
        binding.tvModelJob.text = album.modelJob.ifEmpty { "模特" }

        // 收藏状态
        loadCollectStatus()

        // 收藏按钮点击
        binding.btnCollect.setOnClickListener { toggleCollect() }

        // RecyclerView
        pictureList.clear()
        // The response may hold more pictures than maxDisplay; the adapter shows only the first
        // maxDisplay.
        pictureList.addAll(data.pictures)
        binding.rvPictures.adapter = PictureGridAdapter(
            pictureList,
            maxDisplay,
            totalCount
        ) { position ->
            openImageViewer(position)
        }
    }

    // ==================== 收藏 ====================

    private fun loadCollectStatus() {
        // A failed query is ignored, so the icon keeps its previous state.
        HttpUtil.enqueue(
            RetrofitClient.apiService.queryCollectAlbum(albumId),
            this,
            { resp ->
                isCollected = resp.data?.collected ?: false
                updateCollectIcon()
            },
            {}
        )
    }

    /**
     * The request carries only the album id, so the response alone decides the new state, the icon
     * and the toast.
     */
    private fun toggleCollect() {
        HttpUtil.enqueue(
            RetrofitClient.apiService.doAlbumCollect(AlbumCollectRequest(albumId)),
            this,
            { resp ->
                isCollected = resp.data?.collected ?: false
                updateCollectIcon()
                Toast.makeText(
                    this@AlbumDetailActivity,
                    if (isCollected) "已收藏" else "已取消收藏",
                    Toast.LENGTH_SHORT
                ).show()
            },
            { msg ->
                Toast.makeText(this@AlbumDetailActivity, msg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun updateCollectIcon() {
        val resId = if (isCollected) R.drawable.ic_collection else R.drawable.ic_collection_border
        binding.btnCollect.setImageResource(resId)
    }

    // ==================== 打开大图查看器 ====================

    private fun openImageViewer(position: Int) {
        // Guard against taps before any pictures have loaded.
        if (pictureList.isEmpty()) return
        val urls = pictureList.map { it.url }
        // Passes every loaded URL, not just the visible cells, along with the tapped index, the
        // restriction flag and the server total.
        imageViewerLauncher.launch(ImageViewerActivity.createIntent(this, urls, position, isRestricted, totalCount))
    }

    // ==================== 评论区 ====================

    private fun initCommentSection() {
        // The token is read once here, and it decides whether commenting is enabled.
        val token = getToken()
        if (token.isNotEmpty()) {
            binding.commentSection.etComment.isEnabled = true
            binding.commentSection.tvLoginTip.visibility = View.GONE
            binding.commentSection.etComment.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // For example, 35 typed characters shows 165; the 200 limit itself is enforced
                    // in submitComment.
                    val remaining = 200 - (s?.length ?: 0)
                    binding.commentSection.tvCharCount.text = "剩余可输入${remaining}字"
                }
            })
            binding.commentSection.btnSubmit.setOnClickListener { submitComment() }
        } else {
            binding.commentSection.etComment.isEnabled = false
            // Guests get a disabled input with no hint, a login tip, and a submit button that
            // opens the login screen.
            binding.commentSection.etComment.hint = ""
            binding.commentSection.tvLoginTip.visibility = View.VISIBLE
            binding.commentSection.btnSubmit.setOnClickListener {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        // The page is incremented before the request; loadComments' failure branch undoes it.
        binding.commentSection.tvLoadMore.setOnClickListener {
            commentPage++
            loadComments(commentPage)
        }

        loadComments(1)
    }

    private fun loadComments(page: Int) {
        HttpUtil.enqueue(
            RetrofitClient.apiService.getComments(albumId, "2", page),
            this,
            { resp ->
                val data = resp.data
                hasMoreComments = data.hasMore

                // Page 1 replaces the whole list; later pages append to it.
                if (page == 1) {
                    binding.commentSection.commentListContainer.removeAllViews()
                }

                // The empty notice appears only for an empty first page; an empty later page adds
                // nothing.
                if (data.list.isEmpty() && page == 1) {
                    binding.commentSection.tvEmptyComment.visibility = View.VISIBLE
                } else {
                    binding.commentSection.tvEmptyComment.visibility = View.GONE
                    displayComments(data.list)
                }

                binding.commentSection.tvLoadMore.visibility =
                    if (hasMoreComments) View.VISIBLE else View.GONE
            },
            {
                // A failed later page rolls the counter back, e.g. a click moves it from 2 to 3, a
                // failure restores 2, and the next click retries page 3.
                if (page == 1) {
                    binding.commentSection.tvEmptyComment.visibility = View.VISIBLE
                } else commentPage = page - 1
            }
        )
    }

    private fun displayComments(comments: List<CommentItem>) {
        // Density is read once and reused for every comment row.
        val density = resources.displayMetrics.density
        comments.forEach { comment ->
            addCommentView(comment, density)
        }
    }

    private fun addCommentView(comment: CommentItem, density: Float) {
        // Inflated with the container for layout params but not attached; addView at the end
        // attaches it.
        val itemView = LayoutInflater.from(this).inflate(
            R.layout.item_comment,
            binding.commentSection.commentListContainer,
            false
        )

        // 头像
        val ivAvatar = itemView.findViewById<ShapeableImageView>(R.id.ivAvatar)
        // A null or empty avatar uses the launcher icon directly; a failed load also falls back to
        // it.
        if (!comment.avatar.isNullOrEmpty()) {
            ivAvatar.load(comment.avatar) {
                crossfade(true)
                placeholder(R.drawable.ic_avatar)
                error(R.mipmap.ic_launcher)
                transformations(CircleCropTransformation())
            }
        } else {
            ivAvatar.setImageResource(R.mipmap.ic_launcher)
        }

        // 用户名
        itemView.findViewById<TextView>(R.id.tvName).text =
            comment.name.ifEmpty { "匿名用户" }

        // 等级标签
        val tvVipTag = itemView.findViewById<TextView>(R.id.tvVipTag)
        // The tag is shown only for level > 0; padding is set after the style, e.g. density 2
        // gives 12px sides and 2px top and bottom.
        if (comment.level > 0) {
            tvVipTag.visibility = View.VISIBLE
            VipLevelUtil.applyLevelStyle(comment.level, tvVipTag, density)
            tvVipTag.setPadding(
                (6f * density).toInt(), (1f * density).toInt(),
                (6f * density).toInt(), (1f * density).toInt()
            )
        }

        // 时间
        itemView.findViewById<TextView>(R.id.tvTime).text = comment.createTime

        // 积分
        val tvKela = itemView.findViewById<TextView>(R.id.tvKela)
        // Points appear only when positive; otherwise the view keeps its layout default.
        if (comment.kela > 0) {
            tvKela.visibility = View.VISIBLE
            tvKela.text = "积分 +${comment.kela}"
        }

        // 评论内容
        itemView.findViewById<TextView>(R.id.tvContent).text = comment.content

        binding.commentSection.commentListContainer.addView(itemView)
    }

    private fun submitComment() {
        // Trimmed text is what gets checked and sent, so surrounding spaces don't count toward the
        // 200 limit.
        val content = binding.commentSection.etComment.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }
        if (content.length > 200) {
            Toast.makeText(this, "评论不能超过200字", Toast.LENGTH_SHORT).show()
            return
        }

        // Stays disabled until either callback runs, so no second submission starts while one is
        // in flight.
        binding.commentSection.btnSubmit.isEnabled = false
        HttpUtil.enqueue(
            RetrofitClient.apiService.submitComment(
                CommentSubmitRequest(albumId, "2", content)
            ),
            this,
            {
                Toast.makeText(this@AlbumDetailActivity, "评论成功", Toast.LENGTH_SHORT).show()
                binding.commentSection.etComment.text.clear()
                binding.commentSection.btnSubmit.isEnabled = true
                // Resets paging and reloads from page 1 so the list starts over.
                commentPage = 1
                loadComments(1)
            },
            { msg ->
                Toast.makeText(this@AlbumDetailActivity, msg, Toast.LENGTH_SHORT).show()
                binding.commentSection.btnSubmit.isEnabled = true
            }
        )
    }

    private fun getToken(): String {
        val prefs = getSharedPreferences("user_prefs", MODE_PRIVATE)
        // Same prefs file that bindData reads the level from; a missing token becomes "".
        return prefs.getString("token", "") ?: ""
    }

    // ==================== RecyclerView Adapter ====================

    class PictureGridAdapter(
        private val pictures: List<PictureItem>,
        private val maxDisplay: Int,
        private val totalCount: Int,
        private val onItemClick: (Int) -> Unit
    ) : RecyclerView.Adapter<PictureGridAdapter.ViewHolder>() {

        /**
         * For example, 5 pictures with maxDisplay 3 gives 3 cells, and 2 pictures with maxDisplay
         * 9 gives 2.
         */
        private val displayCount: Int
            get() = minOf(pictures.size, maxDisplay)

        /**
         * Compares the server total, not the list size, with the cap.
         */
        private val hasMore: Boolean
            get() = totalCount > maxDisplay

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivPicture: ImageView = itemView.findViewById(R.id.ivPicture)
            val overlayMore: FrameLayout = itemView.findViewById(R.id.overlayMore)
            val tvMoreCount: TextView = itemView.findViewById(R.id.tvMoreCount)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_picture_grid, parent, false
            )
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // position is below displayCount, which is at most pictures.size, so the index is in
            // range.
            val picture = pictures[position]

            // 加载图片
            holder.ivPicture.load(picture.url) {
                crossfade(true)
                placeholder(R.drawable.ic_album)
            }

            // 最后一张显示剩余数量角标
            if (hasMore && position == displayCount - 1) {
                val moreCount = totalCount - maxDisplay
                holder.overlayMore.visibility = View.VISIBLE
                holder.tvMoreCount.text = "+$moreCount"
            } else {
                holder.overlayMore.visibility = View.GONE
            }

            // 点击事件
            holder.itemView.setOnClickListener {
                // Reports the adapter position, which openImageViewer uses as an index into the
                // full URL list.
                onItemClick(position)
            }
        }

        override fun getItemCount(): Int = displayCount
    }
}
