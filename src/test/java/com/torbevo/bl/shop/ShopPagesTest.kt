/*
 * Opens shop 101 through ShopTestBase, waits for its header, then exercises what the shop page
 * shows and what it starts: the favourite toggle, coupon chips, call and chat intents, the
 * goods-type list, the other two tabs and the pages reached from tags, images and goods rows. Many
 * checks read a result twice, once on screen and once straight from the server through
 * ShopHarness.post, so a change that appears in the UI but never reaches the server still fails.
 * Pages inside the app are built from the last started intent with ShopHarness.follow, while
 * intents that leave the app are only inspected. The base class gives each test a fresh server, an
 * emptied cart and a saved address.
 */
package com.torbevo.bl.shop

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.activity.ImagePagerActivity
import com.flyco.tablayout.SlidingTabLayout
import com.tencent.mmkv.MMKV
import com.torbevo.bl.R
import com.torbevo.bl.shop.ShopHarness.post
import com.torbevo.bl.shop.ShopHarness.waitUntil
import com.torbevo.bl.start.Harness
import com.torbevo.bl.ui.ConversationActivity
import com.torbevo.bl.ui.DiscoverSettlementActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.ShopDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The shop page's header, its tabs and the pages it opens, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ShopPagesTest : ShopTestBase() {

    /**
     * Reads a TextView's current text; an id missing from that activity's layout fails with a null
     * error rather than an empty string.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Shop 101 with its header loaded (the goods tab then knows the shop). */
    private fun loaded(): Pair<ShopDetailActivity, RecyclerView> {
        val (shop, rv) = shop()
        // The goods rows can load before the header, so waiting for the shop name makes sure the
        // shop's own answer has arrived as well.
        waitUntil { text(shop, R.id.tvName) == "老街面馆" }
        return shop to rv
    }

    /**
     * Tab titles by position: 0 goods, 1 reviews, 2 shop info, as the tests below use them.
     */
    private fun tab(shop: ShopDetailActivity, i: Int) = shop.findViewById<SlidingTabLayout>(R.id.mTabLayout).getTitleView(i)

    /**
     * The server's raw answer for user 1's favourites, checked by substring.
     */
    private fun favourites() = post("userCollectionRecord/getCollectionRecord", "userId=1")

    @Test
    fun headerAndFavourite() {
        val (shop, _) = loaded()
        assertEquals("新客减3元", text(shop, R.id.newUserSub))
        // the shop and its details both write the lottery row, each in its own wording
        assertTrue(Regex("满30(\\.00)?抽奖[1一]次").matches(text(shop, R.id.tv_fullCjPrice)))
        // The sales text fills in after the name, so it is awaited separately.
        waitUntil { text(shop, R.id.tvInfo).startsWith("已售980") }
        val collect = shop.findViewById<View>(R.id.tvCollect)
        assertTrue(!collect.isSelected)
        collect.performClick()
        waitUntil { collect.isSelected }
        assertTrue("老街面馆" in favourites())
        // opened again, the shop shows as a favourite and a tap removes it
        val again = loaded().first.findViewById<View>(R.id.tvCollect)
        assertTrue(again.isSelected)
        again.performClick()
        waitUntil { !again.isSelected }
        assertTrue("老街面馆" !in favourites())
        // signed out, the tap asks for login
        MMKV.defaultMMKV().removeValueForKey("userId")
        collect.performClick()
        assertEquals(LoginActivity::class.java.name, Harness.nextStarted(shop).component!!.className)
    }

    @Test
    fun claimShopCouponChip() {
        val (shop, _) = loaded()
        val flow = shop.findViewById<ViewGroup>(R.id.couponflow)
        // The chip only exists once the coupon list has arrived; it is selected while claimable
        // and deselected once claimed.
        waitUntil { flow.findViewWithTag<View>("isGetConpons") != null }
        val chip = flow.findViewWithTag<View>("isGetConpons")
        assertEquals("5元优惠券", chip.findViewById<TextView>(R.id.mBondMoneyTv).text.toString())
        assertTrue(chip.isSelected)
        chip.performClick()
        waitUntil { !chip.isSelected }
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast())
        // The server itself now reports coupon 702 as claimed by user 1 ("data":1).
        assertTrue(post("activityUser/isGetConpon", "couponId=702&userId=1").contains("\"data\":1"))
    }

    @Test
    fun callAndChatWithTheShop() {
        // The IM token is stored before the shop opens, ahead of the chat tap.
        MMKV.defaultMMKV().encode("imToken", "token-1")
        val (shop, _) = loaded()
        shop.findViewById<View>(R.id.iv_call).performClick()
        // The dial intent carries the shop's phone number from its header data.
        assertEquals("tel:02300000101", shadowOf(shop).nextStartedActivity.data.toString())
        shop.findViewById<View>(R.id.iv_message).performClick()
        var chat: Intent? = null
        // The chat intent may be started after a delay, so it is polled for rather than read once.
        waitUntil { chat = shadowOf(shop).nextStartedActivity; chat != null }
        // The chat intent is addressed by URI rather than component, so it is resolved through the
        // package manager; the shop id and name ride as the targetId and title query parameters.
        assertEquals(ConversationActivity::class.java.name, chat!!.resolveActivity(RuntimeEnvironment.getApplication().packageManager).className)
        assertEquals(listOf("101", "老街面馆"), listOf("targetId", "title").map { chat!!.data!!.getQueryParameter(it) })
    }

    @Test
    fun goodsTypesLinkedToTheList() {
        val (shop, rv) = loaded()
        val types = shop.findViewById<RecyclerView>(R.id.rvGoodsType)
        // Shop 101 has exactly two goods types.
        waitUntil { types.childCount == 2 }
        assertEquals(listOf("招牌面", "小吃"), (0..1).flatMap { ShopHarness.texts(types.getChildAt(it)) })
        // Picking the second type selects it, deselects the first and brings that type's goods
        // into the list.
        types.getChildAt(1).performClick()
        waitUntil { types.getChildAt(1).findViewById<View>(R.id.tvText).isSelected }
        assertTrue(!types.getChildAt(0).findViewById<View>(R.id.tvText).isSelected)
        assertTrue("红糖糍粑" in ShopHarness.texts(rv))
    }

    @Test
    fun reviewsTab() {
        val (shop, _) = loaded()
        tab(shop, 1).performClick()
        val list = shop.findViewById<RecyclerView>(R.id.rv_comment)
        // The comment row and the business score come from separate answers, so both are awaited.
        waitUntil { list.childCount == 1 && text(shop, R.id.tv_businessScore).isNotEmpty() }
        assertTrue(ShopHarness.texts(list.getChildAt(0)).containsAll(listOf("汤很鲜", "谢谢光临")))
        assertEquals("4.6分", text(shop, R.id.tv_businessScore))
        assertTrue(shop.findViewById<View>(R.id.iv_commodityStar5).isShown)
        // The reviews tab title gains the review count.
        assertEquals("评价(1)", tab(shop, 1).text.toString())
    }

    @Test
    fun shopInfoTabWithFullScreenImage() {
        val (shop, _) = loaded()
        tab(shop, 2).performClick()
        val images = shop.findViewById<RecyclerView>(R.id.rvShopImages)
        waitUntil { images.childCount == 1 }
        // The shop-info tab reads name, phone, hours and address from the shop's data.
        assertEquals(listOf("老街面馆", "02300000101", "07:00-22:00", "北城路12号"),
            listOf(R.id.tvShopName, R.id.tvShopTell, R.id.tvDoBusiness, R.id.tvShopAddress).map { text(shop, it) })
        images.getChildAt(0).performClick()
        // The image viewer is started with a URL list holding exactly one entry, the shop's image.
        val viewer = Harness.nextStarted(shop)
        assertEquals(ImagePagerActivity::class.java.name, viewer.component!!.className)
        assertTrue(viewer.getStringArrayListExtra(ImagePagerActivity.URLS)!!.single().endsWith("m101_bg.png"))
    }

    @Test
    fun promotionsPage() {
        val (shop, _) = loaded()
        val tags = shop.findViewById<ViewGroup>(R.id.ll_discount_info)
        // Three tags: the shop coupon and two spend-and-save rules.
        waitUntil { tags.childCount == 3 }
        assertEquals(listOf("店铺券", "满30减5", "满50减10"), ShopHarness.texts(tags))
        tags.performClick()
        val page = ShopHarness.follow(shop)
        // Waits on the coupon line, which the promotions page fills from the server.
        waitUntil { text(page, R.id.mCouponTv).isNotEmpty() }
        assertEquals(listOf("老街面馆", "满30减5,满50减10", "领5元优惠券", "本店用户立减3.0元跑腿费", "平台新客享前三单减3元"),
            listOf(R.id.mShopNameTv, R.id.discount_tv, R.id.mCouponTv, R.id.mFreeRunTv, R.id.discount_tvx).map { text(page, it) })
    }

    @Test
    fun goodsDetailAddAndSettle() {
        val (shop, rv) = loaded()
        // A tap on the row itself, not its + button, opens the goods detail.
        row(rv, "小面").performClick()
        val detail = ShopHarness.follow(shop)
        waitUntil { text(detail, R.id.tv_commodityTitle) == "小面" }
        assertEquals("麻辣鲜香", text(detail, R.id.tv_commodityDescription))
        // Each + adds one 小面 at 10 元, so the page reads ¥10.00 and 1, then ¥20.00 and 2.
        for (n in 1..2) {
            detail.findViewById<View>(R.id.iv_add).performClick()
            waitUntil { text(detail, R.id.tv_price) == "¥${n * 10}.00" && text(detail, R.id.tv_number) == "$n" }
        }
        // The server's cart holds two, so the detail page writes to the same cart the shop uses.
        assertTrue("\"num\":2" in post("shoppingcar/getShoppingCar", "userId=1&merchandId=101"))
        detail.findViewById<View>(R.id.tv_settlement).performClick()
        assertEquals(DiscoverSettlementActivity::class.java.name, Harness.nextStarted(detail).component!!.className)
    }
}
