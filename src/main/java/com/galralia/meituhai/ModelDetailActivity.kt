/*
 * Shows one model's detail screen as a single two-column RecyclerView with these rows in order: a
 * header, a guard-rank block, a section title, a capped grid of albums, a footer and a comment
 * block. onCreate starts four independent network requests. The adapter is built only once the
 * model detail arrives, and until then every notify call is skipped because the adapter is null.
 * The activity owns the album list, the comment list and all status flags, and the adapter reads
 * them live through the lists it is handed and through provider lambdas at bind time. Row
 * positions are fixed arithmetic on the album count, so the activity and the adapter must use the
 * same offsets.
 */
package com.galralia.meituhai

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load
import coil.transform.CircleCropTransformation
import coil.transform.RoundedCornersTransformation

import com.galralia.meituhai.databinding.ActivityModelDetailBinding
import com.galralia.meituhai.databinding.DialogSendDiamondBinding
import com.galralia.meituhai.databinding.ItemAlbumBinding
import com.galralia.meituhai.databinding.ItemGuardRankBinding
import com.galralia.meituhai.databinding.ItemModelHeaderBinding
import com.galralia.meituhai.network.AlbumItem
import com.galralia.meituhai.network.CommentItem
import com.galralia.meituhai.network.CommentSubmitRequest
import com.galralia.meituhai.network.GuardRankItem
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.ModelCollectRequest
import com.galralia.meituhai.network.ModelInfo
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.network.SendDiamondRequest
import com.galralia.meituhai.util.VipLevelUtil
import com.google.android.material.card.MaterialCardView

/**
 * 模特详情页：头部信息 + 守护榜 + 图集作品网格 + 热门评论
 * 使用 RecyclerView 实现滚动加载更多
 */
class ModelDetailActivity : BaseActivity() {

    private lateinit var binding: ActivityModelDetailBinding
    /**
     * Null until bindHeader runs after the model detail request succeeds. Every adapter call
     * elsewhere goes through ?., so loads that finish earlier only update state, and the adapter
     * reads that state when it is created.
     */
    private var adapter: ModelDetailAdapter? = null
    /**
     * Taken from the launch intent. An empty value makes onCreate finish before any request is
     * sent, so every request below may assume it is set.
     */
    private var modelId: String = ""
    private var modelInfo: ModelInfo? = null

    /**
     * Shared by reference with the adapter, which indexes it for album rows. It is only appended
     * to, and never grows past MAX_DISPLAY_ALBUMS entries.
     */
    private val albumList = mutableListOf<AlbumItem>()
    /**
     * Next page to request; loadAlbums advances it only after a non-empty response.
     */
    private var currentPage = 1

    /**
     * Set before each album request and cleared in both callbacks. The scroll listener and
     * loadAlbums check it so only one album request runs at a time, and the footer shows its
     * loading text while it is true.
     */
    internal var isLoadingMore = false
    /**
     * Cleared once a page comes back empty, comes back short, or passes the display cap. Once it
     * is false, loadAlbums returns at once and the footer shows its end text.
     */
    internal var hasMore = true

    /**
     * Holds the server's answer from the query or toggle calls; the header reads it through
     * isCollectedProvider when row 0 is rebound.
     */
    private var isCollected = false
    /**
     * Set when a page holds more albums than fit under MAX_DISPLAY_ALBUMS. The footer then becomes
     * a link to the full album list instead of a status line.
     */
    private var showSeeAll = false

    // 守护榜数据
    private var guardRankList: List<GuardRankItem> = emptyList()
    /**
     * Reported by the guard-rank request. The adapter shows the see-more link only when this is
     * true and at least 10 entries are listed.
     */
    private var hasMoreGuardRank = false

    // 送钻石弹窗配置
    private var bilv: Int = 1  // 比率，1钻石对应积分数

    /**
     * The four loads at the end run in parallel and may finish in any order. Each one writes its
     * own state and notifies the adapter only if the adapter already exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityModelDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        modelId = intent.getStringExtra(EXTRA_MODEL_ID) ?: ""
        if (modelId.isEmpty()) {
            Toast.makeText(this, "模特ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        initToolbar()
        initRecyclerView()
        loadModelDetail()
        loadGuardRank()
        loadAlbums()
        loadComments(1)
    }

    private fun initToolbar() {
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    private fun initRecyclerView() {
        // Uses two spans per row. Every non-album row spans both, so albums fill pairs: with 4
        // albums, rows 3 and 4 share a line, as do rows 5 and 6.
        val layoutManager = GridLayoutManager(this, 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Before the adapter exists this lookup gets null and falls to 1, which has no
                    // effect because the list has no items then.
                    return when (adapter?.getItemViewType(position)) {
                        ModelDetailAdapter.VIEW_TYPE_HEADER -> 2           // 头部占2列
                        ModelDetailAdapter.VIEW_TYPE_FOOTER -> 2           // 加载提示占2列
                        ModelDetailAdapter.VIEW_TYPE_GUARD_RANK -> 2       // 守护榜独占
                        ModelDetailAdapter.VIEW_TYPE_SECTION -> 2          // 分组标题独占
                        ModelDetailAdapter.VIEW_TYPE_COMMENT -> 2          // 热门评论独占
                        else -> 1                                          // 作品项占1列
                    }
                }
            }
        }

        binding.rvAlbums.layoutManager = layoutManager

        // 滚动监听，实现加载更多
        binding.rvAlbums.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Upward moves and zero moves never trigger a load.
                if (dy <= 0) return  // 只在向下滚动时触发
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                // 距离底部3个item时触发加载
                if (totalItemCount <= lastVisibleItem + 3 && hasMore && !isLoadingMore) {
                    loadAlbums()
                }
            }
        })
    }

    private fun loadModelDetail() {
        binding.progressBar.visibility = View.VISIBLE

        // Hides the spinner on both paths. On success the header is bound first, which creates the
        // adapter, and only then is the collect status requested, so its notify of row 0 reaches a
        // live adapter.
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.getModelDetail(modelId),
            context = this,
            onSuccess = { response ->
                binding.progressBar.visibility = View.GONE
                modelInfo = response.data.model
                bindHeader()
                // 模特信息获取后，加载收藏状态
                loadCollectStatus()
            },
            onError = { msg ->
                binding.progressBar.visibility = View.GONE
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    /**
     * Runs only after the detail load succeeds. A failure is ignored and isCollected keeps its
     * current value.
     */
    private fun loadCollectStatus() {
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.queryCollectModel(modelId),
            context = this,
            onSuccess = { response ->
                isCollected = response.data?.collected ?: false
                updateCollectIcon()
            },
            onError = { /* 静默失败 */ }
        )
    }

    /**
     * Sends a toggle and takes the state the server returns instead of flipping the local flag, so
     * the icon follows the server. A missing data body reads as not collected.
     */
    private fun toggleCollect() {
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.doModelCollect(ModelCollectRequest(modelId)),
            context = this,
            onSuccess = { response ->
                isCollected = response.data?.collected ?: false
                updateCollectIcon()
                val msg = if (isCollected) "已收藏" else "已取消收藏"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            },
            onError = { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
        )
    }

    /**
     * Row 0 is always the header, so rebinding it redraws the heart icon from isCollectedProvider.
     */
    private fun updateCollectIcon() {
        // 通过 adapter 通知更新收藏图标
        adapter?.notifyItemChanged(0)
    }

    /**
     * 加载守护榜数据
     */
    private fun loadGuardRank() {
        // Replaces the whole list, the diamond-to-points ratio and the more flag each time. It is
        // called again after a successful gift so the ranking shows the new totals; errors only go
        // to the log.
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.getGuardRank(modelId),
            context = this,
            onSuccess = { response ->
                guardRankList = response.data.list
                bilv = response.data.bilv
                hasMoreGuardRank = response.data.hasMore
                // 守护榜数据加载后刷新守护榜位置
                if (adapter != null && 1 < adapter!!.itemCount) {
                    // Row 1 is always the guard-rank block. The item-count check passes whenever
                    // the adapter exists, because the adapter always has at least five rows.
                    adapter?.notifyItemChanged(1)
                }
            },
            onError = { msg ->
                android.util.Log.e("ModelDetail", "加载守护榜失败: $msg")
            }
        )
    }

    /**
     * 显示送钻石弹窗
     */
    private fun showSendDiamondDialog() {
        // Builds a new Dialog with its own binding on each call, so the counter below starts at 1
        // every time the dialog opens.
        val dialog = android.app.Dialog(this)
        val dialogBinding = DialogSendDiamondBinding.inflate(LayoutInflater.from(this))
        dialog.setContentView(dialogBinding.root)

        // 设置弹窗样式
        dialog.window?.apply {
            // The transparent window background, full-width layout and bottom gravity let the
            // layout's own shape sit at the bottom edge of the screen.
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(android.view.Gravity.BOTTOM)
        }

        dialog.setCancelable(true)

        // Counter owned by the plus and minus buttons. Text typed into the field does not update
        // it, so the buttons keep stepping from their own last value while confirm reads the
        // field.
        var ringNum = 1
        dialogBinding.etRingNum.setText(ringNum.toString())

        // 更新合计积分显示
        fun updateCost() {
            // The points total uses the latest bilv from the guard-rank load, or 1 before that
            // load returns. Example: 3 diamonds at bilv 10 shows 30 points.
            val cost = ringNum * bilv
            dialogBinding.tvTotalCost.text = "合计：$cost 积分"
        }
        updateCost()

        // 减号按钮
        dialogBinding.btnMinus.setOnClickListener {
            // The buttons clamp the counter to the same 1 to 1,000,000 range that confirm
            // enforces.
            if (ringNum > 1) {
                ringNum--
                dialogBinding.etRingNum.setText(ringNum.toString())
                updateCost()
            }
        }

        // 加号按钮
        dialogBinding.btnPlus.setOnClickListener {
            if (ringNum < 1000000) {
                ringNum++
                dialogBinding.etRingNum.setText(ringNum.toString())
                updateCost()
            }
        }

        // 确认按钮
        dialogBinding.btnConfirm.setOnClickListener {
            // Blank or non-numeric text makes the tap do nothing and shows no message.
            val inputNum = dialogBinding.etRingNum.text.toString().toIntOrNull() ?: return@setOnClickListener
            if (inputNum < 1 || inputNum > 1000000) {
                Toast.makeText(this, "数量范围为 1 - 1,000,000", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled while the request runs, so a second tap cannot send and charge it twice.
            it.isEnabled = false
            // The dialog is passed along so the request's callbacks can close it or re-enable its
            // confirm button.
            sendDiamond(inputNum, dialog)
        }

        dialog.show()
    }

    /**
     * 调用送钻石接口
     */
    private fun sendDiamond(ringNum: Int, dialog: android.app.Dialog) {
        // On success the dialog closes and the guard rank reloads. On error the confirm button is
        // found again by id inside the dialog and re-enabled. One specific server message is
        // replaced with a prompt to top up.
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.sendDiamond(SendDiamondRequest(modelId, ringNum)),
            context = this,
            onSuccess = {
                Toast.makeText(this, "赠送成功！", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                // 刷新守护榜数据
                loadGuardRank()
            },
            onError = { msg ->
                dialog.findViewById<View>(R.id.btnConfirm).isEnabled = true
                if (msg == "余额不足") {
                    Toast.makeText(this, "余额不足，请先充值", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    /**
     * Called by the first load in onCreate and by the scroll listener. The early return stops
     * requests from overlapping or continuing past the end.
     */
    private fun loadAlbums() {
        if (isLoadingMore || !hasMore) return
        isLoadingMore = true
        // 通知底部提示更新（显示加载状态）
        val footerPos = albumList.size + 3
        // Redraws the footer, at album count plus 3, so it can show its loading text. Does nothing
        // while the adapter is null.
        adapter?.notifyItemChanged(footerPos)

        HttpUtil.enqueue(
            call = RetrofitClient.apiService.getModelAlbums(modelId, currentPage),
            context = this,
            onSuccess = { response ->
                val albums = response.data
                isLoadingMore = false
                if (albums.isEmpty()) {
                    // An empty page ends paging. Only the footer is refreshed because no rows were
                    // added.
                    hasMore = false
                    adapter?.notifyFooterChanged()
                } else {
                    // Albums on this screen are capped at MAX_DISPLAY_ALBUMS. Example: a first
                    // page of 10 with none shown gives remaining 4, so 4 are kept, showSeeAll
                    // turns on and paging stops.
                    val remaining = MAX_DISPLAY_ALBUMS - albumList.size
                    if (remaining > 0) {
                        albumList.addAll(albums.take(remaining))
                    }
                    // The page advances even when nothing was added because the cap was already
                    // full.
                    currentPage++
                    if (albums.size > remaining) {
                        showSeeAll = true
                        hasMore = false
                    }
                    // A page shorter than PAGE_SIZE is taken as the last one. When the list is
                    // empty before the first page, either this check or the cap check above holds
                    // for any non-empty page, so hasMore ends false after it.
                    if (albums.size < PAGE_SIZE) {
                        hasMore = false
                    }
                    // Uses a full refresh because inserting rows before the footer shifts both the
                    // footer and comment positions.
                    adapter?.notifyDataSetChanged()
                }
            },
            onError = { msg ->
                isLoadingMore = false
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                adapter?.notifyFooterChanged()
            }
        )
    }

    /**
     * 模特信息加载后设置标题，首次创建 adapter，之后只刷新头部
     */
    private fun bindHeader() {
        // Called only from the detail success path. The adapter is built here rather than in
        // onCreate because its constructor needs the model.
        val info = modelInfo ?: return
        binding.toolbar.title = info.name.ifEmpty { "模特详情" }
        if (adapter == null) {
            // Lists are passed as live references and flags as lambdas, so the adapter reads the
            // activity's current state without being rebuilt.
            adapter = ModelDetailAdapter(
                model = info,
                albums = albumList,
                comments = commentList,
                guardRankProvider = { guardRankList },
                onAlbumClick = { album -> AlbumDetailActivity.start(this, album.albumId) },
                onCollectClick = { toggleCollect() },
                onSendDiamondClick = { showSendDiamondDialog() },
                onSeeMoreClick = { GuardRankDetailActivity.start(this, info.modelId, info.name) },
                isCollectedProvider = { isCollected },
                guardRankHasMoreProvider = { hasMoreGuardRank },
                hasMoreProvider = { hasMore },
                loadingProvider = { isLoadingMore },
                onCommentBind = { itemView -> bindCommentSection(itemView) },
                isLoggedInProvider = { getToken().isNotEmpty() },
                hasMoreCommentsProvider = { hasMoreComments },
                showSeeAllProvider = { showSeeAll },
                onSeeAllClick = { ModelAlbumsActivity.start(this, info.modelId, info.name) }
            )
            binding.rvAlbums.adapter = adapter
            return
        }
        // If the adapter already exists, only the header row is redrawn, using the ModelInfo the
        // adapter was built with.
        adapter?.notifyItemChanged(0)
    }

    /**
     * ModelDetailAdapter：异构支持 Header + Album
     */
    class ModelDetailAdapter(
        private val model: ModelInfo,
        private val albums: List<AlbumItem>,
        private val comments: List<CommentItem>,
        private val guardRankProvider: () -> List<GuardRankItem>,
        private val onAlbumClick: (AlbumItem) -> Unit,
        private val onCollectClick: () -> Unit,
        private val onSendDiamondClick: () -> Unit,
        private val onSeeMoreClick: () -> Unit,
        private val isCollectedProvider: () -> Boolean,
        private val guardRankHasMoreProvider: () -> Boolean,
        private val hasMoreProvider: () -> Boolean,
        private val loadingProvider: () -> Boolean,
        private val onCommentBind: (View) -> Unit,
        private val isLoggedInProvider: () -> Boolean,
        private val hasMoreCommentsProvider: () -> Boolean,
        private val showSeeAllProvider: () -> Boolean,
        private val onSeeAllClick: () -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * View type ids and the fixed row layout: header at 0, guard rank at 1, section title at
         * 2, albums from 3, then one footer row and one comment row.
         */
        companion object {
            const val VIEW_TYPE_HEADER = 0
            const val VIEW_TYPE_ALBUM = 1
            const val VIEW_TYPE_FOOTER = 2
            const val VIEW_TYPE_SECTION = 3
            const val VIEW_TYPE_GUARD_RANK = 4
            const val VIEW_TYPE_COMMENT = 5

            /** 图集起始位置：Header(0) + GuardRank(1) + Section(2) = 3 */
            private const val ALBUM_START_POS = 3
            /** 底部提示位置：ALBUM_START_POS + albumCount */
            private fun footerPos(albumCount: Int) = ALBUM_START_POS + albumCount
            /** 热门评论位置：ALBUM_START_POS + albumCount + 1 */
            private fun commentPos(albumCount: Int) = ALBUM_START_POS + albumCount + 1

            private const val GUARD_RANK_POS = 1
            private const val SECTION_POS = 2

            /**
             * Counts of 10,000 and above are shown in units of 万, with one decimal unless the
             * value is whole. Example: 15000 gives 1.5万次浏览, 20000 gives 2万次浏览 and 12345 gives
             * 1.2万次浏览.
             */
            fun formatViews(views: Long): String {
                return when {
                    views >= 10_000L -> {
                        val v = views / 10_000.0f
                        // The remainder test drops the .0 for whole values. %.1f formats with the
                        // default locale.
                        if (v % 1.0f == 0.0f) "${v.toInt()}万次浏览" else "%.1f万次浏览".format(v)
                    }
                    else -> "${views}次浏览"
                }
            }

            /**
             * Same rule as formatViews without a suffix: 30000 gives 3万, and 9999 stays 9999.
             */
            fun formatFans(collects: Long): String {
                return when {
                    collects >= 10_000L -> {
                        val c = collects / 10_000.0f
                        if (c % 1.0f == 0.0f) "${c.toInt()}万" else "%.1f万".format(c)
                    }
                    else -> collects.toString()
                }
            }
        }

        /**
         * Maps positions to types from the current album count. Example with 4 albums: positions 3
         * to 6 are albums, 7 is the footer and 8 is the comment row, which matches the
         * getItemCount of 9.
         */
        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> VIEW_TYPE_HEADER
                GUARD_RANK_POS -> VIEW_TYPE_GUARD_RANK
                SECTION_POS -> VIEW_TYPE_SECTION
                else -> {
                    when {
                        position < footerPos(albums.size) && ALBUM_START_POS <= position -> VIEW_TYPE_ALBUM
                        position == footerPos(albums.size) -> VIEW_TYPE_FOOTER
                        position == commentPos(albums.size) -> VIEW_TYPE_COMMENT
                        else -> VIEW_TYPE_FOOTER  // 兜底
                    }
                }
            }
        }

        /**
         * Section and footer rows are built in code as bare TextViews. The footer holder casts its
         * view back to TextView, so the footer view must stay a TextView.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                VIEW_TYPE_HEADER -> {
                    val binding = ItemModelHeaderBinding.inflate(
                        LayoutInflater.from(parent.context), parent, false
                    )
                    HeaderViewHolder(binding)
                }
                VIEW_TYPE_GUARD_RANK -> {
                    val binding = ItemGuardRankBinding.inflate(
                        LayoutInflater.from(parent.context), parent, false
                    )
                    GuardRankViewHolder(binding)
                }
                VIEW_TYPE_SECTION -> {
                    val tv = TextView(parent.context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        text = "图集作品"
                        textSize = 16f
                        setTextColor(Color.parseColor("#333333"))
                        setTypeface(null, android.graphics.Typeface.BOLD)
                        // These padding values are raw pixels, not dp.
                        setPadding(16, 20, 16, 8)
                    }
                    SectionViewHolder(tv)
                }
                VIEW_TYPE_COMMENT -> {
                    val commentView = LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_comment_section, parent, false)
                    CommentViewHolder(commentView)
                }
                VIEW_TYPE_FOOTER -> {
                    val tv = TextView(parent.context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        gravity = android.view.Gravity.CENTER
                        textSize = 13f
                        setPadding(0, 24, 0, 24)
                    }
                    FooterViewHolder(tv)
                }
                else -> {
                    val binding = ItemAlbumBinding.inflate(
                        LayoutInflater.from(parent.context), parent, false
                    )
                    AlbumViewHolder(binding)
                }
            }
        }

        /**
         * Dispatches by holder class rather than by view type. Section rows need no data.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is HeaderViewHolder -> bindHeader(holder)
                is GuardRankViewHolder -> bindGuardRank(holder)
                is SectionViewHolder -> {}  // 静态标题，无需数据绑定
                is AlbumViewHolder -> bindAlbum(holder, position)
                is FooterViewHolder -> bindFooter(holder)
                is CommentViewHolder -> bindComment(holder)
            }
        }

        /**
         * The comment row's content is filled by the activity, which owns the comment list, the
         * login state and the submit logic.
         */
        private fun bindComment(holder: CommentViewHolder) {
            onCommentBind(holder.itemView  )
        }

        /** Header 绑定：头像大图 + 名称 */
        private fun bindHeader(holder: HeaderViewHolder) {
            // Empty text fields fall back to fixed labels, and the collect count goes through
            // formatFans.
            val b = holder.binding
            b.ivModelAvatar.load(model.avatar) {
                placeholder(R.drawable.ic_avatar)
                transformations(CircleCropTransformation())
                crossfade(true)
            }
            b.tvModelName.text = model.name.ifEmpty { "模特" }
            b.tvModelJob.text = model.job.ifEmpty { "模特" }
            b.tvModelHeight.text = model.height.ifEmpty { "未知" }
            b.tvModelFans.text = formatFans(model.collects)

            // 收藏按钮
            b.btnCollect.setOnClickListener { onCollectClick() }
            // Icon state is read on each bind, so notifyItemChanged(0) is how collect changes
            // reach the screen.
            val isCollected = isCollectedProvider()
            b.btnCollect.setImageResource(
                if (isCollected) R.drawable.ic_heart else R.drawable.ic_heart_border
            )
        }

        /** 守护榜绑定：前3名特殊样式，其余为普通样式 */
        private fun bindGuardRank(holder: GuardRankViewHolder) {
            // Rebuilds the whole rank list on every bind. Rows are cleared and freshly inflated,
            // so styles set for the top three never carry over to other ranks.
            val b = holder.binding
            val context = b.root.context
            val ranks = guardRankProvider()

            val density = context.resources.displayMetrics.density

            // The view-rank link and the send button are wired on both the empty path and the
            // filled path.
            b.tvViewRank.setOnClickListener { DiamondRankActivity.start(b.root.context) }
            // With no entries, only the hint and the send button remain. Returning early skips the
            // list building below.
            if (ranks.isEmpty()) {
                // 空状态
                b.tvGuardHint.text = "暂无守护者"
                b.rankListContainer.removeAllViews()
                b.tvSeeMore.visibility = View.GONE
                b.btnSendDiamond.setOnClickListener { onSendDiamondClick() }
                return
            }

            b.tvGuardHint.text = "前10名为模特打榜"
            b.rankListContainer.removeAllViews()

            // 查看更多按钮
            val hasMore = guardRankHasMoreProvider()
            // The see-more link needs both the server's more flag and a full first ten.
            b.tvSeeMore.visibility = if (hasMore && ranks.size >= 10) View.VISIBLE else View.GONE
            b.tvSeeMore.setOnClickListener { onSeeMoreClick() }

            val rankColors = listOf(Color.parseColor("#FFD700"), Color.parseColor("#C0C0C0"), Color.parseColor("#CD7F32"))
            val rankEmojis = listOf("👑", "🥈", "🥉")
            for (rank in ranks) {
                // Inflated with the container's layout params but not attached yet; it is added at
                // the end of the loop, after styling.
                val item = LayoutInflater.from(context).inflate(R.layout.item_diamond_rank, b.rankListContainer, false)
                val tvRank = item.findViewById<TextView>(R.id.tvRank)
                val ivAvatar = item.findViewById<ImageView>(R.id.ivAvatar)
                val tvName = item.findViewById<TextView>(R.id.tvName)
                val tvDiamonds = item.findViewById<TextView>(R.id.tvDiamonds)

                // 头像尺寸 44dp
                val sizePx = (44f * density).toInt()
                // The avatar is fixed at 44dp, converted with the screen density; at density 3
                // that is 132 px.
                ivAvatar.layoutParams = ivAvatar.layoutParams.apply {
                    width = sizePx
                    height = sizePx
                }

                // The case is chosen by the server's rank field, not by list order. Ranks 1 to 3
                // cast the row root to MaterialCardView to set its fill and stroke, so
                // item_diamond_rank's root must be one.
                when (rank.rank) {
                    1 -> {
                        // 金牌：金框 + 皇冠
                        val goldBg = Color.parseColor("#FFF8E1")
                        val goldBorder = Color.parseColor("#FFD700")
                        val card = item as MaterialCardView
                        card.setCardBackgroundColor(goldBg)
                        card.strokeColor = goldBorder
                        card.strokeWidth = (2f * density).toInt()
                        tvRank.text = rankEmojis[0]
                        tvRank.textSize = 22f
                        tvRank.setTextColor(Color.parseColor("#FFD700"))
                        tvName.textSize = 17f
                        tvName.setTextColor(Color.parseColor("#8B6914"))
                        tvDiamonds.textSize = 15f
                        tvDiamonds.setTextColor(Color.parseColor("#DAA520"))
                    }
                    2 -> {
                        // 银牌
                        val silverBg = Color.parseColor("#F5F5F5")
                        val silverBorder = Color.parseColor("#C0C0C0")
                        val card = item as MaterialCardView
                        card.setCardBackgroundColor(silverBg)
                        card.strokeColor = silverBorder
                        card.strokeWidth = (1.5f * density).toInt()
                        tvRank.text = rankEmojis[1]
                        tvRank.textSize = 20f
                        tvRank.setTextColor(Color.parseColor("#757575"))
                        tvName.textSize = 16f
                        tvDiamonds.textSize = 14f
                        tvDiamonds.setTextColor(Color.parseColor("#757575"))
                    }
                    3 -> {
                        // 铜牌
                        val bronzeBg = Color.parseColor("#FFF3E0")
                        val bronzeBorder = Color.parseColor("#CD7F32")
                        val card = item as MaterialCardView
                        card.setCardBackgroundColor(bronzeBg)
                        card.strokeColor = bronzeBorder
                        card.strokeWidth = (1.5f * density).toInt()
                        tvRank.text = rankEmojis[2]
                        tvRank.textSize = 20f
                        tvRank.setTextColor(Color.parseColor("#CD7F32"))
                        tvName.textSize = 15f
                        tvDiamonds.textSize = 14f
                        tvDiamonds.setTextColor(Color.parseColor("#CD7F32"))
                    }
                    else -> {
                        // 第4~N名：普通样式
                        tvRank.text = rank.rank.toString()
                        tvRank.textSize = 16f
                        tvRank.setTextColor(Color.GRAY)
                        tvName.textSize = 14f
                        tvDiamonds.textSize = 13f
                        tvDiamonds.setTextColor(ContextCompat.getColor(context, R.color.accent))
                    }
                }

                // 头像（本地 drawable 用 resources ID，远程用 URL）
                val avatarUrl = rank.avatar
                // A null or empty avatar loads the launcher icon directly, and a failed remote
                // load falls back to the same icon.
                if (!avatarUrl.isNullOrEmpty()) {
                    ivAvatar.load(avatarUrl) {
                        placeholder(R.drawable.ic_avatar)
                        transformations(CircleCropTransformation())
                        error(R.mipmap.ic_launcher)
                        crossfade(true)
                    }
                } else {
                    ivAvatar.load(R.mipmap.ic_launcher) {
                        transformations(CircleCropTransformation())
                        crossfade(true)
                    }
                }
                tvName.text = rank.name

                // VIP等级标签
                val tvLevelTag = item.findViewById<TextView>(R.id.tvLevelTag)
                // The level tag is looked up with a null check, so layouts without it still bind.
                // Levels of 0 or below hide it.
                if (tvLevelTag != null && rank.level > 0) {
                    tvLevelTag.visibility = View.VISIBLE
                    VipLevelUtil.applyLevelStyle(rank.level, tvLevelTag, density)
                } else if (tvLevelTag != null) {
                    tvLevelTag.visibility = View.GONE
                }

                // 钻石数
                tvDiamonds.text = when {
                    rank.diamondNum >= 10000 -> {
                        // Rounds to one decimal of 万 before formatting. Example: 12345 gives
                        // 12.345, which rounds to 12 and prints 1.2万钻; 19999 rounds to 20 and
                        // prints 2万钻.
                        val w = Math.round(rank.diamondNum / 1000f) / 10f
                        if (w % 1f == 0f) "${w.toInt()}万钻" else "%.1f万钻".format(w)
                    }
                    else -> "${rank.diamondNum}钻"
                }

                b.rankListContainer.addView(item)
            }

            // 送钻石按钮
            b.btnSendDiamond.setOnClickListener { onSendDiamondClick() }
        }

        private fun bindAlbum(holder: AlbumViewHolder, position: Int) {
            // Album rows start at position 3, so position 3 reads albums[0].
            val album = albums[position - ALBUM_START_POS]
            val binding = holder.binding

            binding.ivAvatar.load(album.avatar) {
                placeholder(R.drawable.placeholder_album)
                transformations(RoundedCornersTransformation(8f, 8f, 8f, 8f))
                crossfade(true)
            }

            binding.tvTitle.text = album.title

            val context = binding.root.context
            val densityForAlbum = context.resources.displayMetrics.density

            // 等级标签：VIP 用主题色背景，免费用绿色背景
            binding.tvLevel.text = if (album.level > 0) {
                "VIP"
            } else {
                "免费"
            }
            binding.tvLevel.setTextColor(Color.WHITE)
            val levelBg = android.graphics.drawable.GradientDrawable().apply {
                // Any level above 0 gets the accent color and free albums get green. The corner
                // radius is 4dp scaled by density.
                setColor(if (album.level > 0) ContextCompat.getColor(context, R.color.accent) else Color.parseColor("#66BB6A"))
                cornerRadius = 4f * densityForAlbum
            }
            binding.tvLevel.background = levelBg

            binding.tvViews.text = formatViews(album.views)

            holder.itemView.setOnClickListener { onAlbumClick(album) }
        }

        /**
         * Checks run in order: the see-all link wins over everything, then an empty album list
         * hides the footer, then the loading text, then the end-of-list text; otherwise the footer
         * is hidden.
         */
        private fun bindFooter(holder: FooterViewHolder) {
            val tv = holder.tvFooter
            if (showSeeAllProvider()) {
                tv.visibility = View.VISIBLE
                tv.text = "查看全部 >"
                tv.setTextColor(ContextCompat.getColor(tv.context, R.color.accent))
                tv.textSize = 15f
                tv.setOnClickListener { onSeeAllClick() }
            } else if (albums.isEmpty()) {
                tv.visibility = View.GONE
            } else if (loadingProvider()) {
                tv.visibility = View.VISIBLE
                tv.text = "加载中..."
                tv.setTextColor(Color.GRAY)
            } else if (!hasMoreProvider()) {
                tv.visibility = View.VISIBLE
                tv.text = "没有更多了"
                tv.setTextColor(Color.parseColor("#BDBDBD"))
            } else {
                tv.visibility = View.GONE
            }
        }

        /**
         * Always five fixed rows plus one per album, so an empty album list still yields 5 items.
         */
        override fun getItemCount(): Int = 3 + albums.size + 1 + 1 // Header(1) + GuardRank(1) + Section(1) + Albums(N) + Footer(1) + Comment(1)

        class HeaderViewHolder(val binding: ItemModelHeaderBinding) : RecyclerView.ViewHolder(binding.root)
        class GuardRankViewHolder(val binding: ItemGuardRankBinding) : RecyclerView.ViewHolder(binding.root)
        class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        class AlbumViewHolder(val binding: ItemAlbumBinding) : RecyclerView.ViewHolder(binding.root)
        /**
         * Relies on onCreateViewHolder passing a TextView for footer rows.
         */
        class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvFooter: TextView = itemView as TextView
        }
        class CommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        /**
         * 通知 Footer item 刷新（用于加载状态切换）
         */
        fun notifyFooterChanged() {
            /**
             * Used when paging stops or fails without adding rows, so the footer is still at album
             * count plus 3.
             */
            val footerPosition = footerPos(albums.size)
            if (footerPosition < itemCount) notifyItemChanged(footerPosition)
        }
    }

    companion object {
        private const val EXTRA_MODEL_ID = "model_id"
        /**
         * A page shorter than this ends paging.
         */
        private const val PAGE_SIZE = 10
        /**
         * Most albums shown on this screen; more than this switches the footer to a see-all link.
         */
        private const val MAX_DISPLAY_ALBUMS = 4

        /**
         * 从其他地方跳转
         */
        fun start(context: android.content.Context, modelId: String) {
            // The id travels as a string extra under EXTRA_MODEL_ID, which onCreate reads back.
            val intent = Intent(context, ModelDetailActivity::class.java).apply {
                putExtra(EXTRA_MODEL_ID, modelId)
            }
            context.startActivity(intent)
        }
    }

    // ===================== 热门评论 =====================

    private var commentPage = 1
    /**
     * Set by each comment response; it controls the load-more link in the comment row.
     */
    private var hasMoreComments = false
    /**
     * Shared by reference with the adapter. bindCommentSection rebuilds its views from this list.
     */
    private val commentList = mutableListOf<CommentItem>()

    private fun loadComments(page: Int) {
        // Page 1 replaces the list and later pages append to it. The comment row sits at album
        // count plus 4, for example position 8 with 4 albums, and is redrawn so bindCommentSection
        // runs again with the new list.
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.getComments(modelId, commentType = "1", page = page),
            context = this,
            onSuccess = { response ->
                val data = response.data
                hasMoreComments = data.hasMore
                if (page == 1) commentList.clear()
                commentList.addAll(data.list)
                // 通知评论区域刷新
                val commentPos = albumList.size + 4
                adapter?.notifyItemChanged(commentPos)
            },
            // A failed later page is silent but gives its number back, so the next tap asks for it again.
            onError = { if (page > 1) commentPage = page - 1 }
        )
    }

    /**
     * Runs on every bind of the comment row, so click listeners are reassigned each time and the
     * comment views are torn down and rebuilt.
     */
    private fun bindCommentSection(itemView: View) {
        val container = itemView.findViewById<LinearLayout>(R.id.commentListContainer)
        val etComment = itemView.findViewById<EditText>(R.id.etComment)
        val tvCharCount = itemView.findViewById<TextView>(R.id.tvCharCount)
        val tvLoginTip = itemView.findViewById<TextView>(R.id.tvLoginTip)
        val btnSubmit = itemView.findViewById<MaterialCardView>(R.id.btnSubmit)
        val tvLoadMore = itemView.findViewById<TextView>(R.id.tvLoadMore)
        val tvEmptyComment = itemView.findViewById<TextView>(R.id.tvEmptyComment)

        // 登录状态
        val token = getToken()
        // Logged in means any non-empty stored token. Otherwise the input is disabled and submit
        // opens LoginActivity instead.
        if (token.isNotEmpty()) {
            etComment.isEnabled = true
            tvLoginTip.visibility = View.GONE
            // 字数统计: added once per input view, since rebinding the row reuses the same views
            if (etComment.tag == null) etComment.tag = object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Counts down from the 200-character limit that submitComment enforces; typing
                    // 5 characters shows 195.
                    val remaining = 200 - (s?.length ?: 0)
                    tvCharCount.text = "剩余可输入${remaining}字"
                }
            }.also { etComment.addTextChangedListener(it) }
            // 发布按钮
            btnSubmit.setOnClickListener { submitComment(etComment, btnSubmit) }
        } else {
            etComment.isEnabled = false
            etComment.hint = ""
            tvLoginTip.visibility = View.VISIBLE
            btnSubmit.setOnClickListener {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }

        // 加载更多
        tvLoadMore.setOnClickListener {
            // The page number is bumped before the request; loadComments steps it back if that
            // page fails.
            commentPage++
            loadComments(commentPage)
        }

        // 清空并重建评论列表
        container.removeAllViews()
        // The empty-state text shows only when the list is empty. Otherwise each comment is
        // inflated in list order.
        if (commentList.isEmpty()) {
            tvEmptyComment.visibility = View.VISIBLE
        } else {
            tvEmptyComment.visibility = View.GONE
            val density = resources.displayMetrics.density
            for (comment in commentList) {
                addCommentView(container, comment, density)
            }
        }

        // 加载更多可见性
        tvLoadMore.visibility = if (hasMoreComments) View.VISIBLE else View.GONE
    }

    /**
     * Each row is freshly inflated, so the VIP and points tags only need to be made visible when
     * their values are above 0.
     */
    private fun addCommentView(container: LinearLayout, comment: CommentItem, density: Float) {
        val commentView = LayoutInflater.from(this).inflate(R.layout.item_comment, container, false)

        // 头像
        val ivAvatar = commentView.findViewById<com.google.android.material.imageview.ShapeableImageView>(R.id.ivAvatar)
        // A null or empty avatar uses the launcher icon without a network load.
        if (comment.avatar.isNullOrEmpty()) {
            ivAvatar.setImageResource(R.mipmap.ic_launcher)
        } else {
            ivAvatar.load(comment.avatar) {
                placeholder(R.drawable.ic_avatar)
                error(R.mipmap.ic_launcher)
                transformations(CircleCropTransformation())
                crossfade(true)
            }
        }

        // 名字
        commentView.findViewById<TextView>(R.id.tvName).text = comment.name.ifEmpty { "匿名用户" }

        // VIP标签
        val tvVipTag = commentView.findViewById<TextView>(R.id.tvVipTag)
        if (comment.level > 0) {
            tvVipTag.visibility = View.VISIBLE
            VipLevelUtil.applyLevelStyle(comment.level, tvVipTag, density)
            // A padding of 6dp by 1dp is applied after the shared level style, so it replaces any
            // padding that style sets.
            tvVipTag.setPadding((6 * density).toInt(), (1 * density).toInt(), (6 * density).toInt(), (1 * density).toInt())
        }

        // 时间
        commentView.findViewById<TextView>(R.id.tvTime).text = comment.createTime

        // 积分标签
        val tvKela = commentView.findViewById<TextView>(R.id.tvKela)
        if (comment.kela > 0) {
            tvKela.visibility = View.VISIBLE
            tvKela.text = "积分 +${comment.kela}"
        }

        // 内容
        commentView.findViewById<TextView>(R.id.tvContent).text = comment.content

        container.addView(commentView)
    }

    /**
     * Trims before checking, so whitespace-only text counts as empty and the 200-character limit
     * applies to the trimmed length.
     */
    private fun submitComment(etComment: EditText, btnSubmit: MaterialCardView) {
        val content = etComment.text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "请输入告白内容", Toast.LENGTH_SHORT).show()
            return
        }
        if (content.length > 200) {
            Toast.makeText(this, "告白不能超过200字", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled while the request runs and re-enabled on both outcomes, so one tap sends one
        // comment.
        btnSubmit.isEnabled = false
        // On success the field is cleared, and the comment list is reset and reloaded from page 1
        // so the new comment can appear.
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.submitComment(
                CommentSubmitRequest(productId = modelId, commentType = "1", content = content)
            ),
            context = this,
            onSuccess = { _ ->
                Toast.makeText(this, "告白成功", Toast.LENGTH_SHORT).show()
                etComment.text.clear()
                btnSubmit.isEnabled = true
                // 刷新评论列表
                commentPage = 1
                commentList.clear()
                loadComments(1)
            },
            onError = { msg ->
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                btnSubmit.isEnabled = true
            }
        )
    }

    /**
     * Reads the stored token, returning an empty string when none is stored. The login checks in
     * this class only test it for being non-empty.
     */
    private fun getToken(): String {
        return getSharedPreferences("user_prefs", MODE_PRIVATE).getString("token", "") ?: ""
    }
}
