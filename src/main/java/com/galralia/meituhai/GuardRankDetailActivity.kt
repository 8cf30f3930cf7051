/*
 * Shows one model's guard ranking as a paged list. The model id and name arrive as intent extras,
 * and the first page loads on creation. Further pages load as the user scrolls near the bottom.
 * The page counter, hasMore and isLoadingMore are shared by the scroll listener, loadMore and the
 * request callbacks, so no second page is requested while one is pending. The adapter holds the
 * same rankList the activity fills, so each change to it is followed by a notify call or a new
 * adapter.
 */
package com.galralia.meituhai

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galralia.meituhai.databinding.ActivityGuardRankDetailBinding
import com.galralia.meituhai.network.GuardRankItem
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient

class GuardRankDetailActivity : BaseActivity() {

    private lateinit var binding: ActivityGuardRankDetailBinding

    private var modelId = ""
    private val rankList = mutableListOf<GuardRankItem>()
    private var currentPage = 1
    private var hasMore = true
    private var isLoadingMore = false
    private var adapter: GuardRankAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGuardRankDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        modelId = intent.getStringExtra("model_id") ?: ""
        val modelName = intent.getStringExtra("model_name") ?: ""
        // An empty id, which is also what a missing extra gives, closes the screen with a toast.
        // The return keeps onCreate from setting up views after finish().
        if (modelId.isEmpty()) {
            Toast.makeText(this, "模特ID无效", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        binding.tvTitle.text = if (modelName.isNotBlank()) "${modelName}的守护榜" else "守护榜"
        binding.btnBack.setOnClickListener { finish() }

        binding.rvList.layoutManager = LinearLayoutManager(this)
        binding.rvList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls count. With 10 items loaded, reaching position 7 (within
                // the last three) asks for the next page, but only if nothing is loading and
                // hasMore is true.
                if (dy <= 0) return
                val lm = rv.layoutManager as LinearLayoutManager
                val total = lm.itemCount
                val lastVis = lm.findLastVisibleItemPosition()
                if (!isLoadingMore && hasMore && total > 0 && lastVis >= total - 3) {
                    loadMore()
                }
            }
        })

        refresh()
    }

    private fun refresh() {
        currentPage = 1
        hasMore = true
        loadData(isRefresh = true)
    }

    private fun loadMore() {
        // Raising the flag here makes further scroll events return early before the page counter
        // moves again.
        if (isLoadingMore || !hasMore) return
        isLoadingMore = true
        currentPage++
        loadData(isRefresh = false)
    }

    private fun loadData(isRefresh: Boolean) {
        // The flag is raised for a refresh too, which keeps the scroll listener from asking for a
        // later page while page 1 reloads.
        isLoadingMore = true
        // If a later page fails, the error callback rolls the page counter back, so the next
        // scroll asks for the same page again.
        HttpUtil.enqueue(
            RetrofitClient.apiService.getGuardRankPage(modelId, currentPage, PAGE_SIZE),
            this,
            onSuccess = { resp ->
                isLoadingMore = false
                val items = resp.data.list
                hasMore = resp.data.hasMore

                if (isRefresh) {
                    // A refresh replaces the whole list, and setupAdapter then chooses between the
                    // list and the empty view.
                    rankList.clear()
                    rankList.addAll(items)
                    setupAdapter()
                } else {
                    // An empty later page ends paging even if the server still reported hasMore.
                    if (items.isEmpty()) {
                        hasMore = false
                    } else {
                        // The size is taken before adding, so it is the index of the first new
                        // row; with 10 rows and 10 more, the insert starts at 10 with a count of
                        // 10.
                        val pos = rankList.size
                        rankList.addAll(items)
                        adapter?.notifyItemRangeInserted(pos, items.size)
                    }
                }
                updateFooter()
            },
            onError = { msg ->
                isLoadingMore = false
                if (!isRefresh) currentPage--
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        )
    }

    private fun setupAdapter() {
        // Visibility is decided only here, which runs only after a refresh, so later pages just
        // add rows to a list already shown.
        if (rankList.isEmpty()) {
            binding.rvList.visibility = View.GONE
            binding.layoutEmpty.visibility = View.VISIBLE
        } else {
            binding.rvList.visibility = View.VISIBLE
            binding.layoutEmpty.visibility = View.GONE
        }
        // The adapter is created once around rankList itself, so later refreshes only need
        // notifyDataSetChanged.
        if (adapter == null) {
            adapter = GuardRankAdapter(rankList)
            binding.rvList.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    private fun updateFooter() {
        // The end-of-list note appears only when paging has stopped and at least one row exists,
        // so an empty ranking shows the empty view alone.
        binding.tvNoMore.visibility =
            if (!hasMore && rankList.isNotEmpty()) View.VISIBLE else View.GONE
    }

    override fun finish() {
        super.finish()
        // This runs after super.finish(), so the slide animation applies to every finish() call
        // here, including the back button and the invalid-id exit.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }

    companion object {
        private const val PAGE_SIZE = 10
        /**
         * The extras use the same keys that onCreate reads. An empty modelName gives the plain
         * title.
         */
        fun start(context: Context, modelId: String, modelName: String = "") {
            context.startActivity(Intent(context, GuardRankDetailActivity::class.java)
                .putExtra("model_id", modelId)
                .putExtra("model_name", modelName))
        }
    }
}
