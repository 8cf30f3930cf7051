/*
 * Provides a search screen that keeps a short keyword history in shared preferences, fetches hot
 * keywords from the server and shows both as four-column grids. A keyword can come from the search
 * button, the keyboard's search action, a history chip or a hot chip. Each is recorded at the
 * front of the history and sent to the search API, whose albums, videos and models fill three
 * result sections. The screen switches between history, results and empty views by toggling
 * visibility. showRecent resets to the history view, doSearch hides it, and the search response
 * shows either results or the empty text.
 */
package com.galralia.meituhai

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.galralia.meituhai.databinding.ActivitySearchBinding
import com.galralia.meituhai.fragment.AlbumAdapter
import com.galralia.meituhai.fragment.ModelListAdapter
import com.galralia.meituhai.fragment.VideoAdapter
import com.galralia.meituhai.network.HttpUtil
import com.galralia.meituhai.network.RetrofitClient
import com.galralia.meituhai.network.SearchData

class SearchActivity : BaseActivity() {

    private lateinit var binding: ActivitySearchBinding

    /**
     * Passed by value into each new RecentAdapter, so a mode change only reaches the grid once
     * showRecent rebuilds the adapter; the onClick closure, however, reads this field at tap time.
     */
    private var isDeleteMode = false

    /**
     * Most recent first; saveRecentKeyword keeps it at ten entries or fewer.
     */
    private val recentKeywords = mutableListOf<String>()
    /**
     * Filled only by loadHotSearch; showRecent uses its emptiness to decide whether the hot panel
     * is shown.
     */
    private val hotKeywords = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgePadding()

        binding.btnBack.setOnClickListener { finish() }
        binding.btnSearch.setOnClickListener {
            // Input is trimmed, so "  cat " searches "cat" and whitespace-only input does nothing.
            val keyword = binding.etSearch.text?.toString()?.trim().orEmpty()
            if (keyword.isNotEmpty()) {
                saveRecentKeyword(keyword)
                doSearch(keyword)
            }
        }
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val keyword = binding.etSearch.text?.toString()?.trim().orEmpty()
                if (keyword.isNotEmpty()) {
                    saveRecentKeyword(keyword)
                    doSearch(keyword)
                }
                // The search action is consumed even when the input is empty; any other action
                // returns false and is left to default handling.
                true
            } else false
        }

        binding.btnDeleteRecent.setOnClickListener { enterDeleteMode() }
        // Persists the empty list, then exitDeleteMode restores the buttons and redraws a second
        // time.
        binding.btnClearAll.setOnClickListener {
            recentKeywords.clear()
            saveToPrefs()
            showRecent()
            exitDeleteMode()
        }
        binding.btnDone.setOnClickListener { exitDeleteMode() }

        // History must be loaded before showRecent draws it; hot keywords arrive asynchronously,
        // so the hot panel stays hidden until that response.
        loadRecentKeywords()
        showRecent()
        loadHotSearch()

        // 自动弹出键盘
        binding.etSearch.requestFocus()
        // Postponed by 100 ms so the keyboard request runs after onCreate, once the field has
        // taken focus.
        binding.etSearch.postDelayed({
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(binding.etSearch, InputMethodManager.SHOW_IMPLICIT)
        }, 100)
    }

    // ====== 删除模式 ======

    private fun enterDeleteMode() {
        // Swaps the delete button for clear-all and done, then rebuilds the grid so chips pick up
        // the new flag.
        isDeleteMode = true
        binding.btnDeleteRecent.visibility = View.GONE
        binding.btnClearAll.visibility = View.VISIBLE
        binding.btnDone.visibility = View.VISIBLE
        showRecent()
    }

    private fun exitDeleteMode() {
        isDeleteMode = false
        binding.btnDeleteRecent.visibility = View.VISIBLE
        binding.btnClearAll.visibility = View.GONE
        binding.btnDone.visibility = View.GONE
        showRecent()
    }

    // ====== 搜索历史 ======

    private fun loadRecentKeywords() {
        val prefs = getSharedPreferences("search_prefs", MODE_PRIVATE)
        // The history is one comma-joined string; splitting and dropping blanks turns "a,,b" into
        // [a, b] and an empty value into an empty list.
        val raw = prefs.getString("recent", "") ?: ""
        recentKeywords.clear()
        if (raw.isNotEmpty()) {
            raw.split(",").filter { it.isNotBlank() }.forEach { recentKeywords.add(it) }
        }
    }

    private fun saveToPrefs() {
        val prefs = getSharedPreferences("search_prefs", MODE_PRIVATE)
        prefs.edit().putString("recent", recentKeywords.joinToString(",")).apply()
    }

    private fun saveRecentKeyword(keyword: String) {
        // Removing before inserting keeps each keyword once, e.g. [b, a, c] plus "a" gives [a, b,
        // c]; an eleventh entry drops the oldest, last one.
        recentKeywords.remove(keyword)
        recentKeywords.add(0, keyword)
        if (recentKeywords.size > 10) recentKeywords.removeAt(recentKeywords.size - 1)
        saveToPrefs()
    }

    // ====== 热门搜索 ======

    private fun loadHotSearch() {
        HttpUtil.enqueue(
            call = RetrofitClient.apiService.getHotSearchKeywords(),
            context = this,
            onSuccess = { resp ->
                val list = resp.data?.list ?: emptyList()
                hotKeywords.clear()
                hotKeywords.addAll(list)
                if (hotKeywords.isNotEmpty()) {
                    // Shown only beside the history; a search started meanwhile keeps it hidden.
                    binding.layoutHot.visibility = binding.layoutRecent.visibility
                    // The adapter gets a copy from toList, so later changes to hotKeywords do not
                    // alter the chips already shown.
                    binding.rvHot.layoutManager = GridLayoutManager(this, 4)
                    binding.rvHot.adapter = HotSearchAdapter(hotKeywords.toList()) { keyword ->
                        if (keyword.isNotBlank()) {
                            binding.etSearch.setText(keyword)
                            binding.etSearch.setSelection(keyword.length)
                            saveRecentKeyword(keyword)
                            doSearch(keyword)
                        }
                    }
                } else {
                    // An empty response hides the panel; on error nothing changes.
                    binding.layoutHot.visibility = View.GONE
                }
            },
            onError = { }
        )
    }

    // ====== 搜索历史展示 ======

    private fun showRecent() {
        // Returns to the history state, hiding results and the empty message left by an earlier
        // search.
        binding.layoutRecent.visibility = View.VISIBLE
        binding.layoutHot.visibility = if (hotKeywords.isEmpty()) View.GONE else View.VISIBLE
        binding.scrollResults.visibility = View.GONE
        binding.tvEmpty.visibility = View.GONE

        // With no history only the grid is hidden; the history section itself stays visible.
        if (recentKeywords.isEmpty()) {
            binding.rvRecent.visibility = View.GONE
            return
        }

        binding.rvRecent.visibility = View.VISIBLE
        binding.rvRecent.layoutManager = GridLayoutManager(this, 4)
        // The adapter gets the live list, and each delete persists the change and rebuilds it;
        // removing the last keyword also leaves delete mode.
        binding.rvRecent.adapter = RecentAdapter(
            keywords = recentKeywords,
            isDeleteMode = isDeleteMode,
            onClick = { keyword ->
                if (!isDeleteMode) {
                    // In delete mode, chip taps are ignored here so only onDelete acts.
                    binding.etSearch.setText(keyword)
                    binding.etSearch.setSelection(keyword.length)
                    saveRecentKeyword(keyword)
                    doSearch(keyword)
                }
            },
            onDelete = { keyword ->
                recentKeywords.remove(keyword)
                saveToPrefs()
                showRecent()
                if (recentKeywords.isEmpty()) exitDeleteMode()
            }
        )
    }

    private fun showEmpty() {
        binding.layoutRecent.visibility = View.GONE
        binding.layoutHot.visibility = View.GONE
        binding.scrollResults.visibility = View.GONE
        binding.tvEmpty.visibility = View.VISIBLE
    }

    private fun doSearch(keyword: String) {
        // The history and hot panels are hidden at once, but results or the empty text change only
        // when the response arrives; on error only a toast appears and the result area keeps its
        // previous state.
        binding.layoutRecent.visibility = View.GONE
        binding.layoutHot.visibility = View.GONE

        HttpUtil.enqueue(
            call = RetrofitClient.apiService.search(keyword),
            context = this,
            onSuccess = { resp ->
                val data = resp.data
                if (data != null && (data.albums.isNotEmpty() || data.videos.isNotEmpty() || data.models.isNotEmpty())) {
                    // Results count only if at least one of the three lists is non-empty; null
                    // data or all-empty lists show the not-found message.
                    binding.tvEmpty.visibility = View.GONE
                    binding.scrollResults.visibility = View.VISIBLE
                    bindResults(data)
                } else {
                    binding.tvEmpty.text = "未找到相关结果"
                    binding.tvEmpty.visibility = View.VISIBLE
                    binding.scrollResults.visibility = View.GONE
                }
            },
            onError = { msg -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
        )
    }

    /**
     * Each section is shown only if its list has items and hidden otherwise, so sections from a
     * previous search disappear; taps open the matching detail screen by id.
     */
    private fun bindResults(data: SearchData) {
        if (data.albums.isNotEmpty()) {
            binding.sectionAlbums.visibility = View.VISIBLE
            binding.rvAlbums.layoutManager = LinearLayoutManager(this)
            binding.rvAlbums.adapter = AlbumAdapter(
                data.albums.toMutableList(),
                onItemClick = { album -> AlbumDetailActivity.start(this, album.albumId) }
            )
        } else {
            binding.sectionAlbums.visibility = View.GONE
        }

        if (data.videos.isNotEmpty()) {
            binding.sectionVideos.visibility = View.VISIBLE
            binding.rvVideos.layoutManager = LinearLayoutManager(this)
            binding.rvVideos.adapter = VideoAdapter(
                data.videos.toMutableList(),
                onItemClick = { video -> VideoDetailActivity.start(this, video.videoId) }
            )
        } else {
            binding.sectionVideos.visibility = View.GONE
        }

        if (data.models.isNotEmpty()) {
            binding.sectionModels.visibility = View.VISIBLE
            binding.rvModels.layoutManager = LinearLayoutManager(this)
            binding.rvModels.adapter = ModelListAdapter(
                data.models.toMutableList(),
                onItemClick = { model -> ModelDetailActivity.start(this, model.modelId) }
            )
        } else {
            binding.sectionModels.visibility = View.GONE
        }
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so the closing slide animation replaces the default transition
        // for every call to finish, including the back button's.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
    }
}
