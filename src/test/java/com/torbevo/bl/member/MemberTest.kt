/*
 * Robolectric tests of the member tab of MainActivity, the plan purchase page OpenVipActivity and
 * the coupon screens, each run against a StubServer that Harness starts anew for every test. A
 * test logs in by writing the seed user's id into the default MMKV before it builds an activity.
 * Screens are then driven by clicking their views, and navigation is checked through the shadow's
 * queue of started intents. Checks that rest on a server answer are wrapped in Harness.waitUntil.
 * The static PayTask.answerForTest and the controllers kept in opened are both reset in tearDown,
 * so no test sees another's payment state.
 */
package com.torbevo.bl.member

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TabHost
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.chad.library.adapter.base.BaseQuickAdapter
import com.tencent.mmkv.MMKV
import com.torbevo.bl.R
import com.torbevo.bl.fragments.CouponsFragment
import com.torbevo.bl.start.Harness
import com.torbevo.bl.ui.BuyRecordActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.ShopDetailActivity
import com.torbevo.bl.ui.user.MyCouponsActivity
import com.torbevo.bl.ui.user.OpenVipActivity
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
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

/** The 会员 tab and coupons against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MemberTest {
    /**
     * Assigned in setUp for every test and stopped in tearDown; the payment tests read and change
     * its records through lastPayment and markPaid.
     */
    private lateinit var server: StubServer
    /**
     * A getter, so every use calls MMKV.defaultMMKV() again; writing userId through it is what
     * turns these screens from logged-out to logged-in.
     */
    private val kv get() = MMKV.defaultMMKV()

    @Before
    fun setUp() {
        server = Harness.startServer()
        // Written before every test, ahead of any activity being built.
        kv.encode("privacyPolicies", true)
    }

    @After
    fun tearDown() {
        // Must be cleared: planBoughtAndPaidWithTestAnswer sets it, and
        // planBoughtStaysUnpaidByDefault relies on it being null.
        PayTask.answerForTest = null
        // Only controllers from openVip are tracked; activities built by open are left as they
        // are. All are destroyed before the server stops.
        opened.forEach { it.destroy() }
        server.stop()
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned, so its
     * views can be looked up at once.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Tab index 2 is the member tab (MineTest uses 3). The wait only needs rlNotLogin to exist,
     * not to be shown, so it ends for logged-in and logged-out users alike.
     */
    private fun memberTab(): MainActivity {
        val main = open(MainActivity::class.java)
        main.switchTab(2)
        Harness.waitUntil { main.findViewById<View>(R.id.rlNotLogin) != null }
        return main
    }

    private fun rows(activity: Activity, id: Int): RecyclerView = activity.findViewById(id)

    /** The plans' buttons, once both rows are shown. */
    private fun planButtons(main: Activity): List<String> {
        // Waits on laid-out children rather than adapter items, because the buttons are read from
        // child views; exactly two plans are assumed, so a third row would keep childCount == 2
        // from ever holding.
        Harness.waitUntil { rows(main, R.id.rv_notBuy).childCount == 2 }
        return (0..1).map { rows(main, R.id.rv_notBuy).getChildAt(it).findViewById<TextView>(R.id.tv_buyNow).text.toString() }
    }

    @Test
    fun tabLoggedOutOffersLogin() {
        val main = memberTab()
        // No userId was written, so the logged-out panel is visible.
        assertTrue(main.findViewById<View>(R.id.rlNotLogin).isShown)
        main.findViewById<TextView>(R.id.tvLogin).performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so each started intent
        // is seen by only one call.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun tabLoggedInListsPlansAndOpensOne() {
        kv.encode("userId", StubServer.SEED_USER_ID)
        val main = memberTab()
        assertFalse(main.findViewById<View>(R.id.rlNotLogin).isShown)
        // Waits for the adapter to hold both plans first; planButtons then waits for both rows to
        // be laid out.
        Harness.waitUntil { main.findViewById<RecyclerView>(R.id.rv_notBuy)?.adapter?.itemCount == 2 }
        assertEquals(listOf("立即购买", "立即购买"), planButtons(main)) // never bought: each plan is to buy
        // Child 1 is the second plan; the intent it starts must carry that plan's name in
        // VIP_NAME.
        rows(main, R.id.rv_notBuy).getChildAt(1).findViewById<View>(R.id.tv_buyNow).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(OpenVipActivity::class.java.name, next.component!!.className)
        assertEquals("季卡会员", next.getStringExtra("VIP_NAME"))
        // the member coupons of the plans; a delivery coupon leads to the shops of tab 附近
        Harness.waitUntil { rows(main, R.id.rv_coupon).childCount == 1 }
        // Expected expiry is thirty days after now, formatted in the default time zone: 30 *
        // 86_400_000L = 2,592,000,000 ms, which is above Int.MAX_VALUE (2,147,483,647), so the L
        // suffix keeps the product in Long arithmetic.
        val end = java.text.SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis() + 30 * 86_400_000L)
        // The row's text must be exactly the formatted date with 到期 appended.
        assertEquals("${end}到期", rows(main, R.id.rv_coupon).getChildAt(0).findViewById<TextView>(R.id.tv_doing).text.toString())
        rows(main, R.id.rv_coupon).getChildAt(0).findViewById<View>(R.id.ll_bg).performClick()
        assertEquals("附近", main.findViewById<TabHost>(android.R.id.tabhost).currentTabTag)
    }

    /**
     * Controllers rather than activities are kept, so tearDown can call destroy on them. It is an
     * instance property, so it exists before any test method runs, even though it is declared
     * below tearDown.
     */
    private val opened = arrayListOf<org.robolectric.android.controller.ActivityController<*>>()

    /** The plan page as the tab opens it; destroyed after the test (its pay listener is static). */
    private fun openVip(): OpenVipActivity {
        kv.encode("userId", StubServer.SEED_USER_ID)
        val intent = Intent().setClassName("com.torbevo.bl", OpenVipActivity::class.java.name)
            .putExtra("VIP_NAME", "月卡会员").putExtra("VIP_PRICE", "9.90").putExtra("VIP_TYPE", 1)
        // The controller is kept so that the page can be destroyed; setup() runs the page up to
        // resumed, just as open does.
        val controller = Robolectric.buildActivity(OpenVipActivity::class.java, intent).setup()
        opened.add(controller)
        return controller.get()
    }

    @Test
    fun planBoughtStaysUnpaidByDefault() {
        // answerForTest is still null here, so no paying answer is set for the submit.
        val vip = openVip()
        vip.findViewById<TextView>(R.id.tvSubmit).performClick()
        // The server's payment record shows that the submit went through before the page's state
        // is judged.
        Harness.waitUntil { server.lastPayment(StubServer.SEED_USER_ID) != null }
        // A fixed 1500 ms of wall-clock time is waited out after the payment appears. For example,
        // a payment seen at time t is judged after t + 1500, so a late finish or a late flag write
        // would be caught.
        val settle = System.currentTimeMillis() + 1500
        Harness.waitUntil { System.currentTimeMillis() > settle }
        assertFalse(vip.isFinishing)
        // Passes both when userIsVip was never stored and when it holds any value other than "0".
        assertFalse(kv.decodeString("userIsVip") == "0")
    }

    @Test
    fun planBoughtAndPaidWithTestAnswer() {
        // Set before openVip, so the answer is in place when the page submits.
        PayTask.answerForTest = mapOf("resultStatus" to "9000")
        val vip = openVip()
        vip.findViewById<TextView>(R.id.tvSubmit).performClick()
        // The page finishing shows that the answer was handled; the stored flag then reads "0",
        // the value the unpaid test asserts is never reached.
        Harness.waitUntil { vip.isFinishing }
        assertEquals("0", kv.decodeString("userIsVip"))
        // the server side of the payment: the tab then links to the records, which show the purchase
        assertTrue(server.markPaid(server.lastPayment(StubServer.SEED_USER_ID)))
        val main = memberTab()
        val link = main.findViewById<View>(R.id.tvBuyRecord)
        Harness.waitUntil { link.visibility == View.VISIBLE }
        assertEquals(listOf("续购", "立即购买"), planButtons(main)) // the plan held is renewed
        link.performClick()
        // The intent the record link started is reused to build BuyRecordActivity.
        val records = open(BuyRecordActivity::class.java, Harness.nextStarted(main))
        // The safe cast keeps waiting, instead of throwing, while the adapter is missing or of
        // another type; the one record is the payment just marked paid.
        Harness.waitUntil { (rows(records, R.id.mRecyclerView).adapter as? BaseQuickAdapter<*, *>)?.data?.size == 1 }
    }

    /**
     * Opens a fresh MyCouponsActivity as the seed user, moves its pager to the tab and returns the
     * CouponsFragment whose "type" argument equals that tab index; first throws if no such
     * fragment is attached.
     */
    private fun coupons(tab: Int): Pair<MyCouponsActivity, RecyclerView> {
        kv.encode("userId", StubServer.SEED_USER_ID)
        val activity = open(MyCouponsActivity::class.java)
        activity.findViewById<ViewPager>(R.id.mViewPager).currentItem = tab
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<CouponsFragment>()
            .first { it.arguments?.getInt("type") == tab }
        // The fragment's view may not exist yet, so the list is looked up only once it does.
        Harness.waitUntil { fragment.view?.findViewById<RecyclerView>(R.id.mRecyclerView) != null }
        return activity to fragment.view!!.findViewById(R.id.mRecyclerView)
    }

    @Test
    fun couponsPerStatus() {
        // Tab 0 holds the seed user's one unused coupon and tab 1 holds no used ones; each call
        // builds its own activity.
        val (_, unused) = coupons(0)
        Harness.waitUntil { (unused.adapter as BaseQuickAdapter<*, *>).data.size == 1 }
        val (_, used) = coupons(1)
        Harness.waitUntil { (used.adapter as BaseQuickAdapter<*, *>).data.isEmpty() }
    }

    /** A call to the server as the app makes it (form POST under user/). */
    private fun post(path: String, form: String) = Harness.post(server, path, form)

    @Test
    fun usingACouponOpensItsShopOrTheTab() {
        // Claims a second coupon for the seed user on the server before the list loads, so tab 0
        // shows two rows.
        post("activityUser/getConpons", "couponId=702&userId=1")
        val (activity, list) = coupons(0)
        // RecyclerView binds only rows in view, so each row is scrolled to and waited for before
        // its view holder is read.
        fun row(position: Int): View {
            list.scrollToPosition(position)
            Harness.waitUntil { list.findViewHolderForAdapterPosition(position) != null }
            return list.findViewHolderForAdapterPosition(position)!!.itemView
        }
        fun use(position: Int) = row(position).findViewById<View>(R.id.tvUseNow).performClick()
        // what each applies to, as the app names its scope code: the errand coupon, then the shop's
        fun scope(position: Int) = listOf(R.id.tvType, R.id.tvLimit).map { row(position).findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("跑腿劵", "仅限于减免平台找帮手跑腿费用"), scope(0))
        assertEquals(listOf("商家劵", "店内满¥25元可以抵用，仅限于此商家"), scope(1))
        use(0)
        // The errand coupon leads back to MainActivity; the shop coupon opens ShopDetailActivity
        // with its shop's id as a string extra.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        use(1)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ShopDetailActivity::class.java.name, next.component!!.className)
        assertEquals("101", next.getStringExtra("id"))
    }

    @Test
    fun deletingAUsedCoupon() {
        // an errand order takes the seeded errand coupon, which is then used
        post("orderRecord/addOrder", "userId=1&orderType=1&isUse=0&startLatitude=29.57&startLongitude=106.53&endLatitude=29.58&endLongitude=106.54")
        // The used tab is opened only after the order, so the coupon the order took is already
        // used when the tab loads.
        val (_, used) = coupons(1)
        // the row, then the list's load-more end
        Harness.waitUntil { (used.adapter as BaseQuickAdapter<*, *>).data.size == 1 && used.childCount > 0 }
        // the adapter keeps the row's only button (tvUseNow) invisible on this tab; the click is its handler's entry
        used.getChildAt(0).findViewById<View>(R.id.tvUseNow).performClick()
        Harness.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // tv_right is the dialog's confirming button; the wait that follows expects the row to
        // leave the adapter.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_right).performClick()
        Harness.waitUntil { (used.adapter as BaseQuickAdapter<*, *>).data.isEmpty() }
        // The server's raw answer for used coupons of user 1 must no longer contain the text 8001.
        assertFalse(post("userCoupon/getCoupon", "userId=1&couponStatusCode=1").contains("8001"))
    }
}
