/*
 * Runs the errand side of the app under Robolectric against a StubServer, logged in as the seed
 * user: hiring a recommended helper, the time picker, helper markers and polling on the map, the
 * four forms of FindConfirmOrderActivity with their quotes and placed orders, and the address
 * screens that feed them. Robolectric records started activities without launching them, so each
 * test builds the recorded intent itself or answers it with receiveResult. The form helpers share
 * the screen field set by form(), so address, goods and placeUnpaid only work after form() in the
 * same test. Quotes are checked as base price plus distance, weight and extras, less a coupon.
 */
package com.torbevo.bl.find

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TabHost
import android.widget.TextView
import com.contrarywind.listener.OnItemSelectedListener
import com.amap.api.maps.MapView
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.contrarywind.view.WheelView
import com.torbevo.bl.R
import com.torbevo.bl.beans.Address
import com.torbevo.bl.beans.Order
import com.torbevo.bl.dialogs.ChooseTimeDialog
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.dialogs.DeliveryGoodsInfoDialog
import com.torbevo.bl.dialogs.PayDialog
import com.torbevo.bl.fragments.HomeFragment
import com.torbevo.bl.net.Api
import com.torbevo.bl.start.Harness
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.ui.ActivityCenterActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.SetAddressActivity
import com.torbevo.bl.ui.find.FindAddressDetailActivity
import com.torbevo.bl.ui.user.AddressManageActivity
import com.torbevo.bl.ui.user.SearchAddressActivity
import com.torbevo.bl.ui.OrderSuccessActivity
import com.torbevo.bl.ui.find.FindConfirmOrderActivity
import com.torbevo.bl.ui.find.FindRecommendActivity
import com.torbevo.bl.ui.user.ChooseAddressActivity
import com.torbevo.bl.ui.user.OrderDetailActivity
import com.torbevo.bl.views.CartNumberView
import com.torbevo.bl.views.RangeSeekBar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** The 找帮手 tab's errand pieces against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FindTest {
    /**
     * A new one for each test; tearDown stops whichever is current, which matters after
     * helperPollOutlivesALostServer restarts it.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // Every test logs in before any screen is built, so all screens run as the seed user.
        server = Harness.startServer()
        Harness.loginSeedUser(server)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun recommendedHelperHiredThenOrderShown() {
        // The same extras the helper form passes on, as
        // helperFormQuotedByHelperTypeThenHandsOverToRecommendedHelpers checks.
        val intent = Intent().setClassName("com.torbevo.bl", FindRecommendActivity::class.java.name)
            .putExtra("BUY_TYPE", "1").putExtra("LAT", "29.57").putExtra("LNG", "106.55")
            .putExtra("REMARK", "帮我排队").putExtra("END_ADDRESS", "解放碑").putExtra("END_ADDRESS_DETAIL", "1号")
            .putExtra("END_CONTACT_PERSON", "张三").putExtra("END_TELEPHONE_NUMBER", "13800000009")
            .putExtra("HELP_TIME", "1").putExtra("ESTIMATED_COST", "20")
        val recommend = Robolectric.buildActivity(FindRecommendActivity::class.java, intent).setup().get()
        val list = recommend.findViewById<RecyclerView>(R.id.rv_recommend)
        Harness.waitUntil(20000) { list.childCount == 2 } // the helpers of type 1
        assertEquals("张帮手", list.getChildAt(0).findViewById<TextView>(R.id.tv_helperName).text.toString())
        list.getChildAt(0).findViewById<View>(R.id.iv_helperCall).performClick()
        // The call dialog, tagged lxbs, has a view only once it is shown.
        Harness.waitUntil { recommend.supportFragmentManager.findFragmentByTag("lxbs")?.view != null }
        val call = recommend.supportFragmentManager.findFragmentByTag("lxbs")!!.view!!
        assertEquals("13900000201", call.findViewById<TextView>(R.id.tv_content).text.toString())
        call.findViewById<View>(R.id.tv_right).performClick()
        // Confirming the call starts a tel: intent with the helper's number.
        assertEquals("tel:13900000201", shadowOf(recommend).nextStartedActivity.data.toString())
        list.getChildAt(0).findViewById<View>(R.id.tv_helperOrder).performClick()
        // Once the dialog tagged gybs exists, its listener is called directly with 1 instead of
        // through a button tap.
        Harness.waitUntil { recommend.supportFragmentManager.findFragmentByTag("gybs") != null }
        (recommend.supportFragmentManager.findFragmentByTag("gybs") as ConfirmDialog).dialogListener!!.onClick(1, null)
        val success = Harness.nextStarted(recommend)
        assertEquals(OrderSuccessActivity::class.java.name, success.component!!.className)
        val order = success.getParcelableExtra<Order>("data")!!
        // A non-empty id shows the server created the order.
        assertNotEquals("", order.id)
        // the success screen reads the same order: after the countdown its button opens the detail
        val done = Robolectric.buildActivity(OrderSuccessActivity::class.java, success).setup().get()
        val button = done.findViewById<TextView>(R.id.tvOrderDetail)
        // The button gets its listener and final text only after the countdown, hence the 8 s
        // wait.
        Harness.waitUntil(8000) { button.hasOnClickListeners() && button.text.toString() == "查看订单详情" }
        button.performClick()
        val detail = Harness.nextStarted(done)
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(order.id, detail.getParcelableExtra<Order>("data")!!.id)
        // it sets out from the hired helper (张帮手 at 29.579, 106.535): the detail's 帮手类型 and 预计上门, a 1.76 km ride on
        assertEquals(listOf(29.579, 106.535), listOf(order.startLatitude, order.startLongitude))
        val shown = Robolectric.buildActivity(OrderDetailActivity::class.java, detail).setup().get()
        // orEmpty keeps the poll safe before the view or its text exists.
        fun door() = shown.findViewById<TextView>(R.id.tvDoorStepTime100)?.text?.toString().orEmpty()
        Harness.waitUntil { door().isNotEmpty() }
        assertEquals("搬运货物", shown.findViewById<TextView>(R.id.tvBuyType1).text.toString())
        // 1.76 km at 15 km/h, the rate the fetch test uses, is about 7.04 minutes, so the door
        // time must be 6 to 8 minutes from now.
        val at = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(door())!!.time - System.currentTimeMillis()
        assertTrue(at.toString(), at in 6 * 60_000L..8 * 60_000L)
    }

    /**
     * Shows ChooseTimeDialog with type 0 in a bare FragmentActivity and records every non-null
     * list its listener gets.
     */
    private fun timeDialog(): Pair<ChooseTimeDialog, MutableList<ArrayList<String>>> {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val picked = mutableListOf<ArrayList<String>>()
        val dialog = ChooseTimeDialog().apply { arguments = android.os.Bundle().apply { putInt("type", 0) } }
        // Null answers are left out, so picked holds only real choices.
        dialog.setDialogListener { _, data -> if (data != null) picked.add(data) }
        dialog.show(host.supportFragmentManager, "time")
        Harness.waitUntil { dialog.view != null }
        return dialog to picked
    }

    @Test
    fun timeNowByDefault() {
        val (dialog, picked) = timeDialog()
        dialog.requireView().findViewById<TextView>(R.id.tvSure).performClick()
        // Each list is the shown text and the value sent; untouched wheels give the now option
        // with value 1.
        assertEquals(listOf("现在", "1"), picked.single())
    }

    @Test
    fun timeSlotChosen() {
        val (dialog, picked) = timeDialog()
        val hour = dialog.requireView().findViewById<WheelView>(R.id.wv_hour)
        // Setting the item alone is followed by a call to the wheel's private listener through
        // reflection, as a finished scroll would make.
        hour.currentItem = 1
        val listener = WheelView::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(hour) as OnItemSelectedListener
        listener.onItemSelected(1)
        dialog.requireView().findViewById<TextView>(R.id.tvSure).performClick()
        val slot = picked.single()
        // shown text and the value sent: a day and a 5-minute time at least 30 minutes ahead
        assertTrue(slot[1], Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}").matches(slot[1]))
        val chosen = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(slot[1])!!.time
        // 29 rather than 30 minutes leaves a minute of slack for time passing between choosing and
        // checking.
        assertTrue(chosen >= System.currentTimeMillis() + 29 * 60_000L)
        // substring(15) is only the last digit of the minutes, e.g. "5" of 14:35; a 0 or 5 there
        // is the same as a minute that is a multiple of 5.
        assertEquals(0, slot[1].substring(15).toInt() % 5)
    }

    @Test
    fun helpersShownNearAPlaceWithHelpersAndNoneElsewhere() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Switches the TabHost directly to tab 1, where HomeFragment sits.
        main.findViewById<TabHost>(android.R.id.tabhost).currentTab = 1
        var found: HomeFragment? = null
        Harness.waitUntil { found = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().firstOrNull(); found?.view != null }
        val home = found!!
        val map = home.view!!.findViewById<MapView>(R.id.mapView).map
        fun choose(place: String, lat: Double, lng: Double) {
            home.view!!.findViewById<View>(R.id.tvAddressView).performClick()
            var picker: Intent? = null
            // Skips other started activities until the ChooseAddressActivity intent appears, then
            // answers it with a PoiItem.
            Harness.waitUntil { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == ChooseAddressActivity::class.java.name }?.also { picker = it } != null }
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("data", PoiItem("p", LatLonPoint(lat, lng), place, "")))
        }
        // pin() reads the text on the last marker's icon view; helpers() takes the markers whose
        // icon has no view.
        fun pin() = map.mapScreenMarkers.lastOrNull()?.icons?.get(0)?.view?.findViewById<TextView>(R.id.tvView)?.text?.toString()
        fun helpers() = map.mapScreenMarkers.filter { it.icons[0].view == null }.map { it.position.latitude to it.position.longitude }
        // the clock runs on, so the 5-second poll redraws the pin if an earlier place's answer came back last
        fun polled(done: () -> Boolean) = Harness.waitUntil(20000) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); done() }
        choose("解放碑", 29.557, 106.577)
        // the three seeded helpers are within 5 km, the nearest 1.2 km away (250 m a minute)
        polled { pin() == "附近有3位帮手\n预计最快4分钟到达" }
        // The pin's 4 minutes come from 1200 m at 250 m a minute = 4.8, cut down to 4, not
        // rounded.
        assertEquals(setOf(29.579 to 106.535, 29.56 to 106.565, 29.528 to 106.558), helpers().toSet())
        server.setHelperPosition("203", 29.55, 106.57) // the tab's 5-second poll shows where he is now
        polled { 29.55 to 106.57 in helpers() }
        choose("武林广场", 30.27405, 120.15498)
        // That place is over a thousand km away, far outside the 5 km range, so no helper markers
        // are left.
        polled { pin() == "附近有0位帮手" }
        assertEquals(emptyList<Any>(), helpers())
    }

    // the 找帮手 tab's 5-second helper poll failing (the server gone) no longer reaches Rx's global handler, which crashes the app on a phone
    @Test
    fun helperPollOutlivesALostServer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabHost>(android.R.id.tabhost).currentTab = 1
        var home: HomeFragment? = null
        Harness.waitUntil { home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().firstOrNull(); home?.view != null }
        val map = home!!.view!!.findViewById<MapView>(R.id.mapView).map
        val looper = shadowOf(android.os.Looper.getMainLooper())
        // A marker on the map shows that at least one poll was answered before the server goes
        // away.
        Harness.waitUntil(20000) { looper.idleFor(java.time.Duration.ofSeconds(1)); map.mapScreenMarkers.isNotEmpty() } // a poll answered
        server.stop()
        // what reaches the global handler on the main thread (on a phone: the crash)
        val crashes = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        // Robolectric runs looper tasks on this thread, so anything that would crash the app ends
        // up here.
        thread.setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            // Each 5 s step is one poll; settle then gives the refused request time to fail and
            // report.
            repeat(2) { looper.idleFor(java.time.Duration.ofSeconds(5)); Harness.settle(1500) } // two polls, refused
        } finally {
            thread.uncaughtExceptionHandler = null
            server = Harness.startServer() // back, for tearDown's stop
        }
        assertEquals(emptyList<Throwable>(), crashes)
        assertFalse(main.isFinishing)
    }

    // ---- the four forms of FindConfirmOrderActivity (opened by the 找帮手 tab's tv_zbsHome)

    private lateinit var screen: FindConfirmOrderActivity
    private val jfb = place("解放碑", 29.557, 106.577)
    private val gyq = place("观音桥", 29.575, 106.545) // 3.69 km from 解放碑

    private fun place(name: String, lat: Double, lng: Double) = Address().apply {
        locationAddress = name; detailedAddress = "1号"; this.name = "张三"; telephoneNumber = "13800000009"; latitude = lat; longitude = lng
    }

    /** Opens the order screen and taps a service type: 0 找帮手, 1 帮我送, 2 帮我买, 3 帮我取. */
    private fun form(type: Int): Fragment {
        // Each call builds a new screen and keeps it in screen for the helpers below.
        screen = Robolectric.buildActivity(FindConfirmOrderActivity::class.java).setup().get()
        val types = screen.findViewById<RecyclerView>(R.id.rv_firstLevel)
        // The four service types come from the server, hence the long wait.
        Harness.waitUntil(20000) { types.childCount == 4 }
        types.getChildAt(type).performClick()
        var shown: Fragment? = null
        // The screen holds all four forms and hides the rest, so the shown one is the first
        // fragment that is not hidden and has a view.
        Harness.waitUntil { screen.supportFragmentManager.fragments.firstOrNull { !it.isHidden && it.view != null }.also { shown = it } != null }
        return shown!!
    }

    private fun Fragment.click(id: Int) = view!!.findViewById<View>(id).performClick()
    private fun Fragment.type(id: Int, text: String) = view!!.findViewById<EditText>(id).setText(text)

    private fun Fragment.shows(id: Int, text: String) {
        val tv = view!!.findViewById<TextView>(id)
        // Polls for the text; on timeout it asserts once more, so a failure shows the expected and
        // actual text instead of a bare timeout.
        try { Harness.waitUntil { tv.text.toString() == text } } catch (e: AssertionError) { assertEquals(text, tv.text.toString()) }
    }

    /** Taps an address row and answers the address screen it opens with [address]. */
    private fun Fragment.address(row: Int, address: Address) {
        click(row)
        // The address screen is never run; its result is faked straight back to the form with the
        // given address.
        shadowOf(screen).receiveResult(Harness.nextStarted(screen), Activity.RESULT_OK, Intent().putExtra("data", address))
    }

    /** In the goods dialog: the first category, a value from 500 yuan up, [kg] kilograms. */
    private fun Fragment.goods(row: Int, kg: Int) {
        click(row)
        // The goods dialog, tagged dgid, is looked up in the form's child fragment manager.
        Harness.waitUntil { childFragmentManager.findFragmentByTag("dgid")?.view != null }
        val view = (childFragmentManager.findFragmentByTag("dgid") as DeliveryGoodsInfoDialog).view!!
        val weight = view.findViewById<CartNumberView>(R.id.cartNumView)
        val categories = view.findViewById<RecyclerView>(R.id.mRecyclerView)
        Harness.waitUntil { weight.number == 5 && categories.childCount > 0 } // 5 kg: the area's weight within the base price
        categories.getChildAt(0).performClick()
        val bar = view.findViewById<RangeSeekBar>(R.id.rsbPrice)
        // A down event at 5% of the track: x = height/2 + (width - height) * 0.05, which
        // onTouchEvent maps back to 5 on 0..100; the left thumb is nearer and moves to 5.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.height / 2f + (bar.width - bar.height) * 0.05f, 1f, 0))
        // Each tap adds a kilogram to the default 5; 8 kg takes 3 taps.
        repeat(kg - 5) { weight.findViewById<View>(R.id.iv_right).performClick() }
        view.findViewById<View>(R.id.tvNext).performClick()
    }

    /** Submits; the pay dialog shows the order placed; closed unpaid, the order's detail opens. The order as the server keeps it. */
    private fun Fragment.placeUnpaid(submit: Int): JSONObject {
        click(submit)
        Harness.waitUntil { (childFragmentManager.findFragmentByTag("pay") as? PayDialog)?.view != null }
        val pay = childFragmentManager.findFragmentByTag("pay") as PayDialog
        // The placed order is read from the pay dialog's arguments before the dialog closes.
        val order = pay.arguments!!.getParcelable<Order>("data")!!
        // Closing without paying leads on to the order detail.
        pay.view!!.findViewById<View>(R.id.tvClose).performClick()
        val detail = Harness.nextStarted(screen)
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(order.id, detail.getParcelableExtra<Order>("data")!!.id)
        // Fetched from the server so the checks see what was stored; orderStatus 0 is an order not
        // yet paid.
        val json = JSONObject(Api.get().post("user/orderRecord/getOrderDetail", mapOf("orderRecordId" to order.id)).blockingFirst().string())
        return json.getJSONObject("data").also { assertEquals(0, it.getInt("orderStatus")) }
    }

    @Test
    fun helperFormQuotedByHelperTypeThenHandsOverToRecommendedHelpers() {
        val form = form(0)
        form.address(R.id.ll_help, jfb)
        // 小时工, shown checked: a 30-yuan deposit, less the user's 3-yuan errand coupon
        form.shows(R.id.tv_helpTotalPrice, "¥27")
        form.shows(R.id.tv_helpFwfy, "下单订金30元")
        // Lets the quotes already asked come back before the next choice asks again.
        Harness.settle(1000)
        form.view!!.findViewById<RecyclerView>(R.id.rv_threeLevel).getChildAt(1).performClick() // 家政服务, 35
        // 35 less the 3-yuan coupon gives 32.
        form.shows(R.id.tv_helpTotalPrice, "¥32")
        Harness.settle(1000)
        form.view!!.findViewById<RecyclerView>(R.id.rv_twoLevel).getChildAt(1).performClick() // 体力帮手: 搬运货物, 40
        // 40 less 3 gives 37.
        form.shows(R.id.tv_helpTotalPrice, "¥37")
        form.type(R.id.et_helpRemark, "搬两个柜子")
        form.type(R.id.et_helpYgfy, "50")
        form.click(R.id.tv_helpXd)
        val next = Harness.nextStarted(screen)
        assertEquals(FindRecommendActivity::class.java.name, next.component!!.className)
        // LAT is the helper place's latitude; BUY_TYPE 1 is the same type the hire test sends for
        // a helper who moves goods.
        assertEquals(listOf("1", "29.557", "搬两个柜子", "50"), listOf("BUY_TYPE", "LAT", "REMARK", "ESTIMATED_COST").map { next.getStringExtra(it) })
    }

    @Test
    fun sendFormQuotedFromItsInputsThenPlacedUnpaid() {
        val form = form(1)
        form.address(R.id.ll_sendSend, jfb)
        form.address(R.id.ll_sendGet, gyq)
        form.goods(R.id.ll_sendGoods, 8)
        // 6 base, 2 for the started km past 3, 3 for the kg past 5, less the 3-yuan coupon the server picks
        form.shows(R.id.tv_sendTotalPrice, "¥8")
        form.shows(R.id.tv_sendYhje, "已优惠3.00元")
        Harness.settle(1000) // the quotes already asked come back before the next one is asked
        form.click(R.id.iv_sendSlSwitch) // upstairs: 3
        form.shows(R.id.tv_sendTotalPrice, "¥11")
        Harness.settle(1000)
        // The coupon dialog, tagged ccd, offers tvNotUse to drop the coupon.
        form.click(R.id.ll_sendYhje)
        Harness.waitUntil { form.childFragmentManager.findFragmentByTag("ccd")?.view != null }
        form.childFragmentManager.findFragmentByTag("ccd")!!.view!!.findViewById<View>(R.id.tvNotUse).performClick()
        // Without the coupon the 3 yuan comes back: 11 + 3 = 14.
        form.shows(R.id.tv_sendTotalPrice, "¥14")
        val order = form.placeUnpaid(R.id.tv_sendSubmit)
        assertEquals(14.0, order.getDouble("paymentPrice"), 0.001)
        // ItemType 0 is the first category, ItemWeight the 8 kg, isUpFloor 1 from the switch,
        // isUpMouth 0 as it was never tapped.
        assertEquals(listOf(0, 8, 1, 0), listOf("ItemType", "ItemWeight", "isUpFloor", "isUpMouth").map { order.getInt(it) })
        assertEquals("500-10000元", order.getString("ItemValue"))
        // An empty coupon id once the coupon was declined.
        assertEquals("", order.getString("userCouponId"))
    }

    @Test
    fun fetchFormQuotedFromItsInputsThenPlacedUnpaid() {
        val form = form(3)
        form.address(R.id.ll_fetchStartAddress, jfb)
        form.address(R.id.ll_fetchEndAddress, gyq)
        form.goods(R.id.ll_fetchWpxx, 5)
        form.shows(R.id.tv_fetchTotalPrice, "¥5") // 6 + 2 for the km, less the coupon
        Harness.settle(1000)
        form.click(R.id.iv_fetchSs) // uphill: 5
        // The base 5 plus 5 for the uphill switch gives 10.
        form.shows(R.id.tv_fetchTotalPrice, "¥10")
        val order = form.placeUnpaid(R.id.tv_fetchXd)
        // orderType 3 is the fetch form, and isUpMouth is the uphill switch.
        assertEquals(listOf(3, 5, 0, 1), listOf("orderType", "ItemWeight", "isUpFloor", "isUpMouth").map { order.getInt(it) })
        assertEquals(10.0, order.getDouble("paymentPrice"), 0.001)
        // The coupon's 3 yuan is stored as the discount, beside the 10 paid.
        assertEquals(3.0, order.getDouble("discountAmount"), 0.001)
        // the helper's time: now plus the ride's duration (3.69 km at 15 km/h, under 15 minutes)
        val at = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(order.getString("helpeTime"))!!.time - System.currentTimeMillis()
        // 3.69 km at 15 km/h is 14.76 minutes; 12 to 16 allows for rounding to the minute and the
        // clock between placing and checking.
        assertTrue(at.toString(), at in 12 * 60_000L..16 * 60_000L)
    }

    @Test
    fun buyFormQuotedFromItsInputsThenPlacedUnpaid() {
        val form = form(2)
        form.address(R.id.ll_buyAddress, jfb)
        form.shows(R.id.tv_buyTotalPrice, "¥3") // quoted without the km until the receiving address comes
        form.address(R.id.ll_buyAddressEnd, gyq)
        // The receiving address adds the km: 3 + 2 = 5.
        form.shows(R.id.tv_buyTotalPrice, "¥5")
        Harness.settle(1000)
        form.click(R.id.iv_buySl) // upstairs: 3
        // Upstairs adds 3: 5 + 3 = 8.
        form.shows(R.id.tv_buyTotalPrice, "¥8")
        form.type(R.id.et_buyRemark, "两瓶水")
        form.type(R.id.et_buyPrice, "10")
        val order = form.placeUnpaid(R.id.tv_buyXd)
        assertEquals(listOf("两瓶水", "解放碑", "观音桥"), listOf("content", "startAddress", "endAddress").map { order.getString(it) })
        // paymentPrice is the quote, estimatedCost the goods price typed in.
        assertEquals(listOf(8.0, 10.0), listOf("paymentPrice", "estimatedCost").map { order.getDouble(it) })
        assertEquals(1, order.getInt("isUpFloor"))
    }

    @Test
    fun buyFormRefusedWithoutGoodsTextOrAddress() {
        val form = form(2)
        // Checked in this order: goods text, then buying place, then receiving place, each with
        // its own toast.
        form.click(R.id.tv_buyXd)
        assertEquals("请输入您想要购买的商品信息", ShadowToast.getTextOfLatestToast())
        form.type(R.id.et_buyRemark, "两瓶水")
        form.click(R.id.tv_buyXd)
        assertEquals("请完善指定地点信息", ShadowToast.getTextOfLatestToast())
        form.address(R.id.ll_buyAddress, jfb)
        form.click(R.id.tv_buyXd)
        assertEquals("请完善收货地点信息", ShadowToast.getTextOfLatestToast())
        // No pay dialog after half a second shows no order was sent.
        Harness.settle(500)
        assertNull(form.childFragmentManager.findFragmentByTag("pay"))
    }

    // 帮卖寄件 (no buying place): the helper's time is the ride from the receiving address, not from the unset start (0, 0), days away
    @Test
    fun sellAndSendOrderTimedFromTheReceivingAddress() {
        val form = form(2)
        // Switches the buy form to its mode without a buying place.
        form.click(R.id.tv_buyBsjj)
        form.address(R.id.ll_buyAddressEnd, gyq)
        form.type(R.id.et_buyRemark, "寄一箱书")
        form.type(R.id.et_buyPrice, "10")
        val order = form.placeUnpaid(R.id.tv_buyXd)
        val at = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(order.getString("helpeTime"))!!.time - System.currentTimeMillis()
        // A start of (0, 0) would put the time days ahead; within 2 minutes of now shows the ride
        // starts at the receiving address.
        assertTrue(at.toString(), at in -2 * 60_000L..2 * 60_000L)
    }

    @Test
    fun homeTabShowsUnreadCountOpensGiftsAndLocatesMe() {
        // Granted so tvLocation can take a location fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabHost>(android.R.id.tabhost).currentTab = 1
        var home: HomeFragment? = null
        Harness.waitUntil { home = main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().firstOrNull(); home?.view != null }
        val view = home!!.view!!
        val badge = view.findViewById<TextView>(R.id.tvStateView)
        Harness.waitUntil { badge.isShown && badge.text.toString() == "2" } // the two unread pushed notices
        view.findViewById<View>(R.id.tvGiftView).performClick()
        // Waits until the recorded start is ActivityCenterActivity, skipping anything started
        // before it.
        Harness.waitUntil { shadowOf(main).nextStartedActivity?.component?.className == ActivityCenterActivity::class.java.name }
        view.findViewById<View>(R.id.tvLocation).performClick()
        Harness.waitUntil { view.findViewById<TextView>(R.id.tvAddressView).text.toString() == "下城区" } // the district of the stand-in's fix
        assertEquals("武林广场", MApplication.addressInfo!!.locationAddress) // what the errand forms take
    }

    @Test
    fun leavingTheOrderScreenAsksFirst() {
        form(0)
        // Back asks first through the dialog tagged cc: tv_right keeps the screen, tv_left
        // finishes it.
        fun answer(button: Int) {
            screen.onBackPressed()
            Harness.waitUntil { screen.supportFragmentManager.findFragmentByTag("cc")?.view?.isShown == true }
            val dialog = screen.supportFragmentManager.findFragmentByTag("cc")!!.view!!
            assertEquals("取消发单", dialog.findViewById<TextView>(R.id.tv_left).text.toString())
            dialog.findViewById<View>(button).performClick()
        }
        answer(R.id.tv_right) // 继续发单
        assertFalse(screen.isFinishing)
        answer(R.id.tv_left)
        assertTrue(screen.isFinishing)
    }

    // a recreated order screen (rotation) takes back its four restored forms instead of adding a second set over them
    @Test
    fun recreatedOrderScreenHoldsOneSetOfForms() {
        val controller = Robolectric.buildActivity(FindConfirmOrderActivity::class.java).setup()
        fun forms() = controller.get().supportFragmentManager.fragments.filter { it.id == R.id.fl_confirm }
        // Waits for exactly one form showing before recreating, so the saved state holds all four.
        Harness.waitUntil(20000) { forms().count { !it.isHidden && it.view != null } == 1 }
        // recreate destroys and rebuilds the activity from saved state, as a rotation does.
        controller.recreate()
        val types = controller.get().findViewById<RecyclerView>(R.id.rv_firstLevel)
        Harness.waitUntil(20000) { types.childCount == 4 } // the types asked again
        Harness.settle(500)
        // Four forms, one visible: a second set added over the restored one would give eight.
        assertEquals(4, forms().size)
        assertEquals(1, forms().count { !it.isHidden })
    }

    @Test
    fun addressSearchedThenCompletedFillsTheHelperForm() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val form = form(0)
        form.click(R.id.ll_help)
        val toSet = Harness.nextStarted(screen)
        // Each screen in the chain is built from the intent the one before it recorded, and
        // results are handed back by hand in reverse order.
        val set = Robolectric.buildActivity(SetAddressActivity::class.java, toSet).setup().get()
        set.findViewById<View>(R.id.rlAddress).performClick()
        val toChoose = Harness.nextStarted(set)
        val choose = Robolectric.buildActivity(ChooseAddressActivity::class.java, toChoose).setup().get()
        choose.findViewById<View>(R.id.tvContent).performClick()
        val toSearch = Harness.nextStarted(choose)
        val search = Robolectric.buildActivity(SearchAddressActivity::class.java, toSearch).setup().get()
        search.findViewById<EditText>(R.id.etContent).setText("天街")
        val list = search.findViewById<RecyclerView>(R.id.mRecyclerView)
        Harness.waitUntil { list.childCount == 1 }
        assertEquals("北城天街", list.getChildAt(0).findViewById<TextView>(R.id.tvTitle).text.toString())
        list.getChildAt(0).performClick()
        // The search result goes to the chooser, whose own result then goes to the address screen.
        shadowOf(choose).receiveResult(toSearch, Activity.RESULT_OK, shadowOf(search).resultIntent)
        shadowOf(set).receiveResult(toChoose, Activity.RESULT_OK, shadowOf(choose).resultIntent)
        assertEquals("北城天街", set.findViewById<TextView>(R.id.tvName).text.toString())
        set.findViewById<EditText>(R.id.etAddressDetail).setText("2栋")
        set.findViewById<EditText>(R.id.etUserName).setText("李四")
        set.findViewById<EditText>(R.id.etUserPhone).setText("13900000002")
        set.findViewById<View>(R.id.tvSave).performClick()
        shadowOf(screen).receiveResult(toSet, Activity.RESULT_OK, shadowOf(set).resultIntent)
        // Place name and detail are joined; name and phone are joined with a space.
        form.shows(R.id.tv_helpAddress, "北城天街2栋")
        form.shows(R.id.tv_helpName, "李四 13900000002")
    }

    @Test
    fun usualAddressPickedOrAMissingOneAddedInManagement() {
        // Saves a home address (addressType 0) through Api before the form opens, so the
        // usual-address dialog has one to offer.
        Api.get().post("user/userAddress/add", mapOf("userId" to "1", "addressType" to "0", "name" to "王五", "telephoneNumber" to "13900000003",
            "locationAddress" to "观音桥,江北区", "detailedAddress" to "3号", "latitude" to "29.575", "longitude" to "106.545")).blockingFirst()
        val form = form(0)
        form.click(R.id.tv_helpCy)
        fun dialog() = form.childFragmentManager.findFragmentByTag("uad")?.view
        // Only the part before the comma of the stored place is shown.
        Harness.waitUntil { dialog()?.findViewById<TextView>(R.id.tv_home_address)?.text?.toString() == "观音桥" }
        dialog()!!.findViewById<View>(R.id.rl_company).performClick() // none saved
        assertEquals(AddressManageActivity::class.java.name, Harness.nextStarted(screen).component!!.className)
        dialog()!!.findViewById<View>(R.id.rl_home).performClick()
        // The chosen home address fills the form: the place part joined with its detail.
        form.shows(R.id.tv_helpAddress, "观音桥3号")
        form.shows(R.id.tv_helpName, "王五 13900000003")
    }

    @Test
    fun sendPickupAddressNeedsAPlaceAndAPhone() {
        val form = form(1)
        form.click(R.id.ll_sendSend)
        val toDetail = Harness.nextStarted(screen)
        val detail = Robolectric.buildActivity(FindAddressDetailActivity::class.java, toDetail).setup().get()
        // Tapped with nothing filled in, so the place check fails first.
        detail.findViewById<View>(R.id.tv_sure).performClick()
        assertEquals("请选择正确的地址信息", ShadowToast.getTextOfLatestToast())
        detail.findViewById<View>(R.id.ll_address).performClick()
        val toChoose = Harness.nextStarted(detail)
        // The form tells the picker which hint to show.
        assertEquals("请输入镇区的名称与取货地点周围定位", toChoose.getStringExtra("HINT_DEFAULT"))
        shadowOf(detail).receiveResult(toChoose, Activity.RESULT_OK, Intent().putExtra("data", PoiItem("p", LatLonPoint(29.557, 106.577), "解放碑", "民权路")))
        detail.findViewById<EditText>(R.id.et_address).setText("1号")
        detail.findViewById<View>(R.id.tv_sure).performClick()
        // The phone is checked only after a place is set.
        assertEquals("请填写联系方式", ShadowToast.getTextOfLatestToast())
        detail.findViewById<EditText>(R.id.et_mobile).setText("13800000009")
        detail.findViewById<View>(R.id.tv_sure).performClick()
        shadowOf(screen).receiveResult(toDetail, Activity.RESULT_OK, shadowOf(detail).resultIntent)
        form.shows(R.id.tv_sendAddress, "解放碑1号")
        // With no name typed, only the phone shows.
        form.shows(R.id.tv_sendName, "13800000009")
    }
}
