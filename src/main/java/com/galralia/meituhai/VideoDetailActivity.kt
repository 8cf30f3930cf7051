/*
 * Runs the detail screen for one video whose id comes from the launching intent. It fetches the
 * video, fills in the title, cover, model info and purchase bar, and then either plays the stream
 * or shows a locked overlay, depending on whether the server reports it bought. Playback uses one
 * ExoPlayer per screen that reads through a disk cache kept in the companion, so later screens in
 * the same process reuse it. Going fullscreen moves that same player into a dialog and back
 * instead of creating a new one. A confirmed purchase calls the buy endpoint and reloads the
 * detail, which decides the lock again. Comments load page by page into a plain container, and
 * posting is enabled only when a stored login token exists.
 */
package com.galralia.meituhai

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import coil.load
import coil.transform.CircleCropTransformation
import com.galralia.meituhai.databinding.ActivityVideoDetailBinding
import com.galralia.meituhai.fragment.VideoAdapter
import com.galralia.meituhai.network.CommentItem
import com.galralia.meituhai.network.CommentSubmitRequest
import com.galralia.meituhai.network.BuyVideoRequest
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.network.VideoDetailInfo
import com.galralia.meituhai.util.VipLevelUtil
import com.google.android.material.imageview.ShapeableImageView
import java.io.File
import okhttp3.OkHttpClient

class VideoDetailActivity : BaseActivity() {

    private lateinit var binding: ActivityVideoDetailBinding
    /**
     * Stays null until initPlayer runs, which happens only for an unlocked video, and is released
     * and nulled in onDestroy.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Holds the last detail that loaded successfully; startPlayback returns at once and
     * showVipOverlay skips its text while this is null.
     */
    private var videoInfo: VideoDetailInfo? = null
    /**
     * True whenever the server reports the video not bought; startPlayback checks it and shows the
     * overlay instead of playing.
     */
    private var isRestricted = false
    /**
     * Non-null only while fullscreen is open; exitFullscreen and onDestroy clear both this and the
     * fullscreen PlayerView.
     */
    private var fullscreenDialog: Dialog? = null
    private var fullscreenPlayerView: PlayerView? = null
    private var videoId: String = ""
    /**
     * Read only in onCreate and compared with the video's required level in bindData and
     * showVipOverlay.
     */
    private var userLevel: Int = 0
    /**
     * The last comment page requested: load more raises it, a failed later page lowers it again,
     * and a posted comment resets it to 1.
     */
    private var commentPage = 1
    private var hasMoreComments = false
    /**
     * Guards the one-time swap from cover to video on the first STATE_READY; initPlayer resets it
     * so each new player swaps once.
     */
    private var isPlayerReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityVideoDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        // An empty id ends the screen before any request is made, so none of the loaders ever run
        // with an empty id.
        videoId = intent.getStringExtra(EXTRA_VIDEO_ID) ?: ""
        if (videoId.isEmpty()) {
            Toast.makeText(this, "视频ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // The same preferences file that getToken reads.
        val userPrefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
        userLevel = userPrefs.getInt("level", 0)

        initToolbar()
        // The detail and comment requests are started one after the other without waiting, so
        // either may finish first.
        loadVideoDetail()
        initCommentSection()
    }

    private fun initToolbar() {
        binding.toolbar.setNavigationOnClickListener {
            // While fullscreen is showing, the navigation action closes only the dialog; the
            // dismiss listener then restores the inline player.
            if (fullscreenDialog?.isShowing == true) {
                fullscreenDialog?.dismiss()
            } else {
                finish()
            }
        }
    }

    // ==================== 视频详情 ====================

    private fun loadVideoDetail() {
        binding.progressBar.visibility = View.VISIBLE
        // Called from onCreate and again after every purchase; each success rebinds all views and,
        // for an unlocked video, rebuilds the player.
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.getVideoDetail(videoId),
            context = this,
            onSuccess = { response ->
                binding.progressBar.visibility = View.GONE
                val data = response.data?.video
                if (data == null) {
                    // The spinner is already hidden, so an empty payload leaves the screen without
                    // a player or overlay.
                    Toast.makeText(this, "视频数据为空", Toast.LENGTH_SHORT).show()
                    return@enqueue
                }
                videoInfo = data
                isRestricted = !data.bought

                bindData(data)

                if (isRestricted) {
                    // On the locked path initPlayer is never called, so exoPlayer stays null and
                    // fullscreen and playback calls return early.
                    showVipOverlay()
                } else {
                    binding.vipOverlay.visibility = View.GONE
                    binding.ivFullscreen.visibility = View.VISIBLE
                    // initPlayer releases any earlier player first, so the reload after a purchase
                    // replaces it; startPlayback then loads the URL.
                    initPlayer()
                    startPlayback()
                }
            },
            onError = { msg ->
                binding.progressBar.visibility = View.GONE
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    /**
     * Every listener here is set with a setter that replaces the previous one, so repeated loads
     * do not stack handlers.
     */
    private fun bindData(data: VideoDetailInfo) {
        binding.toolbar.title = data.title
        binding.tvVideoTitle.text = data.title

        // 视频封面（用于播放器缓冲屏占位）
        val coverUrl = data.poster.ifEmpty { data.avatar }
        // The cover falls back to the avatar: a poster of "" with an avatar URL loads the avatar
        // image.
        binding.ivVideoCover.load(coverUrl) {
            crossfade(true)
            placeholder(R.drawable.ic_album)
        }

        // 播放器区域按16:9比例设置
        setupPlayerAspectRatio()

        // Cover click → start playback
        val startPlay = View.OnClickListener {
            // Tapping the cover or play button goes through startPlayback, which stops the player
            // and sets the item again, so playback restarts from the beginning.
            binding.ivVideoCover.visibility = View.GONE
            binding.ivPlayButton.visibility = View.GONE
            binding.playerView.visibility = View.VISIBLE
            startPlayback()
        }
        binding.ivVideoCover.setOnClickListener(startPlay)
        binding.ivPlayButton.setOnClickListener(startPlay)

        // Fullscreen button
        binding.ivFullscreen.setOnClickListener {
            enterFullscreen()
        }

        // 播放次数
        binding.tvVideoViews.text = VideoAdapter.formatViews(data.views)

        // 模特信息
        if (data.modelAvatar.isNotEmpty()) {
            // With an empty avatar URL nothing is loaded, and the image keeps whatever the layout
            // shows.
            binding.ivModelAvatar.load(data.modelAvatar) {
                crossfade(true)
                placeholder(R.drawable.ic_avatar)
                transformations(CircleCropTransformation())
            }
        }
        if (data.modelId.isNotEmpty()) {
            binding.ivModelAvatar.setOnClickListener {
                // The avatar opens the model page only when the response carries a model id.
                ModelDetailActivity.start(this, data.modelId)
            }
        }

        binding.tvModelName.text = data.modelName.ifEmpty { "未知模特" }
        binding.tvModelJob.text = data.modelJob.ifEmpty { "模特" }

        // Bottom subscription/VIP bar
        if (!data.bought) {
            binding.subscribeBar.visibility = View.VISIBLE
            // A level of 0 means no level gate. For example, a video at level 3 and a user at
            // level 1 shows "等级不足" with only the join-VIP button, while a user at level 3 gets the
            // price and subscribe button.
            if (data.level > 0 && userLevel < data.level) {
                // VIP level insufficient
                binding.tvPriceBar.text = "等级不足"
                binding.tvPriceBar.visibility = View.VISIBLE
                binding.btnSubscribeBar.visibility = View.GONE
                binding.btnJoinVipBar.visibility = View.VISIBLE
                binding.btnJoinVipBar.setOnClickListener {
                    startActivity(Intent(this, RechargeActivity::class.java))
                }
            } else {
                // Needs subscription
                binding.tvPriceBar.text = "需支付 ${data.price} 积分"
                binding.tvPriceBar.visibility = View.VISIBLE
                binding.btnSubscribeBar.visibility = View.VISIBLE
                binding.btnSubscribeBar.setOnClickListener {
                    // The purchase uses the id from the response, not the id from the intent.
                    buyVideo(data.videoId, data.price)
                }
                binding.btnJoinVipBar.visibility = View.GONE
            }
        } else {
            // An owned video hides the whole bar.
            binding.subscribeBar.visibility = View.GONE
        }

        // Overlay buttons
        binding.btnSubscribe.text = "订阅（${data.price}积分）"
        binding.btnSubscribe.setOnClickListener { buyVideo(data.videoId, data.price) }
        binding.btnJoinVip.text = "升级VIP"
        binding.btnJoinVip.setOnClickListener {
            startActivity(Intent(this, RechargeActivity::class.java))
        }
    }

    // ==================== ExoPlayer ====================

    companion object {
        /**
         * The intent key written by start and read back in onCreate.
         */
        private const val EXTRA_VIDEO_ID = "video_id"
        /**
         * 200 × 1024 × 1024 = 209,715,200 bytes; the evictor drops the least recently used cached
         * data once this is exceeded.
         */
        private const val MAX_CACHE_BYTES = 200L * 1024 * 1024 // 200MB
        /**
         * Created lazily by the first initPlayer and kept for the process, because media3 allows
         * only one SimpleCache per directory at a time.
         */
        private var cache: SimpleCache? = null

        /**
         * Launches this screen for a video id; an empty id makes onCreate finish at once.
         */
        fun start(context: Context, videoId: String) {
            val intent = Intent(context, VideoDetailActivity::class.java)
            intent.putExtra(EXTRA_VIDEO_ID, videoId)
            context.startActivity(intent)
        }
    }

    private fun initPlayer() {
        // The old player is released before a new one is built, so a reload never leaves two
        // players decoding.
        exoPlayer?.release()
        isPlayerReady = false

        // Built once, under the app cache directory, and shared by every later player.
        if (cache == null) {
            val mediaCacheDir = File(cacheDir, "media_cache")
            cache = SimpleCache(mediaCacheDir, LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES))
        }

        // 创建带缓存的 DataSource.Factory
        val httpDataSourceFactory = OkHttpDataSource.Factory(OkHttpClient.Builder().build())
        // Reads go to the cache first and then the network. With FLAG_IGNORE_CACHE_ON_ERROR, a
        // cache error makes the rest of that request bypass the cache instead of failing playback.
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(cache!!)
            .setUpstreamDataSourceFactory(httpDataSourceFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        // ProgressiveMediaSource treats the URL as a single media file rather than an adaptive
        // manifest.
        exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                ProgressiveMediaSource.Factory(
                    cacheDataSourceFactory
                )
            )
            .setTrackSelector(
                DefaultTrackSelector(this).apply {
                    // Caps track selection at 1280×720 where the media offers more than one track.
                    setParameters(
                        buildUponParameters()
                            .setMaxVideoSize(1280, 720)
                            .build()
                    )
                }
            )
            .build()
            .also { player ->
                binding.playerView.player = player
                // Auto play when ready
                player.playWhenReady = true

                // 监听播放状态
                player.addListener(object : Player.Listener {
                    // Only STATE_READY is handled; buffering, ended and idle states change nothing
                    // here.
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_READY -> {
                                // Later READY states after seeks or rebuffering skip this block
                                // because the flag stays set.
                                if (!isPlayerReady) {
                                    isPlayerReady = true
                                    // 移除封面，显示视频
                                    binding.ivVideoCover.visibility = View.INVISIBLE
                                    binding.ivPlayButton.visibility = View.GONE
                                    binding.playerView.visibility = View.VISIBLE
                                    binding.ivFullscreen.visibility = View.VISIBLE
                                    binding.vipOverlay.visibility = View.GONE
                                }
                            }
                        }
                    }
                })
            }
    }

    /**
     * Plays only if a detail is loaded, the video is unlocked, the URL is non-empty and a player
     * exists, checked in that order.
     */
    private fun startPlayback() {
        val data = videoInfo ?: return
        if (isRestricted) {
            // Re-shows the overlay so a tap cannot reveal the player for a locked video.
            showVipOverlay()
            return
        }

        val url = data.url
        if (url.isEmpty()) {
            Toast.makeText(this, "视频地址为空", Toast.LENGTH_SHORT).show()
            return
        }

        // With no player, as on the locked path, this returns silently after the checks above.
        val player = exoPlayer ?: return
        // Stopping before setMediaItem resets any current session, so every call starts the same
        // URL from position zero.
        player.stop()
        val mediaItem = MediaItem.fromUri(url)
        player.setMediaItem(mediaItem)
        player.prepare()
        player.play()
    }

    /**
     * The height is the screen width × 9 / 16, truncated; for example, width 1080 gives 607.5 and
     * then 607 px.
     */
    private fun setupPlayerAspectRatio() {
        val screenWidth = resources.displayMetrics.widthPixels
        val aspectHeight = (screenWidth * 9.0 / 16.0).toInt()
        val lp = binding.playerContainer.layoutParams
        lp.height = aspectHeight
        binding.playerContainer.layoutParams = lp
    }

    /**
     * Inflates a fullscreen dialog and hands it the existing player, keeping its position and play
     * state.
     */
    private fun enterFullscreen() {
        // Without a player there is nothing to move, so no dialog is created.
        val player = exoPlayer ?: return

        val view = layoutInflater.inflate(R.layout.dialog_fullscreen_player, null)
        val fsPlayerView = view.findViewById<PlayerView>(R.id.fullscreenPlayerView)
        val topBar = view.findViewById<View>(R.id.top_bar)
        val ivExit = view.findViewById<View>(R.id.iv_exit)
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        fullscreenPlayerView = fsPlayerView
        tvTitle.text = videoInfo?.title ?: ""

        // The handler and runnable are local to this fullscreen session; toggleTopBar cancels and
        // reposts this same pair.
        val handler = Handler(Looper.getMainLooper())
        val hideTopBarRunnable = Runnable { topBar.visibility = View.GONE }

        fsPlayerView.setOnClickListener {
            toggleTopBar(topBar, handler, hideTopBarRunnable)
        }
        // Set explicitly so taps on the player view reach the listener that toggles the top bar.
        fsPlayerView.isClickable = true

        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(view)

        dialog.window?.apply {
            addFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
            // Window has no requestedOrientation property, so inside this apply block the name
            // resolves to the activity's, locking the whole activity to sensor landscape.
            requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }

        // Every way of closing the dialog (back key, exit icon, toolbar) ends in exitFullscreen
        // through this listener.
        dialog.setOnDismissListener {
            exitFullscreen()
        }

        // Makes the back key dismiss the dialog, which runs exitFullscreen.
        dialog.setCancelable(true)
        fullscreenDialog = dialog

        // Move player to fullscreen
        val currentPos = player.currentPosition
        // The position and play intent are captured before the player moves views, and then
        // applied again afterwards.
        val wasPlaying = player.playWhenReady
        // Detached from the inline view first so only the fullscreen view renders the player.
        binding.playerView.player = null
        fsPlayerView.player = player
        player.playWhenReady = wasPlaying
        player.seekTo(currentPos)

        ivExit.setOnClickListener { fullscreenDialog?.dismiss() }

        // Top bar starts hidden
        topBar.visibility = View.GONE
        // Shown before the inline container is hidden, so the switch happens behind the dialog.
        fullscreenDialog?.show()

        binding.playerContainer.visibility = View.GONE
        binding.ivFullscreen.visibility = View.GONE
        binding.toolbar.visibility = View.GONE
    }

    /**
     * For example, a hidden bar becomes visible and hides itself after 3000 ms; a second tap
     * within that time hides it and cancels the timer. Removing the callback before posting keeps
     * repeated shows from stacking timers.
     */
    private fun toggleTopBar(topBar: View, handler: Handler, hideRunnable: Runnable) {
        if (topBar.visibility == View.VISIBLE) {
            topBar.visibility = View.GONE
            handler.removeCallbacks(hideRunnable)
        } else {
            topBar.visibility = View.VISIBLE
            handler.removeCallbacks(hideRunnable)
            handler.postDelayed(hideRunnable, 3000)
        }
    }

    /**
     * Reverses enterFullscreen: it hands the player back to the inline view, clears the fullscreen
     * references, returns the activity to portrait and shows the inline UI.
     */
    private fun exitFullscreen() {
        // With no player this returns before any view or orientation is restored.
        val player = exoPlayer ?: return
        val currentPos = player.currentPosition
        val wasPlaying = player.playWhenReady

        // Release fullscreen player view
        fullscreenPlayerView?.player = null

        // Restore to normal player
        binding.playerView.player = player
        player.playWhenReady = wasPlaying
        player.seekTo(currentPos)

        // Nulled before dismiss so that the navigation action and onDestroy treat fullscreen as
        // closed.
        fullscreenPlayerView = null
        fullscreenDialog?.dismiss()
        fullscreenDialog = null

        // 恢复竖屏方向
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        // Show normal UI
        binding.playerContainer.visibility = View.VISIBLE
        // The fullscreen button comes back even though exitFullscreen is reached only from an
        // unlocked video.
        binding.ivFullscreen.visibility = View.VISIBLE
        binding.toolbar.visibility = View.VISIBLE
    }

    // ==================== VIP Overlay ====================

    private fun showVipOverlay() {
        // The cover replaces the player, and the play and fullscreen buttons are hidden, so
        // nothing on the overlay can start playback.
        binding.playerView.visibility = View.INVISIBLE
        binding.ivVideoCover.visibility = View.VISIBLE
        binding.ivPlayButton.visibility = View.GONE
        binding.ivFullscreen.visibility = View.GONE

        val info = videoInfo
        if (info != null) {
            // Same rule as the bottom bar. For example, video level 2 and user level 2 gives
            // "订阅后观看"; user level 1 gives the upgrade hint.
            val needUpgrade = info.level > 0 && userLevel < info.level

            binding.tvVipHint.text = if (needUpgrade) "升级VIP后可订阅" else "订阅后观看"
            // Once a detail is loaded, the overlay shows only the hint, and buying goes through
            // the bottom bar set up in bindData.
            binding.tvPrice.visibility = View.GONE
            binding.btnSubscribe.visibility = View.GONE
            binding.btnJoinVip.visibility = View.GONE
        }

        binding.vipOverlay.visibility = View.VISIBLE
    }

    // ==================== Buy Video ====================

    private fun buyVideo(videoId: String, price: Long) {
        // Asks for confirmation first; a price of 0 or less gets the zero-point message.
        AlertDialog.Builder(this)
            .setTitle("订阅确认")
            .setMessage(if (price > 0) "确认支付 $price 积分订阅此视频？" else "确认0积分订阅此视频？")
            .setPositiveButton("确认") { _, _ ->
                binding.btnSubscribe.isEnabled = false
                // Both subscribe buttons are disabled during the request to prevent double
                // submits, and both outcomes enable them again.
                binding.btnSubscribeBar.isEnabled = false
                HttpUtil.enqueue(
                    call = RetrofitClient.apiService.buyVideo(BuyVideoRequest(videoId)),
                    context = this,
                    onSuccess = { response ->
                        binding.btnSubscribe.isEnabled = true
                        binding.btnSubscribeBar.isEnabled = true
                        val result = response.data?.toString() ?: ""
                        if (result == "已购买") {
                            // Any response whose data text equals "已购买" counts as already owned;
                            // anything else counts as a new purchase, and both paths reload the
                            // detail.
                            Toast.makeText(this, "已经购买过了", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this, "订阅成功", Toast.LENGTH_SHORT).show()
                        }
                        loadVideoDetail()
                    },
                    onError = { msg ->
                        binding.btnSubscribe.isEnabled = true
                        binding.btnSubscribeBar.isEnabled = true
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    }
                )
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // ==================== 评论区 ====================

    private fun initCommentSection() {
        // Only the presence of a stored token decides between the comment input and the login
        // prompt.
        val token = getToken()
        if (token.isNotEmpty()) {
            binding.commentSection.etComment.isEnabled = true
            binding.commentSection.tvLoginTip.visibility = View.GONE
            binding.commentSection.etComment.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val len = s?.length ?: 0
                    // Shows 200 minus the current length; for example, 35 characters gives
                    // "剩余可输入165字".
                    binding.commentSection.tvCharCount.text = "剩余可输入${200 - len}字"
                }
            })
            binding.commentSection.btnSubmit.setOnClickListener {
                submitComment()
            }
        } else {
            // Without a token the input is disabled and the submit button opens the login screen
            // instead.
            binding.commentSection.etComment.isEnabled = false
            binding.commentSection.etComment.hint = ""
            binding.commentSection.tvLoginTip.visibility = View.VISIBLE
            binding.commentSection.btnSubmit.setOnClickListener {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        binding.commentSection.tvLoadMore.setOnClickListener {
            // The page number is raised before the request; loadComments lowers it again if that
            // page fails.
            commentPage++
            loadComments(commentPage)
        }

        // Loads the first page, which also clears the container.
        loadComments(1)
    }

    private fun loadComments(page: Int) {
        // The same "3" argument is sent when posting a comment.
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.getComments(videoId, "3", page),
            context = this,
            onSuccess = { response ->
                val data = response.data
                hasMoreComments = data.hasMore
                if (page == 1) {
                    // Clearing on page 1 keeps a refresh after posting from duplicating items.
                    binding.commentSection.commentListContainer.removeAllViews()
                }
                if (data.list.isEmpty() && page == 1) {
                    // The empty hint appears only for an empty first page; an empty later page
                    // adds nothing and hides the hint.
                    binding.commentSection.tvEmptyComment.visibility = View.VISIBLE
                } else {
                    binding.commentSection.tvEmptyComment.visibility = View.GONE
                    displayComments(data.list)
                }
                // 加载更多按钮
                binding.commentSection.tvLoadMore.visibility =
                    if (hasMoreComments) View.VISIBLE else View.GONE
            },
            onError = { _ ->
                if (page == 1) {
                    // A failed later page leaves the list as it is and gives its number back, so
                    // the next tap asks for it again. Only a failed first page shows the empty state.
                    binding.commentSection.tvEmptyComment.visibility = View.VISIBLE
                } else commentPage = page - 1
            }
        )
    }

    /**
     * Reads the density once and passes it to every item.
     */
    private fun displayComments(comments: List<CommentItem>) {
        val density = resources.displayMetrics.density
        comments.forEach { comment ->
            addCommentView(comment, density)
        }
    }

    private fun addCommentView(comment: CommentItem, density: Float) {
        val inflater = LayoutInflater.from(this)
        // Inflated against the container for its layout params but not attached; addView at the
        // end attaches it.
        val itemView = inflater.inflate(
            R.layout.item_comment,
            binding.commentSection.commentListContainer,
            false
        )

        val ivAvatar = itemView.findViewById<ShapeableImageView>(R.id.ivAvatar)
        // A null or empty avatar shows the launcher icon, and a failed load falls back to the same
        // icon.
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

        itemView.findViewById<TextView>(R.id.tvName).text =
            comment.name.ifEmpty { "匿名用户" }

        val tvVipTag = itemView.findViewById<TextView>(R.id.tvVipTag)
        // The tag is styled only for a level above 0. The padding comes after the style call: 6 dp
        // horizontal and 1 dp vertical, which at density 3 is 18 and 3 px.
        if (comment.level > 0) {
            tvVipTag.visibility = View.VISIBLE
            VipLevelUtil.applyLevelStyle(comment.level, tvVipTag, density)
            val padH = (6 * density).toInt(); val padV = (1 * density).toInt()
            tvVipTag.setPadding(padH, padV, padH, padV)
        }

        itemView.findViewById<TextView>(R.id.tvTime).text = comment.createTime
        itemView.findViewById<TextView>(R.id.tvContent).text = comment.content

        binding.commentSection.commentListContainer.addView(itemView)
    }

    private fun submitComment() {
        // Trimmed before the checks, so whitespace-only input counts as empty and is rejected.
        val content = binding.commentSection.etComment.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show()
            return
        }
        // The same 200-character limit that the counter counts down from.
        if (content.length > 200) {
            Toast.makeText(this, "评论不能超过200字", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabled during the request; both outcomes enable it again.
        binding.commentSection.btnSubmit.isEnabled = false
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.submitComment(CommentSubmitRequest(videoId, "3", content)),
            context = this,
            onSuccess = { _ ->
                Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show()
                binding.commentSection.etComment.text.clear()
                binding.commentSection.btnSubmit.isEnabled = true
                commentPage = 1
                loadComments(1)
            },
            onError = { msg ->
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                binding.commentSection.btnSubmit.isEnabled = true
            }
        )
    }

    /**
     * Returns "" when no token is stored, which initCommentSection treats as logged out.
     */
    private fun getToken(): String {
        return getSharedPreferences("user_prefs", Context.MODE_PRIVATE)
            .getString("token", "") ?: ""
    }

    // ==================== 生命周期 ====================

    override fun onStop() {
        super.onStop()
        // Pauses by clearing playWhenReady while keeping the player and its position.
        exoPlayer?.playWhenReady = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // The fullscreen view is detached and the dialog dismissed before the player is released,
        // so no view still holds a released player.
        fullscreenPlayerView?.player = null
        fullscreenDialog?.dismiss()
        fullscreenDialog = null
        exoPlayer?.release()
        exoPlayer = null
    }
}
