/*
 * Robolectric tests for the address book: listing addresses, adding and editing them through
 * AddressEditActivity and its region picker, setting a default or deleting by long press, and a
 * failed save of an address the backend no longer has. Most tests sign in through TestSupport and
 * seed addresses on the backend user inside synchronized(backend), then compare RecyclerView rows
 * as lists of their texts. Replies arrive after clicks return, so checks wait with
 * TestSupport.waitUntil. The tall screen qualifier makes the rows and region entries the tests
 * look up exist as laid-out RecyclerView children.
 */
package com.galralia.meituhai

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.galralia.meituhai.model.RegionData
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Address
import stubs.backend.User

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class AddressJobsTest {
    private val backend = TestSupport.backend
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun toast(text: String) = TestSupport.waitUntil(text) { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Reads only laid-out children, turning each into the texts TestSupport.texts collects from
     * it, e.g. rowA below.
     */
    private fun rows(list: AddressListActivity): List<List<String>> =
        list.findViewById<RecyclerView>(R.id.rv_address).let { rv -> (0 until rv.childCount).map { TestSupport.texts(rv.getChildAt(it)) } }

    private fun showsRows(list: AddressListActivity, vararg expected: List<String>) = TestSupport.waitUntil("rows ${expected.toList()}") { rows(list) == expected.toList() }

    /**
     * Address 1 is the default (last argument 1) and address 2 is not; the ids 1 and 2 are the
     * ones the edit intent and the removal below refer to.
     */
    private fun withTwo(user: User) = synchronized(backend) {
        user.addresses += Address(1, "李四", "13900000001", "浙江省", "杭州市", "西湖区", "文三路2号", 1)
        user.addresses += Address(2, "赵六", "13900000002", "四川省", "成都市", "武侯区", "人民南路3号", 0)
    }

    /**
     * A default row shows a 默认 label between the phone and the joined region-and-detail text,
     * while a non-default row has only three texts.
     */
    private val rowA = listOf("李四", "13900000001", "默认", "浙江省杭州市西湖区文三路2号")
    private val rowB = listOf("赵六", "13900000002", "四川省成都市武侯区人民南路3号")

    private fun openList(): ActivityController<AddressListActivity> = Robolectric.buildActivity(AddressListActivity::class.java).setup()

    private fun regionRow(picker: Fragment, name: String): View {
        val rv = picker.requireView().findViewById<RecyclerView>(R.id.rv_region)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tv_name).text == name }
    }

    private fun tapRegion(picker: Fragment, name: String) {
        regionRow(picker, name).performClick()
        // Idling for 500 ms lets the picker move on to the next level after the tap.
        looper.idleFor(Duration.ofMillis(500))
    }

    private fun openPicker(edit: AddressEditActivity): Fragment {
        edit.findViewById<View>(R.id.et_region).performClick()
        looper.idle()
        // The picker is a fragment added under the tag region_picker.
        return edit.supportFragmentManager.findFragmentByTag("region_picker")!!
    }

    private fun type(edit: AddressEditActivity, id: Int, text: String) = edit.findViewById<EditText>(id).setText(text)

    /**
     * Each save is judged by its toast, which carries validation messages and the server's result
     * alike.
     */
    private fun save(edit: AddressEditActivity, expected: String) {
        edit.findViewById<View>(R.id.btn_save).performClick()
        toast(expected)
    }

    private fun longPress(list: AddressListActivity, row: Int): AlertDialog {
        list.findViewById<RecyclerView>(R.id.rv_address).getChildAt(row).performLongClick()
        looper.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun confirmDelete(dialog: AlertDialog) {
        assertEquals("确认删除该地址？", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test fun addAddressFromProfileWithRegionPicker() {
        val user = TestSupport.signIn()
        val profileController = Robolectric.buildActivity(ProfileEditActivity::class.java, TestSupport.openFromProfile(R.id.user_info_container)).setup()
        val editProfile = profileController.get()
        editProfile.findViewById<View>(R.id.layout_address).performClick()
        val listController = Robolectric.buildActivity(AddressListActivity::class.java, shadowOf(editProfile).nextStartedActivity).setup()
        val list = listController.get()
        TestSupport.waitUntil("empty list") { list.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }

        list.findViewById<View>(R.id.btn_add).performClick()
        val add = shadowOf(list).nextStartedActivity
        // An add carries no address_id extra; editing a row passes its id as a Long extra.
        assertFalse(add.hasExtra("address_id"))
        val edit = Robolectric.buildActivity(AddressEditActivity::class.java, add).setup().get()
        // Each empty save names the first missing field, in the order consignee, phone, region,
        // detail.
        save(edit, "请输入收货人")
        // The consignee is typed with spaces, and the row below shows it trimmed.
        type(edit, R.id.et_consignee, " 张三 ")
        save(edit, "请输入手机号")
        type(edit, R.id.et_phone, "13800000000")
        save(edit, "请选择地区")
        val picker = openPicker(edit)
        listOf("江苏省", "南京市", "玄武区").forEach { tapRegion(picker, it) }
        // The region field joins province, city and district with spaces, whereas list rows join
        // them with no separator.
        assertEquals("江苏省 南京市 玄武区", edit.findViewById<EditText>(R.id.et_region).text.toString())
        save(edit, "请输入详细地址")
        type(edit, R.id.et_detail, "中山路1号")
        edit.findViewById<android.widget.CompoundButton>(R.id.switch_default).isChecked = true
        save(edit, "保存成功")
        assertTrue(edit.isFinishing)

        // Pausing and resuming the list makes it fetch the addresses again, which is how the saved
        // one appears.
        listController.pause().resume()
        showsRows(list, listOf("张三", "13800000000", "默认", "江苏省南京市玄武区中山路1号"))
        assertEquals(View.GONE, list.findViewById<View>(R.id.tv_empty).visibility)
        assertEquals(1, synchronized(backend) { user.addresses.single().isDefault })
        // back on the profile editor, its address row shows the new default
        profileController.pause().resume()
        // The profile's address label is the default's consignee and phone, separated by a space.
        TestSupport.waitUntil("profile address") { editProfile.findViewById<TextView>(R.id.tv_address_label).text.toString() == "张三 13800000000" }
    }

    @Test fun editAddressFromList() {
        val user = TestSupport.signIn()
        withTwo(user)
        val listController = openList()
        val list = listController.get()
        showsRows(list, rowA, rowB)
        list.findViewById<RecyclerView>(R.id.rv_address).getChildAt(0).performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(1L, intent.getLongExtra("address_id", 0))
        val edit = Robolectric.buildActivity(AddressEditActivity::class.java, intent).setup().get()
        TestSupport.waitUntil("prefill") { edit.findViewById<EditText>(R.id.et_consignee).text.toString() == "李四" }
        assertEquals("浙江省 杭州市 西湖区", edit.findViewById<EditText>(R.id.et_region).text.toString())
        assertTrue(edit.findViewById<android.widget.CompoundButton>(R.id.switch_default).isChecked)

        type(edit, R.id.et_consignee, "王五")
        val picker = openPicker(edit)
        listOf("广东省", "深圳市", "南山区").forEach { tapRegion(picker, it) }
        save(edit, "保存成功")
        assertTrue(edit.isFinishing)
        listController.pause().resume()
        // Only the consignee and region changed; the phone, default flag and detail carry over
        // from the prefill.
        showsRows(list, listOf("王五", "13900000001", "默认", "广东省深圳市南山区文三路2号"), rowB)
    }

    @Test fun setDefaultByLongPress() {
        withTwo(TestSupport.signIn())
        val list = openList().get()
        showsRows(list, rowA, rowB)
        // Item 0 of the non-default row's menu sets it as the default.
        longPress(list, 1).listView.performItemClick(null, 0, 0)
        toast("已设为默认地址")
        // The label moves: rowA loses 默认 and rowB gains it after the phone.
        showsRows(list, rowA - "默认", rowB.take(2) + "默认" + rowB[2])
    }

    @Test fun deleteAddressByLongPress() {
        val user = TestSupport.signIn()
        withTwo(user)
        val list = openList().get()
        showsRows(list, rowA, rowB)
        // a non-default row offers setting it as default or deleting it; the default row goes straight to the delete
        longPress(list, 1).listView.performItemClick(null, 1, 1)
        looper.idle()
        confirmDelete(ShadowDialog.getLatestDialog() as AlertDialog)
        showsRows(list, rowA)
        // Row 0, now the only one and the default, opens the confirmation directly.
        confirmDelete(longPress(list, 0))
        TestSupport.waitUntil("empty list") { list.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        assertTrue(synchronized(backend) { user.addresses.isEmpty() })
    }

    @Test fun regionPickerGoesBackThroughBreadcrumbsAndCloses() {
        val edit = Robolectric.buildActivity(AddressEditActivity::class.java).setup().get()
        val picker = openPicker(edit)
        val crumbs = picker.requireView().findViewById<LinearLayout>(R.id.breadcrumb_container)
        // Clicks the breadcrumb with that text, then idles like tapRegion.
        fun crumb(text: String) { (0 until crumbs.childCount).map { crumbs.getChildAt(it) as TextView }.first { it.text == text }.performClick(); looper.idleFor(Duration.ofMillis(500)) }

        tapRegion(picker, "江苏省")
        // Breadcrumbs are names separated by " > " and headed by 请选择; clicking one returns to the
        // list that level was picked from and drops the crumbs after it.
        assertEquals(listOf("请选择", " > ", "江苏省"), TestSupport.texts(crumbs))
        crumb("请选择")
        assertEquals(listOf("请选择"), TestSupport.texts(crumbs))
        tapRegion(picker, "浙江省")
        tapRegion(picker, "杭州市")
        assertEquals(listOf("请选择", " > ", "浙江省", " > ", "杭州市"), TestSupport.texts(crumbs))
        crumb("杭州市")
        tapRegion(picker, "宁波市")
        tapRegion(picker, "海曙区")
        val region = edit.findViewById<EditText>(R.id.et_region)
        // Picking a district closes the picker and writes the three names.
        assertEquals("浙江省 宁波市 海曙区", region.text.toString())

        // Closing a reopened picker with btn_close removes the fragment and leaves the region text
        // as it was.
        openPicker(edit).requireView().findViewById<View>(R.id.btn_close).performClick()
        looper.idle()
        assertEquals(null, edit.supportFragmentManager.findFragmentByTag("region_picker"))
        assertEquals("浙江省 宁波市 海曙区", region.text.toString())
    }

    @Test fun regionPickerIgnoresRowsSlidingOutTakesLeafProvincesAndClosesOnRecreate() {
        val screen = Robolectric.buildActivity(AddressEditActivity::class.java).setup()
        val picker = openPicker(screen.get())
        val zhejiang = regionRow(picker, "浙江省")
        // Both rows are clicked before the 500 ms pass; the second click, on a row from the list
        // being replaced, is ignored, so the picker shows the cities of 江苏省.
        regionRow(picker, "江苏省").performClick()
        zhejiang.performClick()
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(listOf("请选择", " > ", "江苏省"), TestSupport.texts(picker.requireView().findViewById(R.id.breadcrumb_container)))
        // Entries equal to ">" are filtered out, leaving only the names.
        assertEquals(listOf("南京市", "苏州市"), TestSupport.texts(picker.requireView().findViewById(R.id.rv_region)).filter { it != ">" })

        // After recreate the picker fragment is gone, not restored.
        screen.recreate()
        looper.idle()
        assertEquals(null, screen.get().supportFragmentManager.findFragmentByTag("region_picker"))

        var picked: List<String>? = null
        // 台湾省 is given with null as its third argument, and tapping it ends the pick at once with
        // empty city and district and closes the picker.
        RegionPickerDialog.show(screen.get().supportFragmentManager, listOf(RegionData("710000", "台湾省", null)),
            onSelected = { p, c, d -> picked = listOf(p, c, d) })
        looper.idle()
        tapRegion(screen.get().supportFragmentManager.findFragmentByTag("region_picker")!!, "台湾省")
        assertEquals(listOf("台湾省", "", ""), picked)
        assertEquals(null, screen.get().supportFragmentManager.findFragmentByTag("region_picker"))
    }

    @Test fun savingAnAddressGoneFromTheServerFailsAndStays() {
        val user = TestSupport.signIn()
        withTwo(user)
        val intent = Intent(RuntimeEnvironment.getApplication(), AddressEditActivity::class.java).putExtra("address_id", 2L)
        val edit = Robolectric.buildActivity(AddressEditActivity::class.java, intent).setup().get()
        TestSupport.waitUntil("prefill") { edit.findViewById<EditText>(R.id.et_consignee).text.toString() == "赵六" }
        // The address is removed after the prefill, so the save asks for an id the backend lacks;
        // the error toast appears, the button is enabled again and the screen stays open.
        synchronized(backend) { user.addresses.removeIf { it.id == 2L } }
        save(edit, "地址不存在")
        assertTrue(edit.findViewById<View>(R.id.btn_save).isEnabled)
        assertFalse(edit.isFinishing)
    }
}
