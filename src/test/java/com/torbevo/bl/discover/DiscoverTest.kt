/*
 * Drives the nearby tab of MainActivity under Robolectric against a seeded StubServer and checks
 * what each screen shows and starts: the shop list and its paging, banners, search, coupon claims,
 * timed coupon sessions, the lottery wheel, place changes, hot offers, notices and the after-order
 * lottery. setUp fixes the device location, accepts the privacy setting and grants location before
 * any activity is built; tearDown stops the server and clears the place kept in MApplication.
 * Robolectric records started activities without launching them, so tests open a started intent
 * themselves with open() or answer it with receiveResult. Waits poll the main looper instead of
 * sleeping on it.
 */
package com.torbevo.bl.discover

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.kt.baselib.activity.WebViewActivity
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.tencent.mmkv.MMKV
import com.torbevo.bl.R
import com.torbevo.bl.adapters.ActivityAdapter
import com.torbevo.bl.adapters.ShopAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.fragments.DiscoverFragment
import com.torbevo.bl.fragments.NationalDayFragment
import com.torbevo.bl.net.Api
import com.torbevo.bl.start.Harness
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.ShopDetailActivity
import com.torbevo.bl.ui.find.FindLotteryActivity
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedActivity
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedAddressActivity
import com.torbevo.bl.ui.nearby.PanelItemView
import com.torbevo.bl.ui.user.ChooseAddressActivity
import com.torbevo.bl.ui.user.BusinessJoinActivity
import com.torbevo.bl.ui.user.RiderJoinActivity
import com.torbevo.bl.views.SwipeRecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/** The 附近 tab: shop list, banners, search, coupons, 大额抢券 and the lottery, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DiscoverTest {
    /**
     * A new one for each test, started in setUp and stopped in tearDown.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        System.setProperty("amap.location", "29.575,106.53") // beside the seeded shops and area 1
        server = Harness.startServer()
        // Written before any activity is built, so MainActivity reads privacyPolicies as already
        // true.
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        // Granted on Robolectric's application, so location lookups run without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() {
        server.stop()
        MApplication.district = "" // a picked place would stay for the next test
        MApplication.lat = 0.0
        MApplication.lng = 0.0
    }

    /**
     * Builds the activity an intent names and takes it through setup() (create, start, resume,
     * visible), turning a recorded start into a live screen; the cast is unchecked because the
     * class comes from a name.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /**
     * Shop names in the list's ShopAdapter, or empty while the view, the list or the adapter is
     * not there yet, so it can be polled from the first frame.
     */
    private fun shops(f: DiscoverFragment): List<String?> =
        (f.view?.findViewById<SwipeRecyclerView>(R.id.mRecyclerView)?.recyclerView?.adapter as? ShopAdapter)?.data?.map { it.name } ?: emptyList()

    /** MainActivity on its first tab, 附近, once the located shop list came. */
    private fun nearby(): Pair<MainActivity, DiscoverFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var f: DiscoverFragment? = null
        // Waits for the fragment and a non-empty list together, because the fragment exists before
        // the located list arrives.
        Harness.waitUntil(20000) {
            f = main.supportFragmentManager.fragments.filterIsInstance<DiscoverFragment>().firstOrNull()
            f != null && shops(f!!).isNotEmpty()
        }
        return main to f!!
    }

    /**
     * Runs the main looper for ms of wall time, moving its clock on by step each pass. With the
     * default ZERO step only tasks already due run, so delayed timers do not move ahead. The extra
     * 4000 ms keeps waitUntil from timing out before the deadline is reached.
     */
    private fun settle(ms: Long, step: Duration = Duration.ZERO) {
        val end = System.currentTimeMillis() + ms
        Harness.waitUntil(ms + 4000) { shadowOf(Looper.getMainLooper()).idleFor(step); System.currentTimeMillis() > end }
    }

    @Test
    fun shopListFirstPageByDistanceAndBySales() {
        // Nine copies plus the seeded shops make 12; a 10-row first page leaves 2 for page 2.
        server.copyShop("103", 9) // 12 shops: two pages
        val (_, f) = nearby()
        Harness.waitUntil { shops(f).size == 10 }
        assertEquals("老街面馆", shops(f)[0]) // nearest first
        assertFalse("邻家超市" in shops(f)) // the farthest is on page 2
        // Sorting by sales reloads page 1; shop 103 and its nine copies are exactly ten, so they
        // fill it.
        f.requireView().findViewById<View>(R.id.tvSellRank).performClick()
        Harness.waitUntil { shops(f).size == 10 && shops(f).all { it!!.startsWith("邻家超市") } } // 1290 sold each
        f.requireView().findViewById<View>(R.id.tvDistanceRank).performClick()
        Harness.waitUntil { shops(f).size == 10 && shops(f)[0] == "老街面馆" }
        // the list's end asks page 2, which is appended; its short page ends the paging
        f.requireView().findViewById<SwipeRecyclerView>(R.id.mRecyclerView).recyclerView.scrollBy(0, 100_000)
        Harness.waitUntil { shops(f).size == 12 }
        assertEquals("邻家超市", shops(f)[11])
        // Leaves time for a further load-more to land, so the page check below would see it if one
        // were sent.
        Harness.settle(500)
        // The fragment's private page field, read by reflection, must still be 2: the 2-row page
        // ended the paging with no page 3 asked.
        assertEquals(2, DiscoverFragment::class.java.getDeclaredField("page").apply { isAccessible = true }.get(f))
    }

    @Test
    fun bannerOpensByJumpWayBehindLogin() {
        val (main, f) = nearby()
        val banner = f.requireView().findViewById<ViewGroup>(R.id.mBannerLayout)
        // Four banners are seeded, and the checks below depend on their order.
        Harness.waitUntil { banner.childCount == 4 }
        // Before login a banner tap leads to LoginActivity instead of its target.
        banner.getChildAt(1).performClick()
        assertEquals(LoginActivity::class.java.name, Harness.nextStarted(main).component!!.className)
        Harness.loginSeedUser(server)
        // One entry per banner with whatever its tap started; nextStartedActivity is null where
        // nothing was started.
        val opened = (0..3).map { banner.getChildAt(it).performClick(); shadowOf(main).nextStartedActivity }
        assertNull(opened[0]) // jumpWay 1 leads nowhere
        assertEquals(RiderJoinActivity::class.java.name, opened[1].component!!.className)
        assertEquals(ShopDetailActivity::class.java.name, opened[2].component!!.className)
        // The shop banner hands the shop over by its id in the id extra.
        assertEquals("102", opened[2].getStringExtra("id"))
        assertEquals(BusinessJoinActivity::class.java.name, opened[3].component!!.className)
    }

    @Test
    fun searchByNameAndWithEmptyName() {
        Harness.loginSeedUser(server)
        val (main, f) = nearby()
        f.requireView().findViewById<View>(R.id.tvSearch).performClick()
        // The search screen is built from the intent the tap recorded.
        val search = open<Activity>(Harness.nextStarted(main))
        val box = search.findViewById<EditText>(R.id.et_keywords)
        val rows = search.findViewById<RecyclerView>(R.id.rv_search)
        box.setText("面馆")
        // Typing alone runs the search, with no button tap; one seeded shop matches.
        Harness.waitUntil { rows.childCount == 1 }
        rows.getChildAt(0).performClick()
        assertEquals("101", Harness.nextStarted(search).getStringExtra("id"))
        // An empty keyword leaves the list empty even with the search button pressed and a second
        // to answer.
        box.setText("")
        search.findViewById<View>(R.id.tv_search).performClick()
        settle(1000)
        assertEquals(0, rows.adapter!!.itemCount)
        // A word no shop has brings the empty-state text instead of rows.
        box.setText("火锅")
        Harness.waitUntil { search.findViewById<TextView>(R.id.tv_empty).text.toString() == "没有找到相关店铺" }
    }

    @Test
    fun couponClaimedOnceNotTwice() {
        Harness.loginSeedUser(server)
        val (main, f) = nearby()
        f.requireView().findViewById<View>(R.id.mGetCouponIv).performClick()
        val intent = Harness.nextStarted(main)
        // Both screens load before either one claims, so the second still offers the coupon and
        // its later claim must be refused by the server.
        val screens = List(2) { open<Activity>(intent) } // the second still shows the coupon unclaimed
        fun button(a: Activity): Button {
            val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
            // Waits for three rows; the button under test is in row 1.
            Harness.waitUntil { rv.childCount == 3 }
            return rv.getChildAt(1).findViewById(R.id.btn_collar)
        }
        assertEquals("立即领取", button(screens[1]).text.toString())
        button(screens[0]).performClick()
        // After a good claim the button changes its text and is disabled, so it cannot be tapped
        // twice.
        Harness.waitUntil { button(screens[0]).text.toString() == "已领取" }
        assertFalse(button(screens[0]).isEnabled)
        button(screens[1]).performClick()
        // The second screen's stale button sends a claim that fails and toasts.
        Harness.waitUntil { ShadowToast.getTextOfLatestToast() == "领取失败" }
    }

    /**
     * Finds the NationalDayFragment whose posation argument equals i and waits until its coupon
     * list shows one row; v is read afresh on every poll because the pager can rebuild its pages.
     */
    private fun session(day: Activity, i: Int): View {
        var v: View? = null
        Harness.waitUntil {
            v = (day as android.support.v4.app.FragmentActivity).supportFragmentManager.fragments.filterIsInstance<NationalDayFragment>()
                .firstOrNull { it.arguments!!.getInt("posation") == i }?.view
            v?.findViewById<RecyclerView>(R.id.rvQuan)?.childCount == 1
        }
        return v!!
    }

    @Test
    fun grabWhileSessionRunsNotAfterItEnds() {
        Harness.loginSeedUser(server)
        val (main, f) = nearby()
        Harness.waitUntil { f.requireView().findViewById<View>(R.id.relImg).visibility == View.GONE } // area 1 found
        // Today's date on the device, so the times set on the server fall inside today's sessions.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        server.setTime("$today 09:59:40") // 早场 00:00-10:00 runs 20 s more
        f.requireView().findViewById<View>(R.id.ivGo).performClick()
        val intent = Harness.nextStarted(main)
        assertEquals("1", intent.getStringExtra("areaId"))
        val early = session(open(intent), 0)
        val time = early.findViewById<TextView>(R.id.tvTime)
        // A countdown that starts with 00:00: has under a minute left, which fits the 20 s set.
        Harness.waitUntil { time.text.startsWith("00:00:") }
        val first = time.text.toString()
        // Plain string order works because both texts share the fixed-width 00:00:ss form.
        Harness.waitUntil(4000) { time.text.toString() < first } // counting down
        val coupon = early.findViewById<RecyclerView>(R.id.rvQuan).getChildAt(0)
        coupon.performClick()
        Harness.waitUntil { coupon.findViewById<View>(R.id.relBgyl).visibility == View.VISIBLE } // taken
        // 10:01:30 is past the early session's end; a new screen from the same intent reads the
        // new time.
        server.setTime("$today 10:01:30")
        val later: Activity = open(intent)
        val over = session(later, 0)
        Harness.waitUntil { over.findViewById<TextView>(R.id.tvTime).text.toString() == "抢购结束" }
        assertEquals(1, later.findViewById<ViewPager>(R.id.pager).currentItem) // 午场 is the one running
        over.findViewById<RecyclerView>(R.id.rvQuan).getChildAt(0).performClick()
        assertEquals("该活动已结束", ShadowToast.getTextOfLatestToast())
    }

    // A session that ends while its page stays open is over there too: a coupon tap sends no claim and says it has ended.
    @Test
    fun sessionEndingOnTheOpenPageTakesNoMoreTaps() {
        Harness.loginSeedUser(server)
        val (main, f) = nearby()
        Harness.waitUntil { f.requireView().findViewById<View>(R.id.relImg).visibility == View.GONE } // area 1 found
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        server.setTime("$today 09:59:48") // 早场 00:00-10:00 runs 12 s more
        val over = System.currentTimeMillis() + 15000 // past its end and the countdown's last second
        f.requireView().findViewById<View>(R.id.ivGo).performClick()
        val day: Activity = open(Harness.nextStarted(main))
        Harness.waitUntil { session(day, 0).findViewById<TextView>(R.id.tvTime).text.startsWith("00:00:") } // counting down
        // Waits on wall-clock time, up to 20 s, until over has passed.
        Harness.waitUntil(20000) { System.currentTimeMillis() > over }
        // Cleared so only a toast raised by the tap below can meet the check.
        ShadowToast.reset()
        session(day, 0).findViewById<RecyclerView>(R.id.rvQuan).getChildAt(0).performClick()
        Harness.settle(1500) // a claim sent would be answered
        assertEquals("该活动已结束", ShadowToast.getTextOfLatestToast())
        assertFalse(Harness.post(server, "userCoupon/getCoupon", "userId=1&couponStatusCode=0").contains("\"couponId\":\"705\"")) // not claimed (705 is in all 3 sessions)
    }

    /**
     * Waits for the wheel's background, which comes with the prizes, then taps its second child to
     * start a draw.
     */
    private fun draw(lottery: Activity) {
        val wheel = lottery.findViewById<ViewGroup>(R.id.wsv_lottery)
        Harness.waitUntil { wheel.background != null } // the 8 prizes came
        wheel.getChildAt(1).performClick()
    }

    @Test
    fun lotteryDrawWithinTheUsersDrawsThenRefused() {
        Harness.loginSeedUser(server) // one draw (terraceLottery 1)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tab 1 starts FindLotteryActivity rather than showing a page in place, as the check below
        // shows; its intent can take up to 20 s.
        main.switchTab(1)
        val intent = Harness.nextStarted(main, 20000)
        assertEquals(FindLotteryActivity::class.java.name, intent.component!!.className)
        val lottery: Activity = open(intent)
        draw(lottery)
        // Moves the looper on 200 ms per pass so the wheel's animation runs; the screen finishing
        // marks the draw as done.
        Harness.waitUntil(15000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); lottery.isFinishing }
        // The toast text is also the assertion message, so a mismatch shows what was toasted.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches(Regex("\\d+元通用券")))
        // The seed user's one draw is used, so a second screen gets a refusal: it stays open and
        // shows no toast through 4 s of advanced clock.
        val again: Activity = open(intent)
        ShadowToast.reset()
        draw(again)
        settle(4000, Duration.ofMillis(200))
        assertFalse(again.isFinishing) // refused: the wheel does not turn
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun placePickedReloadsTheListAroundIt() {
        val (main, f) = nearby()
        f.requireView().findViewById<View>(R.id.iv_changeLocation).performClick()
        val picker = Harness.nextStarted(main)
        assertEquals(ChooseAddressActivity::class.java.name, picker.component!!.className)
        // Answers the picker as ChooseAddressActivity would, with a PoiItem under the data extra;
        // from that point the shop that was farthest is now nearest.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("data", PoiItem("p", LatLonPoint(29.524, 106.561), "南坪", "")))
        Harness.waitUntil { shops(f).firstOrNull() == "邻家超市" } // now the nearest
        assertEquals("南坪", f.requireView().findViewById<TextView>(R.id.tvAddressView).text.toString())
    }

    @Test
    fun hotOffersAndBestSellersOpenTheirListsAndShops() {
        Harness.loginSeedUser(server)
        val (main, f) = nearby()
        val v = f.requireView()
        val grid = v.findViewById<RecyclerView>(R.id.rv_jxxlsj)
        // Waits for six best sellers and for the hot-offer row to show before tapping.
        Harness.waitUntil { grid.adapter!!.itemCount == 6 && v.findViewById<View>(R.id.rl_tjbp).visibility == View.VISIBLE }
        grid.getChildAt(0).performClick()
        assertEquals("103", Harness.nextStarted(main).getStringExtra("id")) // best seller first
        // Taps a more link, opens the list it starts, waits for count items in the adapter with at
        // least one laid out, and checks the shop id that the first row opens.
        fun more(more: Int, list: Int, count: Int, first: String) {
            v.findViewById<View>(more).performClick()
            val screen = open<Activity>(Harness.nextStarted(main))
            val rows = screen.findViewById<RecyclerView>(list)
            Harness.waitUntil { rows.adapter!!.itemCount == count && rows.childCount > 0 }
            rows.getChildAt(0).performClick()
            assertEquals(first, Harness.nextStarted(screen).getStringExtra("id"))
        }
        more(R.id.tv_tjbpMore, R.id.rv_tjbp, 3, "102") // 3 goods below their original price, the first in 102
        more(R.id.tv_xlsjMore, R.id.rv_xlsj, 7, "103") // all 7 by sales, the first in 103
    }

    @Test
    fun unreadDotAndActivityCenterOpensANoticeAsH5() {
        Harness.loginSeedUser(server)
        val (main, f) = nearby()
        val v = f.requireView()
        Harness.waitUntil { v.findViewById<View>(R.id.tvStateView).visibility == View.VISIBLE } // 3 notices unread
        v.findViewById<View>(R.id.tvGiftView).performClick()
        val center = open<Activity>(Harness.nextStarted(main))
        val rows = center.findViewById<RecyclerView>(R.id.mRecyclerView)
        Harness.waitUntil { (rows.adapter as ActivityAdapter).data.size == 1 } // and the load-more footer
        assertEquals("周三会员日", rows.getChildAt(0).findViewById<TextView>(R.id.tvContent).text.toString())
        rows.getChildAt(0).performClick()
        val h5 = Harness.nextStarted(center)
        assertEquals(WebViewActivity::class.java.name, h5.component!!.className)
        // The H5 address is HTML_URL formatted with 6, plus query parameters for notice id 3,
        // isStart and pushId.
        assertEquals(Api.HTML_URL.format("6") + "&id=3&isStart=1&pushId=1", h5.getStringExtra("url"))
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById<View>(R.id.tvCheck).visibility) // unread when it came
        shadowOf(center).receiveResult(h5, Activity.RESULT_CANCELED, null)
        Harness.waitUntil { rows.getChildAt(0)?.findViewById<View>(R.id.tvCheck)?.visibility == View.GONE } // reloaded: now read
    }

    @Test
    fun orderLotteryStopsOnAThingThenItsAddressIsSent() {
        Harness.loginSeedUser(server)
        server.onlyPrize("15") // 饮品一杯 (16), sent by post, 5th of the shop's 8
        // Places an order straight through Api and marks it paid on the server, so the done screen
        // can be opened for a paid order without a payment flow.
        val order = JSONObject(Api.get().post("user/orderRecord/addOrder", mapOf("userId" to "1", "orderType" to "1", "isUse" to "0",
            "startLatitude" to "29.57", "startLongitude" to "106.53", "endLatitude" to "29.58", "endLongitude" to "106.54")).blockingFirst().string())
        val id = order.getJSONObject("data").getString("id")
        assertTrue(server.markPaid(id))
        // Opened directly with the business, the order and CAN_LOTTERY set, as the app would pass
        // them.
        val done: Activity = open(Intent(RuntimeEnvironment.getApplication(), NearbySuccessfullyOrderedActivity::class.java)
            .putExtra("BUSINESS_ID", "101").putExtra("ORDER_ID", id).putExtra("CAN_LOTTERY", true))
        var next: Intent? = null
        // Moves the looper on 100 ms per pass until the draw ends and the screen starts its next
        // activity.
        Harness.waitUntil(15000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); next = shadowOf(done).nextStartedActivity; next != null }
        val panel = done.findViewById<ViewGroup>(R.id.lmpv_lottery)
        // Reads the 3x3 panel row by row; children that are not PanelItemView drop out, leaving
        // the shop's eight prize cells.
        val cells = (0..2).flatMap { r -> (0..2).map { (panel.getChildAt(r) as ViewGroup).getChildAt(it) } }.filterIsInstance<PanelItemView>()
        // Only index 4, the fifth prize cell, lost its overlay: the panel stopped on the one prize
        // the server allows.
        assertEquals(listOf(4), cells.indices.filter { cells[it].findViewById<View>(R.id.overlay).visibility != View.VISIBLE })
        assertEquals("16", cells[4].findViewById<TextView>(R.id.tv_presentName).text.toString())
        assertEquals(NearbySuccessfullyOrderedAddressActivity::class.java.name, next!!.component!!.className)
        val claim: Activity = open(next!!)
        claim.findViewById<EditText>(R.id.et_name).setText("张三")
        claim.findViewById<EditText>(R.id.et_mobile).setText("1380000000")
        claim.findViewById<EditText>(R.id.et_address).setText("北城路8号")
        claim.findViewById<View>(R.id.tv_submit).performClick()
        // A 10-digit mobile is refused on the screen, before the submit goes out.
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast())
        claim.findViewById<EditText>(R.id.et_mobile).setText("13800000001")
        claim.findViewById<View>(R.id.tv_submit).performClick()
        var popup: android.widget.PopupWindow? = null
        // The success popup is found through the application shadow's latest PopupWindow.
        Harness.waitUntil { popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow; popup?.isShowing == true }
        popup!!.contentView.findViewById<View>(R.id.tv_browse).performClick()
        assertEquals(MainActivity::class.java.name, Harness.nextStarted(claim).component!!.className)
        val again = JSONObject(Api.get().post("user/userActivity/insertAddressForLuckyDraw", mapOf("couponId" to next!!.getStringExtra("COUPON_ID"),
            "name" to "张三", "phone" to "13800000001", "address" to "北城路8号")).blockingFirst().string())
        assertEquals("已填写过收货地址", again.getString("message")) // the server kept the address
    }
}
