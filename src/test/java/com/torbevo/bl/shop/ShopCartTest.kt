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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The cart of a shop against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ShopCartTest : ShopTestBase() {

    @Test
    fun cartAddWithAndWithoutSpecsSubtractClearAndTotals() {
        val (shop, rv) = shop()
        val settle = shop.findViewById<TextView>(R.id.tvSettlement)
        addPlain(shop, rv, "小面", listOf("小面x1"))
        // Polled rather than read at once, because the total is set some time after the tap.
        waitUntil { shop.allPrice == 10.0 }
        // below the 15 minimum the settle button stays off
        assertEquals("¥15起送", settle.text.toString())
        assertTrue(!settle.isEnabled)
        // the goods rows follow the cart at most once a second
        pause()
        addWithSpec(shop, rv) { picker -> // the goods price plus the first size's (15 + 0); + within the stock
            picker.findViewById<View>(R.id.iv_add).performClick()
            // The + takes the picker to 2 and the − at the next step brings it back to 1, so the
            // cart gains a single 牛肉面 at 15.
            assertEquals(listOf("¥15.00", "库存: 99", "2"), listOf(R.id.tv_specificationNowPrice, R.id.tv_specificationStock, R.id.tv_number)
                .map { picker.findViewById<TextView>(it).text.toString() })
            picker.findViewById<View>(R.id.iv_down).performClick()
        }
        waitUntil { lines(shop).size == 2 }
        waitUntil { settle.text.toString() == "结算" }
        // A tolerance is needed because the total is a double sum; here 10 + 15 = 25.
        assertEquals(10.0 + 15.0, shop.allPrice, 0.001)
        // the goods rows take the cart's counts after a refresh
        waitUntil { row(rv, "小面").findViewById<View>(R.id.iv_reduce).isShown }
        // At a count of 1, reducing removes the line altogether, so only the 牛肉面 line is left.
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
        // Two 牛肉面 at 15 each give 30.
        assertEquals(30.0, shop.allPrice, 0.001)
        sheet.contentView.findViewById<View>(R.id.ll_clear).performClick()
        // After clearing, the total drops to 0 and the count badge is hidden.
        waitUntil { shop.allPrice == 0.0 && !shop.findViewById<View>(R.id.tvCount).isShown }
        assertEquals("¥0.00", shop.findViewById<TextView>(R.id.tvAllPrice).text.toString())
    }

    /** Under the minimum (shop 103, 起送 30) the open cart sheet follows + on its line: its total is the cart's. */
    @Test
    fun openSheetFollowsTheCartUnderTheMinimum() {
        val shop = ShopHarness.open(ShopDetailActivity::class.java, "id" to "103")
        val rv = shop.findViewById<RecyclerView>(R.id.rvGoodsList)
        waitUntil { rv.childCount > 0 }
        addPlain(shop, rv, "矿泉水", listOf("矿泉水x1"))
        shop.findViewById<View>(R.id.tvShopCart).performClick()
        val sheet = popup()!!
        waitUntil { sheet.isShowing }
        val cartList = sheet.contentView.findViewById<RecyclerView>(R.id.rv_shopCart)
        waitUntil { cartList.childCount == 1 }
        cartList.getChildAt(0).findViewById<View>(R.id.tv_addCart).performClick()
        waitUntil { lines(shop) == listOf("矿泉水x2") }
        // Two 矿泉水 come to ¥4.00. That is still under the 30 minimum, yet the open sheet shows the
        // new total.
        assertEquals("¥4.00", sheet.contentView.findViewById<TextView>(R.id.tv_price).text.toString())
    }
}
