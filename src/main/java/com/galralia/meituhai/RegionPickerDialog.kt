/*
 * Shows a bottom sheet where the user walks down a province, city and district tree of RegionData,
 * and reports the names picked. The companion's show sets the region list and both callbacks
 * before the fragment appears. onCreateView then builds the list and opens it at the province
 * level. A row tap goes to the select handler for currentLevelIndex, which records the name,
 * pushes a breadcrumb and slides in the item's children; when there are none, it calls onSelected
 * and dismisses. Breadcrumb taps trim that path and slide back up, all steps sharing the level,
 * items, breadcrumbs and name fields.
 */
package com.galralia.meituhai

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galralia.meituhai.model.RegionData
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class RegionPickerDialog : BottomSheetDialogFragment() {

    private var _root: View? = null
    /**
     * Valid only between onCreateView and onDestroyView; the !! throws if it is read outside that
     * span.
     */
    private val root get() = _root!!

    private lateinit var rvRegion: RecyclerView
    private lateinit var breadcrumbContainer: LinearLayout
    private lateinit var btnClose: View

    /**
     * The full province list, assigned only by show before the dialog appears and then read as
     * level 0 and when rebuilding level 1.
     */
    private var regions: List<RegionData> = emptyList()
    /**
     * The names picked so far. A choice at one level clears those below it, so onSelected gets
     * empty strings for levels the user never reached.
     */
    private var provinceName: String = ""
    private var cityName: String = ""
    private var districtName: String = ""

    // 0=省, 1=市, 2=区县
    private var currentLevelIndex = 0
    /**
     * The list the current level offers. The select handlers set it before the slide starts, while
     * navigateBackTo sets it only when its slide ends.
     */
    private var currentItems: List<RegionData> = emptyList()

    // 面包屑路径
    data class BreadcrumbItem(val name: String, val children: List<RegionData>)
    /**
     * One entry per level chosen: after a province it holds one, after a city two. navigateBackTo
     * trims it to the target level's size.
     */
    private val breadcrumbs = mutableListOf<BreadcrumbItem>()

    private lateinit var adapter: RegionAdapter

    /**
     * Called with province, city and district. Every selection path invokes it and then dismisses,
     * so it runs before onDismissListener.
     */
    private var onSelected: ((String, String, String) -> Unit)? = null
    // 在 dialog 关闭时回调
    private var onDismissListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Regions and callbacks are plain fields that a recreated dialog does not get back, so it
        // closes rather than show an empty list whose choice would reach no one.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _root = inflater.inflate(R.layout.dialog_region_picker, container, false)

        rvRegion = root.findViewById(R.id.rv_region)
        breadcrumbContainer = root.findViewById(R.id.breadcrumb_container)
        btnClose = root.findViewById(R.id.btn_close)

        // 设置高度为屏幕高度的 2/3
        val screenHeight = getScreenHeight()
        // A fixed height of two thirds of the screen in whole pixels: 2400 gives 2400 * 2 / 3 =
        // 1600, while 2000 gives 4000 / 3 = 1333 with the remainder dropped.
        root.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (screenHeight * 2 / 3)
        )

        btnClose.setOnClickListener { dismiss() }

        // The level is read when the row is tapped. The select handlers raise it and set
        // currentItems at once, while the shown list is only swapped at the end of the slide-out,
        // so a tap on a row that is sliding out is ignored.
        adapter = RegionAdapter { item ->
            if (item !in currentItems) return@RegionAdapter
            when (currentLevelIndex) {
                0 -> onProvinceSelected(item)
                1 -> onCitySelected(item)
                2 -> onDistrictSelected(item)
            }
        }
        rvRegion.layoutManager = LinearLayoutManager(context)
        rvRegion.adapter = adapter

        // 初始化显示省列表
        showProvinceList()

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view reference so root cannot be read after the view is gone; the lateinit
        // view fields keep their last values.
        _root = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs however the sheet closes: the close button, a finished selection, a swipe down,
        // back or a tap outside.
        onDismissListener?.invoke()
        // The listener runs before the framework's own dismiss handling.
        super.onDismiss(dialog)
    }

    // ==================== 省级选择 ====================

    private fun showProvinceList() {
        // Level 0 shows regions itself. With breadcrumbs still empty, the bar shows a plain label
        // that cannot be tapped.
        currentLevelIndex = 0
        currentItems = regions
        adapter.submitList(currentItems)
        updateBreadcrumb()
    }

    private fun onProvinceSelected(item: RegionData) {
        provinceName = item.name
        cityName = ""
        districtName = ""
        // The crumb is pushed and the level raised even when the province has no children; in that
        // case the dialog closes right after, reporting the province only.
        breadcrumbs.add(BreadcrumbItem(provinceName, item.children ?: emptyList()))
        currentLevelIndex = 1
        val newItems = item.children
        if (!newItems.isNullOrEmpty()) {
            // currentItems changes now, but the visible list changes only after the slide-out,
            // which is what the tap guard in onCreateView relies on.
            currentItems = newItems
            animateForward(newItems) {
                adapter.submitList(currentItems)
            }
            updateBreadcrumb()
            return
        }
        // 无市级层级，直接选择省级
        onSelected?.invoke(provinceName, "", "")
        dismiss()
    }

    // ==================== 市级选择 ====================

    private fun onCitySelected(item: RegionData) {
        // Same steps as the province level, one level down; cityName is set before the crumb so
        // the crumb shows it.
        cityName = item.name
        districtName = ""
        breadcrumbs.add(BreadcrumbItem(cityName, item.children ?: emptyList()))
        currentLevelIndex = 2
        val newItems = item.children
        if (!newItems.isNullOrEmpty()) {
            currentItems = newItems
            animateForward(newItems) {
                adapter.submitList(currentItems)
            }
            updateBreadcrumb()
        } else {
            // 无区县层级，直接选择市级
            onSelected?.invoke(provinceName, cityName, "")
            dismiss()
        }
    }

    // ==================== 区县选择 ====================

    private fun onDistrictSelected(item: RegionData) {
        // Last level: no crumb is pushed and all three names go out at once.
        districtName = item.name
        onSelected?.invoke(provinceName, cityName, districtName)
        dismiss()
    }

    // ==================== 面包屑导航 ====================

    private fun navigateBackTo(levelIndex: Int) {
        // Only moves upward, so a target at or past the current level, such as the district
        // crumb's 2, does nothing. Example: at level 2 with crumbs [province, city], tapping the
        // city crumb (1) trims them to [province], clears city and district and shows that
        // province's children.
        if (levelIndex >= 0 && levelIndex < currentLevelIndex) {
            while (breadcrumbs.size > levelIndex) {
                breadcrumbs.removeAt(breadcrumbs.lastIndex)
            }
            // 确定返回到哪一级的数据
            val newItems = when (levelIndex) {
                0 -> {
                    provinceName = ""
                    cityName = ""
                    districtName = ""
                    regions
                }
                1 -> {
                    cityName = ""
                    districtName = ""
                    // The province is looked up again by name, so the first region with that name
                    // supplies the list, and no match gives an empty list.
                    regions.find { it.name == provinceName }?.children ?: emptyList()
                }
                else -> emptyList()
            }
            // Unlike the forward path, level, items and breadcrumb change only once the old list
            // has slid out.
            animateBackward(newItems) {
                currentItems = newItems
                adapter.submitList(currentItems)
                currentLevelIndex = levelIndex
                updateBreadcrumb()
            }
        }
    }

    private fun updateBreadcrumb() {
        breadcrumbContainer.removeAllViews()
        val inflater = LayoutInflater.from(context)

        // Empty means no choice has been made yet.
        if (breadcrumbs.isEmpty()) {
            // 初始状态：显示"请选择"
            val label = TextView(context).apply {
                text = "请选择"
                textSize = 14f
                setTextColor(resources.getColor(R.color.text_hint, context?.theme))
            }
            breadcrumbContainer.addView(label)
            return
        }

        // 添加"请选择"文本（可点击，返回省级）
        val rootCrumb = createBreadcrumbItem("请选择", 0)
        breadcrumbContainer.addView(rootCrumb)

        // 分隔符
        addSeparator()

        // 添加省份名（可点击，返回省级）
        val provinceTv = createBreadcrumbItem(provinceName, 0)
        breadcrumbContainer.addView(provinceTv)

        // 如果当前层级 >= 1（市级），添加分隔符和市名
        if (currentLevelIndex >= 1 && cityName.isNotEmpty()) {
            addSeparator()
            val cityTv = createBreadcrumbItem(cityName, 1)
            breadcrumbContainer.addView(cityTv)
        }

        // 如果当前层级 >= 2（区县级），添加分隔符和区县名
        if (currentLevelIndex >= 2 && districtName.isNotEmpty()) {
            addSeparator()
            val districtTv = createBreadcrumbItem(districtName, 2)
            // 当前层级文字置灰
            districtTv.alpha = 0.5f
            breadcrumbContainer.addView(districtTv)
        }

        // 滚动到最右侧
        breadcrumbContainer.post {
            val scrollView = root.findViewById<HorizontalScrollView>(R.id.breadcrumb_scroll)
            scrollView?.fullScroll(View.FOCUS_RIGHT)
        }
    }

    private fun createBreadcrumbItem(text: String, level: Int): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = 14f
            setTextColor(resources.getColor(R.color.accent, context?.theme))
            // Padding is in raw pixels, not dp.
            setPadding(4, 0, 4, 0)
            setOnClickListener { navigateBackTo(level) }
        }
    }

    private fun addSeparator() {
        val sep = TextView(context).apply {
            text = " > "
            textSize = 14f
            setTextColor(resources.getColor(R.color.text_hint, context?.theme))
        }
        breadcrumbContainer.addView(sep)
    }

    // ==================== 幻灯片动画 ====================

    private fun animateForward(newItems: List<RegionData>, onEnd: () -> Unit) {
        // Slides the list left by its own width in 200 ms and runs onEnd to swap the content. It
        // then jumps the list to the right edge and slides it back to 0 in another 200 ms.
        val view = rvRegion
        val width = getAnimationWidth()
        // Stops any slide still running so two animations do not both drive translationX.
        view.animate().cancel()
        view.animate()
            .translationX(-width)
            .setDuration(200)
            .withEndAction {
                // 旧数据移出后切换数据
                onEnd()
                // 从右侧滑入
                view.translationX = width
                view.animate()
                    .translationX(0f)
                    .setDuration(200)
                    .start()
            }
            .start()
    }

    /**
     * Mirror of animateForward: the list slides out to the right and comes back in from the left.
     */
    private fun animateBackward(newItems: List<RegionData>, onEnd: () -> Unit) {
        val view = rvRegion
        val width = getAnimationWidth()
        view.animate().cancel()
        view.animate()
            .translationX(width)
            .setDuration(200)
            .withEndAction {
                onEnd()
                // 从左侧滑入
                view.translationX = -width
                view.animate()
                    .translationX(0f)
                    .setDuration(200)
                    .start()
            }
            .start()
    }

    private fun getAnimationWidth(): Float {
        // Uses the list's measured width. Before the first layout that width is 0, so the window
        // width is used instead: the maximum bounds on API 31 and up, default display metrics
        // below.
        val widthPx = if (rvRegion.width > 0) rvRegion.width else {
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val wm = requireActivity().windowManager
                val metrics = wm.getMaximumWindowMetrics()
                metrics.bounds.width()
            } else {
                requireActivity().windowManager.defaultDisplay.let {
                    @Suppress("DEPRECATION")
                    it.getMetrics(dm)
                    dm.widthPixels
                }
            }
        }
        return widthPx.toFloat()
    }

    /**
     * Same API split as getAnimationWidth, but it returns the height used for the sheet.
     */
    private fun getScreenHeight(): Int {
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val wm = requireActivity().windowManager
            val metrics = wm.getMaximumWindowMetrics()
            return metrics.bounds.height()
        }
        @Suppress("DEPRECATION")
        requireActivity().windowManager.defaultDisplay.getMetrics(dm)
        return dm.heightPixels
    }

    // ==================== 静态方法 ====================

    companion object {
        private const val MAX_LEVEL = 2  // 0-based: 0=省, 1=市, 2=区县

        fun show(
            fragmentManager: FragmentManager,
            regions: List<RegionData>,
            province: String = "",
            city: String = "",
            district: String = "",
            onSelected: (province: String, city: String, district: String) -> Unit,
            onDismiss: (() -> Unit)? = null
        ) {
            // Fields are set before show so regions and callbacks are in place when onCreateView
            // runs. The names only seed the fields; the list still opens at the province level.
            val dialog = RegionPickerDialog()
            dialog.regions = regions
            dialog.provinceName = province
            dialog.cityName = city
            dialog.districtName = district
            dialog.onSelected = onSelected
            dialog.onDismissListener = onDismiss
            dialog.show(fragmentManager, "region_picker")
        }
    }

    // ==================== 列表适配器 ====================

    class RegionAdapter(
        private val onClick: (RegionData) -> Unit
    ) : RecyclerView.Adapter<RegionAdapter.ViewHolder>() {

        private var items: List<RegionData> = emptyList()

        fun submitList(newItems: List<RegionData>) {
            // Replaces the reference and redraws every row, with no diffing.
            items = newItems
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_region, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvName.text = item.name
            // 有子级显示 >，无子级不显示
            holder.tvArrow.visibility = if (!item.children.isNullOrEmpty()) View.VISIBLE else View.GONE
            // Set on each bind so a recycled row reports the item it now shows.
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount(): Int = items.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Looked up once per inflated row, not on every bind.
             */
            val tvName: TextView = itemView.findViewById(R.id.tv_name)
            val tvArrow: TextView = itemView.findViewById(R.id.tv_arrow)
        }
    }
}
