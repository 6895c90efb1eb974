package com.torbevo.bl.shop

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.torbevo.bl.R
import com.torbevo.bl.shop.ShopHarness.waitUntil
import com.torbevo.bl.ui.DiscoverSettlementActivity
import com.torbevo.bl.ui.ShopDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Issue 9: the cart of a shop against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ShopCartTest {

    @Before
    fun setUp() {
        ShopHarness.start()
        ShopHarness.post("shoppingcar/emptyShoppingCar", "userId=1&merchandId=101")
        if (!ShopHarness.post("userAddress/getAddress", "userId=1").contains("userAddressId"))
            ShopHarness.post("userAddress/add", "userId=1&name=%E5%BC%A0%E4%B8%89&telephoneNumber=13800000001&locationAddress=%E5%8C%97%E5%9F%8E%E8%B7%AF,%E6%B1%9F%E5%8C%97&detailedAddress=8%E5%8F%B7&latitude=29.58&longitude=106.54")
    }

    @After
    fun tearDown() = ShopHarness.server.stop()

    private fun pause(ms: Long = 1200) { val end = System.currentTimeMillis() + ms; waitUntil { System.currentTimeMillis() > end } }

    private fun row(rv: RecyclerView, name: String): View {
        for (i in 0 until rv.adapter!!.itemCount) {
            rv.scrollToPosition(i); pause(50)
            (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { name in ShopHarness.texts(it) }?.let { return it }
        }
        throw AssertionError("no row $name")
    }

    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    private fun lines(shop: ShopDetailActivity) = shop.shopCartData?.data?.shoppingList?.map { "${it.goodsName}x${it.num}" } ?: emptyList()

    /** Shop 101 open on its goods tab (起送 15). */
    private fun shop(): Pair<ShopDetailActivity, RecyclerView> {
        val shop = ShopHarness.open(ShopDetailActivity::class.java, "id" to "101")
        val rv = shop.findViewById<RecyclerView>(R.id.rvGoodsList)
        waitUntil { rv.childCount > 0 }
        return shop to rv
    }

    private fun addPlain(shop: ShopDetailActivity, rv: RecyclerView, name: String, expect: List<String>) {
        row(rv, name).findViewById<View>(R.id.iv_add).performClick()
        waitUntil { lines(shop) == expect }
    }

    /** Adds 牛肉面 through the spec picker with its first size preselected. */
    private fun addWithSpec(shop: ShopDetailActivity, rv: RecyclerView) {
        row(rv, "牛肉面").findViewById<View>(R.id.iv_add).performClick()
        waitUntil { popup()?.isShowing == true }
        popup()!!.contentView.findViewById<View>(R.id.tv_sure).performClick()
    }

    @Test
    fun cartAddWithAndWithoutSpecsSubtractClearAndTotals() {
        val (shop, rv) = shop()
        val settle = shop.findViewById<TextView>(R.id.tvSettlement)
        addPlain(shop, rv, "小面", listOf("小面x1"))
        waitUntil { shop.allPrice == 10.0 }
        // below the 15 minimum the settle button stays off
        assertEquals("¥15起送", settle.text.toString())
        assertTrue(!settle.isEnabled)
        addWithSpec(shop, rv)
        waitUntil { lines(shop).size == 2 }
        waitUntil { settle.text.toString() == "结算" }
        assertEquals(10.0 + 15.0, shop.allPrice, 0.001)
        // the goods rows take the cart's counts after a refresh
        waitUntil { row(rv, "小面").findViewById<View>(R.id.iv_reduce).isShown }
        row(rv, "小面").findViewById<View>(R.id.iv_reduce).performClick()
        waitUntil { lines(shop) == listOf("牛肉面x1") }
        // the cart sheet: + on its line, then clear
        shop.findViewById<View>(R.id.tvShopCart).performClick()
        val sheet = popup()!!
        waitUntil { sheet.isShowing }
        val cartList = sheet.contentView.findViewById<RecyclerView>(R.id.rv_shopCart)
        waitUntil { cartList.childCount == 1 }
        cartList.getChildAt(0).findViewById<View>(R.id.tv_addCart).performClick()
        waitUntil { lines(shop) == listOf("牛肉面x2") }
        assertEquals(30.0, shop.allPrice, 0.001)
        sheet.contentView.findViewById<View>(R.id.ll_clear).performClick()
        waitUntil { shop.allPrice == 0.0 && !shop.findViewById<View>(R.id.tvCount).isShown }
        assertEquals("¥0.00", shop.findViewById<TextView>(R.id.tvAllPrice).text.toString())
    }

}
