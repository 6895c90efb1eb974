/*
 * Runs shop 101's checkout flows end to end against StubServer. checkout() fills the cart with 小面
 * and a 牛肉面 picked through the spec picker, opens DiscoverSettlementActivity from the settle
 * button and accepts the saved address so that a delivery quote arrives. payDialog() builds on
 * that: it pins the server clock inside opening hours, switches to self-pickup, adds a remark and
 * creates the order, returning the "pay" dialog's view. The tests then vary coupons, the PayTask
 * test answer, login state and order type, checking both screens and the server's own records. The
 * base class clears PayTask.answerForTest and stops the server after each test.
 */
package com.torbevo.bl.shop

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.utils.format
import com.alipay.sdk.app.PayTask
import com.torbevo.bl.R
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.Order
import com.torbevo.bl.start.Harness
import com.tencent.mmkv.MMKV
import com.torbevo.bl.ui.LoginActivity
import stubserver.StubServer
import com.torbevo.bl.ui.CostDetailActivity
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedActivity
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedAddressActivity
import com.torbevo.bl.ui.user.OrderDetailActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import com.torbevo.bl.shop.ShopHarness.waitUntil
import com.torbevo.bl.ui.DiscoverSettlementActivity
import com.torbevo.bl.ui.ShopDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** A shop's goods, the cart and checkout against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ShopTest : ShopTestBase() {

    /** A cart of 小面, 牛肉面 (25 元) and maybe an [extra] taken to checkout. */
    private fun checkout(extra: String? = null): DiscoverSettlementActivity {
        val (shop, rv) = shop()
        addPlain(shop, rv, "小面", listOf("小面x1"))
        // The extra item goes in between, so the cart lines read 小面 then the extra, matching the
        // expected order.
        extra?.let { addPlain(shop, rv, it, listOf("小面x1", "${it}x1")) }
        addWithSpec(shop, rv)
        // 小面 alone (10) stays below the shop's minimum of 15; only after 牛肉面 (15) does the button
        // read 结算.
        waitUntil { shop.findViewById<TextView>(R.id.tvSettlement).text.toString() == "结算" }
        // Gives the goods rows, which refresh at most once a second, time to settle before the
        // shop is left.
        pause(1500)
        shop.findViewById<View>(R.id.tvSettlement).performClick()
        val pay = ShopHarness.follow(shop) as DiscoverSettlementActivity
        // the saved address is offered; taking it asks for the delivery quote
        val tip = pay.headerView.findViewById<View>(R.id.addrTips)
        // The tip must be both shown and tagged before the tap takes the saved address.
        waitUntil { tip.isShown && tip.tag != null }
        tip.performClick()
        // An empty price view means the delivery quote has not returned yet.
        waitUntil { pay.findViewById<TextView>(R.id.tvPriceView).text.isNotEmpty() }
        return pay
    }

    /**
     * Parses the shown total; fails if the text is not a plain number.
     */
    private fun price(pay: DiscoverSettlementActivity) = pay.findViewById<TextView>(R.id.tvPriceView).text.toString().toDouble()

    @Test
    fun quoteForDeliveryAndSelfPickupAndTheCouponPicked() {
        val pay = checkout()
        // Waits until coupons are loaded or the coupon label is filled, then lets any follow-up
        // quote finish before reading the delivery total.
        waitUntil { pay.coupons.isNotEmpty() || pay.footerView.findViewById<TextView>(R.id.tvCouponPrice1).text.isNotEmpty() }
        pause()
        val delivery = price(pay)
        val fee = pay.footerView.findViewById<TextView>(R.id.tvDeliveryPrice1)
        assertEquals(View.VISIBLE, fee.visibility)
        // Self-pickup hides the delivery fee row and quotes a lower total; switching back must
        // give the same delivery total again.
        pay.findViewById<View>(R.id.tvSelf).performClick()
        waitUntil { price(pay) != delivery }
        assertEquals(View.GONE, fee.visibility)
        assertTrue(price(pay) < delivery)
        pay.findViewById<View>(R.id.tvDelivery).performClick()
        waitUntil { price(pay) == delivery }
        // another address from 地址管理 replaces the one the tip gave
        pay.headerView.findViewById<View>(R.id.rlAddress).performClick()
        val other = com.torbevo.bl.beans.Address().apply { locationAddress = "观音桥"; detailedAddress = "2号"; latitude = 29.575; longitude = 106.545 }
        // Plays the address page returning an Address in "data"; the header joins location and
        // detail with no space, giving 观音桥2号.
        shadowOf(pay).receiveResult(Harness.nextStarted(pay), android.app.Activity.RESULT_OK, android.content.Intent().putExtra("data", other))
        assertEquals("观音桥2号", pay.headerView.findViewById<TextView>(R.id.tvEndAddress).text.toString())
    }

    /** The user's shop coupon (5 off from 25, not with other offers) is picked; the picker can drop it and take it again. */
    @Test
    fun couponAutoPickedAndChosen() {
        // User 1 claims coupon 702 on the server before the checkout opens.
        ShopHarness.post("activityUser/getConpons", "couponId=702&userId=1")
        val pay = checkout()
        val label = pay.footerView.findViewById<TextView>(R.id.tvCouponPrice1)
        // 5 off the 25 元 cart shows as 已优惠5.00元.
        waitUntil { label.text.toString() == "已优惠5.00元" }
        pause()
        val withCoupon = price(pay)
        // Opens the coupon dialog fragment tagged "ccd" and returns its view once it is shown.
        fun picker(): View {
            pay.footerView.findViewById<View>(R.id.tvCouponPrice).performClick()
            waitUntil { pay.supportFragmentManager.findFragmentByTag("ccd")?.view?.isShown == true }
            return pay.supportFragmentManager.findFragmentByTag("ccd")!!.view!!
        }
        picker().findViewById<View>(R.id.tvNotUse).performClick()
        // Dropping the coupon raises the total by exactly its 5 元.
        waitUntil { label.text.toString() == "请选择优惠券" && price(pay) == withCoupon + 5 }
        val dialog = picker()
        val list = dialog.findViewById<RecyclerView>(R.id.mRecyclerView)
        waitUntil { list.childCount > 0 }
        // Picking the first coupon and confirming with tvDone restores the earlier total.
        list.getChildAt(0).performClick()
        dialog.findViewById<View>(R.id.tvDone).performClick()
        waitUntil { label.text.toString() == "已优惠5.00元" && price(pay) == withCoupon }
        // the coupon tip
        pay.footerView.findViewById<View>(R.id.coupontip).performClick()
        val tip = ShadowDialog.getLatestDialog()
        assertTrue(tip.isShowing && "优惠券使用说明" in ShopHarness.texts(tip.window!!.decorView))
        tip.findViewById<View>(R.id.close).performClick()
        assertTrue(!tip.isShowing)
    }

    /** Without any coupon the list is asked for once, not again after each quote. */
    @Test
    fun noCouponAtAll() {
        ShopHarness.post("userCoupon/deleteCoupon", "couponId=8001&userId=1")
        val pay = checkout()
        // Three seconds covers several quote rounds before the log is counted.
        pause(3000)
        assertEquals("请选择优惠券", pay.footerView.findViewById<TextView>(R.id.tvCouponPrice1).text.toString())
        // each ask is logged by the activity
        assertEquals(1, ShadowLog.getLogsForTag("OkHttp").count { "获取优惠券信息" in it.msg })
    }

    /** Self-pickup places the order straight away (delivery first asks the map's route service). */
    private fun payDialog(extra: String? = null): Pair<DiscoverSettlementActivity, View> {
        // The formatter yields today's date, so the server time falls inside opening hours on
        // whatever day the test runs.
        ShopHarness.server.setTime(java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date()) + " 12:00:00") // shop 101 opens 07:00-22:00
        val pay = checkout(extra)
        pause()
        pay.findViewById<View>(R.id.tvSelf).performClick()
        pause()
        // The remark must travel with the Order to its detail page, where the unpaid test checks
        // it.
        pay.footerView.findViewById<EditText>(R.id.etRemark).setText("少辣")
        pay.findViewById<View>(R.id.tvCreateOrder).performClick()
        // The "pay" fragment only appears once the server has answered the order request.
        waitUntil { pay.supportFragmentManager.findFragmentByTag("pay")?.view?.isShown == true }
        val dialog = pay.supportFragmentManager.findFragmentByTag("pay")!!.view!!
        // The dialog amount equals the checkout total formatted with format() plus 元.
        assertEquals(price(pay).format() + "元", dialog.findViewById<TextView>(R.id.tvPrice).text.toString())
        return pay to dialog
    }

    @Test
    fun orderLeftUnpaidOpensItsDetail() {
        val (pay, dialog) = payDialog()
        // With PayTask.answerForTest left null, the payment ends with the 支付取消 toast and the
        // dialog stays open.
        dialog.findViewById<View>(R.id.tvPay).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "支付取消" }
        assertTrue(dialog.isShown)
        // Closing the unpaid dialog opens that order's detail and finishes the checkout.
        dialog.findViewById<View>(R.id.tvClose).performClick()
        val detail = Harness.nextStarted(pay)
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("少辣", detail.getParcelableExtra<Order>("data")!!.orderRemark)
        waitUntil { pay.isFinishing }
    }

    @Test
    fun orderPaidWithTestAnswerReachesSuccess() {
        // The test shows that this answer is taken as paid and leads to the success screen.
        PayTask.answerForTest = mapOf("resultStatus" to "9000")
        val (pay, dialog) = payDialog()
        dialog.findViewById<View>(R.id.tvPay).performClick()
        val next = Harness.nextStarted(pay)
        assertEquals(NearbySuccessfullyOrderedActivity::class.java.name, next.component!!.className)
        assertEquals("101", next.getStringExtra("BUSINESS_ID"))
        // The server recorded a payment for user 1.
        assertTrue(ShopHarness.server.lastPayment("1") != null)
        // the success screen counts down, then opens the order's detail
        val done = Robolectric.buildActivity(NearbySuccessfullyOrderedActivity::class.java, next).setup().get()
        val toDetail = done.findViewById<TextView>(R.id.tv_orderDetail)
        // The order-detail link only gets its listener after the countdown, hence the 6 s wait.
        waitUntil(6000) { toDetail.hasOnClickListeners() }
        assertEquals("订单详情", toDetail.text.toString())
        toDetail.performClick()
        val detail = Harness.nextStarted(done)
        assertEquals(OrderDetailActivity::class.java.name, detail.component!!.className)
        // The detail page opens the same order id the success screen received.
        assertEquals(next.getStringExtra("ORDER_ID"), detail.getParcelableExtra<Order>("data")!!.id)
    }

    /** Three goods (33 元): the list shows two until expanded; the order earns a draw, which the success screen runs by itself. */
    @Test
    fun paidOrderOverTheDrawLineDrawsItself() {
        PayTask.answerForTest = mapOf("resultStatus" to "9000")
        // 10 + 15 + 8 = 33 puts the order past the 满30 draw line that the header advertises.
        val (pay, dialog) = payDialog("红糖糍粑")
        val goods = pay.findViewById<RecyclerView>(R.id.mRecyclerView)
        fun shown() = listOf("小面", "红糖糍粑", "牛肉面").count { it in ShopHarness.texts(goods) }
        // While collapsed, the list shows only two of the three goods names.
        assertEquals(2, shown())
        pay.footerView.findViewById<View>(R.id.tvSeeAll).performClick()
        waitUntil { shown() == 3 }
        dialog.findViewById<View>(R.id.tvPay).performClick()
        val next = Harness.nextStarted(pay)
        assertTrue(next.getBooleanExtra("CAN_LOTTERY", false))
        // Alipay's notice reaches the server
        assertTrue(ShopHarness.server.markPaid(ShopHarness.server.lastPayment("1")))
        val done = Robolectric.buildActivity(NearbySuccessfullyOrderedActivity::class.java, next).setup().get()
        // the shop's full-return coupon card leads back to the shop
        assertEquals("满40返8优惠券", done.findViewById<TextView>(R.id.mCouponNameTv).text.toString())
        done.findViewById<View>(R.id.tvUseNow).performClick()
        val card = Harness.nextStarted(done)
        assertEquals(ShopDetailActivity::class.java.name to "101", card.component!!.className to card.getStringExtra("id"))
        // a thing won leads to the address form, any other result to MainActivity STATUS 1 (the coupons)
        val after = Harness.nextStarted(done, 15000)
        assertTrue(after.getIntExtra("STATUS", 0) == 1 || after.component!!.className == NearbySuccessfullyOrderedAddressActivity::class.java.name)
        // Asking the server to draw again for this order returns 已抽过奖, so the screen's own draw
        // reached the server.
        assertTrue("已抽过奖" in ShopHarness.post("userActivity/luckyDraw", "merchantId=101&type=2&userId=1&orderId=" + next.getStringExtra("ORDER_ID")))
    }

    /** A checkout opened logged out takes the user who logs in from it: the price and the order carry the user's id. */
    @Test
    fun loginFromCheckoutReachesThePriceAndTheOrder() {
        ShopHarness.server.setTime(java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date()) + " 12:00:00") // shop 101 opens 07:00-22:00
        val (shop, rv) = shop()
        addPlain(shop, rv, "小面", listOf("小面x1"))
        addWithSpec(shop, rv)
        waitUntil { shop.findViewById<TextView>(R.id.tvSettlement).text.toString() == "结算" }
        pause(1500)
        shop.findViewById<View>(R.id.tvSettlement).performClick()
        // Removed after the settle tap but before the checkout is built, so the checkout starts
        // logged out.
        MMKV.defaultMMKV().removeValueForKey("userId") // the session is gone when the checkout opens
        val pay = ShopHarness.follow(shop) as DiscoverSettlementActivity
        pay.findViewById<View>(R.id.tvSelf).performClick()
        pause()
        pay.findViewById<View>(R.id.tvCreateOrder).performClick()
        val login = Harness.nextStarted(pay)
        // Creating an order with no user starts LoginActivity for a result with request code 22.
        assertEquals(LoginActivity::class.java.name to 22, login.component!!.className to shadowOf(pay).nextStartedActivityForResult?.requestCode)
        Harness.loginSeedUser(ShopHarness.server)
        // Delivers RESULT_OK with no data; the checkout must pick up the user that was just logged
        // in.
        shadowOf(pay).receiveResult(login, android.app.Activity.RESULT_OK, null)
        // Gives up after 8 s so that the order attempt below still runs, and its toast explains
        // any failure.
        val end = System.currentTimeMillis() + 8000 // the price asked again, for the user now known
        waitUntil(10000) { pay.findViewById<TextView>(R.id.tvPriceView).text.isNotEmpty() || System.currentTimeMillis() > end }
        pay.findViewById<View>(R.id.tvCreateOrder).performClick()
        waitUntil { pay.supportFragmentManager.findFragmentByTag("pay") != null || ShadowToast.getTextOfLatestToast() != null }
        val dialog = pay.supportFragmentManager.findFragmentByTag("pay")
        assertTrue("no order: " + ShadowToast.getTextOfLatestToast(), dialog != null)
        // The created order carries the seed user's id, so the login reached the order body.
        assertEquals(StubServer.SEED_USER_ID, dialog!!.arguments!!.getParcelable<Order>("data")!!.userId)
    }

    /** The breakdown of the shop order, its rules, and the rows each errand type shows. */
    @Test
    fun costBreakdownPerOrderType() {
        val pay = checkout()
        pause()
        pay.findViewById<View>(R.id.tvPriceDetail).performClick()
        val detail = ShopHarness.follow(pay)
        fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
        // Rows read runner fee (from callOrderBody.runCost), goods amount and a total equal to the
        // checkout's shown price.
        assertEquals(listOf("跑腿费", "${pay.callOrderBody.runCost.format()}元", "商品金额", "32元", "合计:${price(pay).format()}元"),
            listOf(R.id.tvPrice1, R.id.tvPriceContent1, R.id.tvPrice2, R.id.tvPriceContent2, R.id.tvAllPrice).map { text(detail, it) })
        detail.findViewById<View>(R.id.tv_right).performClick()
        val rule = ShopHarness.follow(detail)
        // The rules page's distance price starts with 起步; the weight row stays hidden for a shop
        // order.
        waitUntil { text(rule, R.id.tvMilePrice).startsWith("起步") }
        assertTrue(!rule.findViewById<View>(R.id.weight_price_ll).isShown)
        // errand orders as their forms send them
        for ((type, rows) in listOf(0 to "帮手订金 尾款金额", 1 to "跑腿费 重量费", 2 to "跑腿费 商品金额", 3 to "跑腿费 重量费")) {
            // Only orderType changes, and each type selects its own pair of labels; for example,
            // type 0 shows 帮手订金 and 尾款金额.
            val body = CallOrderBody().apply { orderType = type; buyWay = "0"; tailPrice = 0.0 }
            val a = ShopHarness.open(CostDetailActivity::class.java, "data" to body, "goodsAmount" to 12.0)
            assertEquals(rows, text(a, R.id.tvPrice1) + " " + text(a, R.id.tvPrice2))
        }
    }
}
