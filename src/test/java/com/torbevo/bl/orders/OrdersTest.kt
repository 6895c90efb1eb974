/*
 * Drives the order screens end to end under Robolectric. Each test starts a StubServer, logs in
 * the seed user and places an order through Api with a CallOrderBody. It then forces a state with
 * the server's markPaid, setOrderStatus or setHelperPosition, opens OrderDetailActivity with the
 * fetched Order and clicks through. Activities started by the screen are captured with
 * Harness.nextStarted or the shadow's nextStartedActivity and built by hand, and results are fed
 * back with receiveResult so the detail can reload. Outcomes are read from the server, toasts,
 * dialog text and dial intents, with Harness.waitUntil covering asynchronous UI and network work.
 */
package com.torbevo.bl.orders

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import cn.kt.baselib.activity.SelectPhotoDialog
import com.alipay.sdk.app.PayTask
import com.tencent.mmkv.MMKV
import com.amap.api.maps.MapView
import com.google.gson.Gson
import com.torbevo.bl.R
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.Order
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.fragments.OrderFindHelperDetailFragment
import com.torbevo.bl.fragments.OrderGoShopDetailFragment
import com.torbevo.bl.fragments.OrderHelpBuyDetailFragment
import com.torbevo.bl.fragments.OrderHelpTakeOrDeliveryDetailFragment
import com.torbevo.bl.net.Api
import com.torbevo.bl.start.Harness
import com.torbevo.bl.ui.CancelOrderActivity
import com.torbevo.bl.ui.ComplaintActivity
import com.torbevo.bl.ui.ConversationActivity
import com.torbevo.bl.ui.ShopDetailActivity
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedActivity
import com.torbevo.bl.ui.mine.MineEvaluateActivity
import com.torbevo.bl.ui.mine.MineHelperLocationActivity
import com.torbevo.bl.ui.user.OrderDetailActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/** Orders after they are placed against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    /**
     * Created fresh in setUp for each test and stopped in tearDown. Tests also call it directly to
     * set paid flags, statuses and helper positions without going through the app.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // The server has to be running before the seed user can log in against it.
        server = Harness.startServer()
        Harness.loginSeedUser(server)
    }

    @After
    fun tearDown() {
        // Cleared so that a pay answer set by one test cannot carry over into the next.
        PayTask.answerForTest = null
        server.stop()
    }

    /** An order placed through the app's CallOrderBody and Api, read back as the detail screen reads it. */
    private fun place(type: Int, cost: Double = 10.0, goods: Int = 0): Order {
        // Only the type, estimatedCost and itemType vary between tests. Every other field is a
        // fixed payload with a start, an end and a contact filled in.
        val body = CallOrderBody().apply {
            userId = StubServer.SEED_USER_ID
            orderType = type
            helperType = 1
            content = "取一份文件"
            helpeTime = "1"
            buyWay = "2"
            estimatedCost = cost
            startLatitude = 29.56; startLongitude = 106.55; startAddress = "起点"
            endLatitude = 29.57; endLongitude = 106.56; endAddress = "终点"
            endContactPerson = "收件人"; endTelephoneNumber = "13800000009"
            itemType = goods; itemValue = "100元"; itemWeight = 1
            paymentPrice = 12.0
        }
        // a 找帮手 order's estimate is sent by FindRecommendActivity beside the body's own keys
        val added = JSONObject(Api.get().post("user/orderRecord/addOrder", mapOf("estimatedCost" to "$cost") + body.toMap()).blockingFirst().string())
        // body.toMap() is added after the extra estimatedCost entry, so a key of the same name
        // from the body would replace it. The whole reply is passed as the assertion message, so a
        // rejected order shows what the server answered.
        assertEquals(added.toString(), 0, added.getInt("code"))
        // Returns the order as the server reports it rather than the local body, so the id and
        // status come from the server.
        return detail(added.getJSONObject("data").getString("id"))
    }

    /**
     * Maps the reply's data object onto Order with Gson. If the reply has no data object,
     * getJSONObject throws; the deletion test therefore reads the raw reply and checks only its
     * code.
     */
    private fun detail(id: String): Order {
        val json = JSONObject(Api.get().post("user/orderRecord/getOrderDetail", mapOf("orderRecordId" to id)).blockingFirst().string())
        return Gson().fromJson(json.getJSONObject("data").toString(), Order::class.java)
    }

    private fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Any>): T {
        // Targets the activity by package and class name, so it resolves through the app's
        // manifest.
        val intent = Intent().setClassName("com.torbevo.bl", cls.name)
        // Order and Int extras keep their types; anything else, such as the shop id "102", is put
        // in as a String.
        for ((k, v) in extras) when (v) {
            is Order -> intent.putExtra(k, v)
            is Int -> intent.putExtra(k, v)
            else -> intent.putExtra(k, v.toString())
        }
        // setup() drives the activity through create, start and resume to visible before it is
        // returned.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun detailScreen(order: Order): OrderDetailActivity {
        val screen = open(OrderDetailActivity::class.java, "data" to order)
        // The content fragment may have no view yet when setup returns, so tests wait for it
        // before looking inside.
        Harness.waitUntil { screen.supportFragmentManager.findFragmentByTag("content")?.view != null }
        return screen
    }

    @Test
    fun detailFragmentChosenByOrderType() {
        // Types 1 and 3 share one fragment class. Shop orders of type 4 are not in this map; they
        // are checked in the later shop tests.
        val expected = mapOf(
            0 to OrderFindHelperDetailFragment::class.java,
            1 to OrderHelpTakeOrDeliveryDetailFragment::class.java,
            2 to OrderHelpBuyDetailFragment::class.java,
            3 to OrderHelpTakeOrDeliveryDetailFragment::class.java
        )
        for ((type, cls) in expected) {
            // A fresh order and screen for each type keeps each lookup independent of the one
            // before.
            val screen = detailScreen(place(type))
            assertEquals("type $type", cls, screen.supportFragmentManager.findFragmentByTag("content")!!.javaClass)
        }
    }

    @Test
    fun deliveryDetailShowsTheOrdersGoodsType() {
        // itemType 3 with the fixed value "100元" and weight 1 is expected to render as three parts
        // joined by slashes.
        val screen = detailScreen(place(1, goods = 3))
        val info = screen.supportFragmentManager.findFragmentByTag("content")!!.view!!.findViewById<TextView>(R.id.tvGoodsInfo1)
        Harness.waitUntil { info.text.isNotEmpty() }
        assertEquals("数码/100元/1公斤", info.text.toString())
    }

    @Test
    fun unpaidOrderDeletedAfterConfirm() {
        val order = place(1)
        val screen = detailScreen(order)
        val right = screen.findViewById<TextView>(R.id.tv_right)
        Harness.waitUntil { right.text.toString() == "删除订单" }
        right.performClick()
        // The test calls the dialog's listener directly instead of clicking its views. The screen
        // finishing is the sign that the delete went through.
        Harness.waitUntil { screen.supportFragmentManager.findFragmentByTag("cd") is ConfirmDialog }
        val dialog = screen.supportFragmentManager.findFragmentByTag("cd") as ConfirmDialog
        dialog.dialogListener!!.onClick(1, null)
        Harness.waitUntil { screen.isFinishing }
        val gone = JSONObject(Api.get().post("user/orderRecord/getOrderDetail", mapOf("orderRecordId" to order.id)).blockingFirst().string())
        // A non-zero code when the order is read again shows the server no longer has it.
        assertTrue(gone.getInt("code") != 0)
    }

    @Test
    fun paidOrderCancelledWithAReason() {
        val order = place(1)
        assertTrue(server.markPaid(order.id))
        // The order is read again after markPaid so the screen is built from the paid status, not
        // the stale Order.
        val screen = detailScreen(detail(order.id))
        val right = screen.findViewById<TextView>(R.id.tv_right)
        // isShown is required too, because the text alone does not prove the button is visible.
        Harness.waitUntil { right.text.toString() == "取消订单" && right.isShown }
        right.performClick()
        val next = Harness.nextStarted(screen)
        assertEquals(CancelOrderActivity::class.java.name, next.component!!.className)
        // Robolectric does not launch the next activity by itself, so the captured intent is built
        // into a live activity here.
        val cancel = Robolectric.buildActivity(CancelOrderActivity::class.java, next).setup().get()
        // "other" needs a description
        cancel.findViewById<RadioButton>(R.id.rb5).isChecked = true
        cancel.findViewById<TextView>(R.id.tv_submit).performClick()
        // Option rb5 with an empty description is refused with a toast, and the cancel screen
        // stays open.
        assertEquals("请输入具体描述", ShadowToast.getTextOfLatestToast())
        assertFalse(cancel.isFinishing)
        cancel.findViewById<EditText>(R.id.et_content).setText("不需要了")
        cancel.findViewById<TextView>(R.id.tv_submit).performClick()
        Harness.waitUntil { cancel.isFinishing }
        // After cancellation the server holds the order at status 5.
        assertEquals(5, detail(order.id).orderStatus)
    }

    @Test
    fun complaintNeedsTextForOtherReason() {
        val order = place(1)
        assertTrue(server.markPaid(order.id))
        // At status 4 the right button is expected to read "投诉帮手".
        assertTrue(server.setOrderStatus(order.id, 4))
        val screen = detailScreen(detail(order.id))
        val right = screen.findViewById<TextView>(R.id.tv_right)
        Harness.waitUntil { right.text.toString() == "投诉帮手" && right.isShown }
        right.performClick()
        val next = Harness.nextStarted(screen)
        val complaint = Robolectric.buildActivity(ComplaintActivity::class.java, next).setup().get()
        // Validation is checked in order: first no reason is chosen, then rb8 is chosen without
        // text. Each case is refused with its own toast.
        complaint.findViewById<TextView>(R.id.tv_submit).performClick()
        assertEquals("请选择投诉原因", ShadowToast.getTextOfLatestToast())
        complaint.findViewById<RadioButton>(R.id.rb8).isChecked = true
        complaint.findViewById<TextView>(R.id.tv_submit).performClick()
        assertEquals("请输入具体描述", ShadowToast.getTextOfLatestToast())
        complaint.findViewById<EditText>(R.id.et_content).setText("态度不好")
        complaint.findViewById<TextView>(R.id.tv_submit).performClick()
        Harness.waitUntil { complaint.isFinishing }
        assertEquals(0, detail(order.id).isComplaint)
        // back on the detail, a second complaint is turned to the platform
        shadowOf(screen).receiveResult(next, shadowOf(complaint).resultCode, null)
        right.performClick()
        Harness.waitUntil { screen.supportFragmentManager.findFragmentByTag("cd")?.view != null }
        assertEquals("您已经投诉过本次服务的帮手，还需投诉可以直接联系平台",
            screen.supportFragmentManager.findFragmentByTag("cd")!!.view!!.findViewById<TextView>(R.id.tv_content).text.toString())
    }

    @Test
    fun ratingWithStarsTextAndPhoto() {
        val order = place(1)
        assertTrue(server.markPaid(order.id))
        assertTrue(server.setOrderStatus(order.id, 4))
        val screen = detailScreen(detail(order.id))
        val rateButton = screen.findViewById<TextView>(R.id.tvAction)
        Harness.waitUntil { rateButton.text.toString() == "立即评价" }
        rateButton.performClick()
        val next = Harness.nextStarted(screen)
        assertEquals(MineEvaluateActivity::class.java.name, next.component!!.className)
        val rate = Robolectric.buildActivity(MineEvaluateActivity::class.java, next).setup().get()
        // iv_bsStar4 gives the score of 4 that is checked against the stored comment below.
        rate.findViewById<View>(R.id.iv_bsStar4).performClick()
        rate.findViewById<EditText>(R.id.et_bsPj).setText("送得很快")
        rate.findViewById<View>(R.id.iv_photo1).performClick()
        val pick = Harness.nextStarted(rate)
        assertEquals(SelectPhotoDialog::class.java.name, pick.component!!.className)
        // A three-byte temp file is enough, because only its name is checked in the stored images
        // value.
        val photo = java.io.File.createTempFile("goods", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Returns the picker's result to the rating screen as an OK result that carries the file
        // path under SelectPhotoDialog.PATH.
        shadowOf(rate).receiveResult(pick, Activity.RESULT_OK, Intent().putExtra(SelectPhotoDialog.PATH, photo.path))
        Harness.waitUntil { rate.findViewById<View>(R.id.iv_photo2).visibility == View.VISIBLE } // the next photo slot, once uploaded
        rate.findViewById<View>(R.id.tv_submit).performClick()
        Harness.waitUntil { rate.isFinishing }
        val json = JSONObject(Api.get().post("user/orderRecord/getOrderDetail", mapOf("orderRecordId" to order.id)).blockingFirst().string())
        // The new rating is read from index 1 of the comment array.
        val comment = json.getJSONObject("data").getJSONArray("comment").getJSONObject(1)
        assertEquals(4, comment.getInt("score"))
        assertEquals("送得很快", comment.getString("comtent"))
        assertTrue(comment.getString("images"), comment.getString("images").endsWith(photo.name))
        // Rating moves the order to status 14.
        assertEquals(14, detail(order.id).orderStatus)
        // back on the detail, the rated order is shown again: deletable, not to be rated twice
        shadowOf(screen).receiveResult(next, shadowOf(rate).resultCode, null)
        // Once the result is delivered the detail reloads: tvAction hides and the helper comment
        // block appears.
        Harness.waitUntil { !screen.findViewById<View>(R.id.tvAction).isShown && screen.findViewById<View>(R.id.helper_comment_ll)?.isShown == true }
        assertEquals("删除订单", screen.findViewById<TextView>(R.id.tvAction1).text.toString())
    }

    @Test
    fun helperPositionAndTimeShownFromTheServer() {
        val order = place(1) // picked up at 29.56, 106.55
        assertTrue(server.markPaid(order.id))
        // At status 2 tvAction1 reads "帮手位置". The Order read afterwards carries the helperId and
        // helperName used below.
        assertTrue(server.setOrderStatus(order.id, 2))
        val taken = detail(order.id)
        // 0.005 degrees of latitude north of the pickup is about 556 m, at roughly 111.2 km per
        // degree.
        server.setHelperPosition(taken.helperId, 29.565, 106.55)
        val screen = detailScreen(taken)
        val follow = screen.findViewById<TextView>(R.id.tvAction1)
        Harness.waitUntil { follow.text.toString() == "帮手位置" }
        follow.performClick()
        val next = Harness.nextStarted(screen)
        assertEquals(MineHelperLocationActivity::class.java.name, next.component!!.className)
        val location = Robolectric.buildActivity(MineHelperLocationActivity::class.java, next).setup().get()
        assertEquals(taken.helperName, location.findViewById<TextView>(R.id.tv_helper_name).text.toString())
        val map = location.findViewById<MapView>(R.id.map).map
        // The helper's marker is found by its info text, so the check does not depend on marker
        // order.
        fun helper() = map.mapScreenMarkers.firstOrNull {
            it.icons[0].view?.findViewById<TextView>(R.id.tv_shop_name)?.text?.startsWith("帮手正在") == true
        }
        fun shows(metres: String, minutes: String) = helper()?.icons?.get(0)?.view?.findViewById<TextView>(R.id.tv_shop_name)?.text
            ?.let { it.startsWith("帮手正在赶往发货途中\n帮手距取货地点$metres") && it.endsWith("预计${minutes}分钟到达") } == true
        // 556 m at 250 m a minute is about 2.2 minutes but is shown as 3.00, and 111 m gives 0.44
        // shown as 1.00. The expected values therefore assume the minutes are rounded up.
        Harness.waitUntil { shows("556.00米", "3.00") } // from the pickup, at 250 m a minute
        // The marker sits exactly at the coordinates the server reported for the helper.
        assertEquals(29.565 to 106.55, helper()!!.position.let { it.latitude to it.longitude })
        server.setHelperPosition(taken.helperId, 29.561, 106.55) // the next poll, 4 s on, follows
        // The longer timeout leaves room for the next position poll to pick up the moved helper.
        Harness.waitUntil(10000) { shows("111.00米", "1.00") }
        assertEquals(29.561 to 106.55, helper()!!.position.let { it.latitude to it.longitude })
    }

    @Test
    fun unpaidOrderPaidFromTheDetail() {
        // The pay call receives this answer map, and tearDown clears it again.
        PayTask.answerForTest = mapOf("resultStatus" to "9000")
        val order = place(1)
        val screen = detailScreen(order)
        val pay = screen.findViewById<TextView>(R.id.tvAction1)
        Harness.waitUntil { pay.text.toString() == "立即支付" }
        pay.performClick()
        // The pay dialog is tagged "pay", and its tvPay button starts the payment.
        Harness.waitUntil { screen.supportFragmentManager.findFragmentByTag("pay")?.view != null }
        screen.supportFragmentManager.findFragmentByTag("pay")!!.view!!.findViewById<View>(R.id.tvPay).performClick()
        val next = Harness.nextStarted(screen)
        assertEquals(NearbySuccessfullyOrderedActivity::class.java.name, next.component!!.className)
        // The success screen receives the order id under ORDER_ID.
        assertEquals(order.id, next.getStringExtra("ORDER_ID"))
        assertTrue(server.lastPayment(StubServer.SEED_USER_ID) != null) // the pay request reached the server
    }

    @Test
    fun platformContactedWithItsMaskedPhone() {
        val order = place(1)
        assertTrue(server.markPaid(order.id))
        val screen = detailScreen(detail(order.id))
        val contact = screen.findViewById<TextView>(R.id.tvAction)
        // servicePhone must be loaded before the click, because the dialog shows it in masked
        // form.
        Harness.waitUntil { contact.isShown && contact.text.toString() == "联系平台" && screen.servicePhone.isNotEmpty() }
        contact.performClick()
        Harness.waitUntil { screen.supportFragmentManager.findFragmentByTag("cd")?.view != null }
        val dialog = screen.supportFragmentManager.findFragmentByTag("cd")!!.view!!
        // The mask keeps the first three and last four digits and puts one asterisk per hidden
        // digit, so 4000000002 becomes 400***0002.
        assertEquals("400***0002", dialog.findViewById<TextView>(R.id.tv_content).text.toString()) // the area of the order's start
        dialog.findViewById<View>(R.id.tv_right).performClick()
        val call = shadowOf(screen).nextStartedActivity
        // Confirming the dialog opens the dialer with the full number instead of placing a call.
        assertEquals(Intent.ACTION_DIAL to "tel:4000000002", call.action to call.data.toString())
    }

    @Test
    fun chatWithTheHelperFromTheOrderOrWithAShop() {
        // The token is written before any chat button is pressed.
        MMKV.defaultMMKV().encode("imToken", "im-1") // kept by the login
        val order = place(1)
        assertTrue(server.markPaid(order.id))
        assertTrue(server.setOrderStatus(order.id, 2))
        val taken = detail(order.id)
        val screen = detailScreen(taken)
        screen.supportFragmentManager.findFragmentByTag("content")!!.view!!.findViewById<View>(R.id.iv_riderChat).performClick()
        var chat: Intent? = null
        // Polls until the screen starts an activity and keeps that intent.
        Harness.waitUntil { shadowOf(screen).nextStartedActivity?.also { chat = it } != null }
        // The data URI carries the helper's id and name as its targetId and title query
        // parameters.
        assertEquals(listOf(taken.helperId, taken.helperName), listOf("targetId", "title").map { chat!!.data!!.getQueryParameter(it) })
        // Resolving through the package manager shows the manifest routes this URI to
        // ConversationActivity.
        assertEquals(ConversationActivity::class.java.name, screen.packageManager.resolveActivity(chat!!, 0)!!.activityInfo.name)
        val conversation = Robolectric.buildActivity(ConversationActivity::class.java, chat).setup().get()
        assertTrue(conversation.findViewById<View>(R.id.conversation) != null)
        // the shop page's chat button talks with the shop the same way
        val shop = open(ShopDetailActivity::class.java, "id" to "102")
        // mShop is set once the shop has loaded, so the chat button is not pressed before then.
        Harness.waitUntil { shop.mShop != null }
        shop.findViewById<View>(R.id.iv_message).performClick()
        Harness.waitUntil { shadowOf(shop).nextStartedActivity?.also { chat = it } != null }
        assertEquals(listOf("102", "鲜果茶坊"), listOf("targetId", "title").map { chat!!.data!!.getQueryParameter(it) })
    }

    /** A shop order of 柠檬茶 (12 yuan each) at 鲜果茶坊, picked up (isDelivery "1") or delivered by the shop ("0"). */
    private fun shopOrder(delivery: String, num: Int): String {
        // The cart reply's data is passed on as cardIds, which ties the order to that cart entry.
        val cart = JSONObject(Api.get().post("user/shoppingcar/addShoppingCar",
            mapOf("userId" to "1", "merchandId" to "102", "goodsId" to "2002", "num" to "$num")).blockingFirst().string())
        val body = CallOrderBody().apply {
            // isDelivery decides which layout the detail screen uses; the tests below cover both
            // values.
            userId = StubServer.SEED_USER_ID; orderType = 4; merchantId = "102"; cardIds = cart.getString("data"); isDelivery = delivery
            helpeTime = "1"; startLatitude = 29.557; startLongitude = 106.572; startContactPerson = "张三"; startTelephoneNumber = "13800000009"
            endLatitude = 29.57; endLongitude = 106.56; endAddress = "终点"; endContactPerson = "收件人"; endTelephoneNumber = "13800000009"
        }
        return JSONObject(Api.get().post("user/orderRecord/addOrder", body.toMap()).blockingFirst().string()).getJSONObject("data").getString("id")
    }

    @Test
    fun selfPickupOrderShowsItsUsedCodeThenRatesTheShop() {
        val id = shopOrder("1", 1)
        assertTrue(server.markPaid(id))
        assertTrue(server.setOrderStatus(id, 4))
        val done = detail(id)
        val screen = detailScreen(done)
        val shown = screen.supportFragmentManager.findFragmentByTag("content")!!
        // A self-pickup shop order is shown with OrderGoShopDetailFragment.
        assertEquals(OrderGoShopDetailFragment::class.java, shown.javaClass)
        val rate = screen.findViewById<TextView>(R.id.tvAction)
        Harness.waitUntil { rate.text.toString() == "立即评价" }
        // Reads the ticket state and number, giving null where a view is absent.
        fun code() = listOf(R.id.tvTicketState, R.id.tvTicketNumber).map { shown.view!!.findViewById<TextView>(it)?.text?.toString() }
        Harness.waitUntil { code() == listOf("兑换码(已核销)", done.redeemCode) }
        assertEquals(6, done.redeemCode.length)
        assertFalse(screen.findViewById<View>(R.id.tv_right).isShown) // no complaint about a self-pickup
        rate.performClick()
        val next = Harness.nextStarted(screen)
        assertEquals(MineEvaluateActivity::class.java.name, next.component!!.className)
        // The rating screen receives the shop's id under BUSINESS_ID.
        assertEquals("102", next.getStringExtra("BUSINESS_ID"))
    }

    @Test
    fun helperOrderTailPaidFromTheDetail() {
        PayTask.answerForTest = mapOf("resultStatus" to "9000")
        val order = place(0, cost = 50.0) // 搬运货物: a 40-yuan deposit, 10 left to pay
        assertTrue(server.markPaid(order.id))
        // At status 11 tvAction1 offers "立即支付" again for the remainder.
        assertTrue(server.setOrderStatus(order.id, 11))
        val screen = detailScreen(detail(order.id))
        val pay = screen.findViewById<TextView>(R.id.tvAction1)
        Harness.waitUntil { pay.text.toString() == "立即支付" }
        pay.performClick()
        Harness.waitUntil { screen.supportFragmentManager.findFragmentByTag("pay")?.view != null }
        val dialog = screen.supportFragmentManager.findFragmentByTag("pay")!!.view!!
        assertEquals("帮帮尾款10元", dialog.findViewById<TextView>(R.id.tvPriceDetail).text.toString())
        dialog.findViewById<View>(R.id.tvPay).performClick()
        assertEquals(NearbySuccessfullyOrderedActivity::class.java.name, Harness.nextStarted(screen).component!!.className)
        // markPaid confirms the outstanding payment, after which the order reads status 12.
        assertTrue(server.markPaid(order.id)) // the tail payment the app asked for, confirmed
        assertEquals(12, detail(order.id).orderStatus)
    }

    @Test
    fun helperCalledAfterDeliveryButNotOnceCancelled() {
        val order = place(0)
        assertTrue(server.markPaid(order.id))
        assertTrue(server.setOrderStatus(order.id, 4))
        // Each call builds a new detail screen from a fresh read, so it sees the latest status. It
        // returns the dial intent, or null when nothing was started.
        fun call(): Intent? {
            val screen = detailScreen(detail(order.id))
            screen.findViewById<View>(R.id.tvRiderInfo1).performClick()
            return shadowOf(screen).nextStartedActivity
        }
        // At status 4, tvRiderInfo1 dials the contactNumber from the order detail.
        assertEquals("tel:${detail(order.id).contactNumber}", call()!!.data.toString())
        assertTrue(server.setOrderStatus(order.id, 5))
        // At status 5 no activity starts, and a toast explains why.
        assertEquals(null, call())
        assertEquals("订单已取消，不能联系帮手！如有需要请联系平台！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shopDeliveredOrderCallsTheShop() {
        val id = shopOrder("0", 2) // 24 yuan, over the shop's 20-yuan minimum
        assertTrue(server.markPaid(id))
        assertTrue(server.setOrderStatus(id, 2))
        val screen = detailScreen(detail(id))
        val content = screen.supportFragmentManager.findFragmentByTag("content")!!
        // A shop-delivered order reuses the help-buy fragment, which labels it "商家订单" in
        // tvOrderType.
        assertEquals(OrderHelpBuyDetailFragment::class.java, content.javaClass)
        val shop = screen.findViewById<TextView>(R.id.tvAction)
        Harness.waitUntil { shop.text.toString() == "联系商家" && content.view!!.findViewById<TextView>(R.id.tvOrderType)?.text?.toString() == "商家订单" }
        shop.performClick()
        // Here the dialog is held by the content fragment's child manager, not by the activity's
        // manager.
        Harness.waitUntil { content.childFragmentManager.findFragmentByTag("cd")?.view != null }
        val dialog = content.childFragmentManager.findFragmentByTag("cd")!!.view!!
        // For 02300000102 the mask keeps 023 and 0102 and hides the four digits between them.
        assertEquals("023****0102", dialog.findViewById<TextView>(R.id.tv_content).text.toString())
        dialog.findViewById<View>(R.id.tv_right).performClick()
        assertEquals("tel:02300000102", shadowOf(screen).nextStartedActivity.data.toString())
    }

    // A self-pickup order the shop has yet to take (16) reads 联系商家, and its tap calls the shop, not the platform.
    @Test
    fun waitingSelfPickupOrderCallsTheShop() {
        val id = shopOrder("1", 1)
        assertTrue(server.markPaid(id))
        assertTrue(server.setOrderStatus(id, 16))
        val screen = detailScreen(detail(id))
        val content = screen.supportFragmentManager.findFragmentByTag("content")!!
        assertEquals(OrderGoShopDetailFragment::class.java, content.javaClass)
        val shop = screen.findViewById<TextView>(R.id.tvAction)
        Harness.waitUntil { shop.isShown && shop.text.toString() == "联系商家" && screen.servicePhone.isNotEmpty() }
        shop.performClick()
        // Looks in both managers, content fragment first, so the test passes whichever one shows
        // the dialog.
        fun dialog() = listOf(content.childFragmentManager, screen.supportFragmentManager).firstNotNullOfOrNull { it.findFragmentByTag("cd")?.view }
        Harness.waitUntil { dialog() != null }
        dialog()!!.findViewById<View>(R.id.tv_right).performClick()
        // The dialed number is the shop's, the same one shopDeliveredOrderCallsTheShop expects.
        assertEquals("tel:02300000102", shadowOf(screen).nextStartedActivity?.data?.toString())
    }
}
