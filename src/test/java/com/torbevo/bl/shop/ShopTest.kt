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

/** Issue 9: a shop's goods, the cart and checkout against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ShopTest : ShopTestBase() {

    /** A cart of 小面 and 牛肉面 (25 元) taken to checkout. */
    private fun checkout(): DiscoverSettlementActivity {
        val (shop, rv) = shop()
        addPlain(shop, rv, "小面", listOf("小面x1"))
        addWithSpec(shop, rv)
        waitUntil { shop.findViewById<TextView>(R.id.tvSettlement).text.toString() == "结算" }
        pause(1500)
        shop.findViewById<View>(R.id.tvSettlement).performClick()
        val pay = ShopHarness.follow(shop) as DiscoverSettlementActivity
        // the saved address is offered; taking it asks for the delivery quote
        val tip = pay.headerView.findViewById<View>(R.id.addrTips)
        waitUntil { tip.isShown && tip.tag != null }
        tip.performClick()
        waitUntil { pay.findViewById<TextView>(R.id.tvPriceView).text.isNotEmpty() }
        return pay
    }

    private fun price(pay: DiscoverSettlementActivity) = pay.findViewById<TextView>(R.id.tvPriceView).text.toString().toDouble()

    @Test
    fun quoteForDeliveryAndSelfPickupAndTheCouponPicked() {
        val pay = checkout()
        waitUntil { pay.coupons.isNotEmpty() || pay.footerView.findViewById<TextView>(R.id.tvCouponPrice1).text.isNotEmpty() }
        pause()
        val delivery = price(pay)
        val fee = pay.footerView.findViewById<TextView>(R.id.tvDeliveryPrice1)
        assertEquals(View.VISIBLE, fee.visibility)
        println("== delivery $delivery fee ${fee.text} coupon ${pay.footerView.findViewById<TextView>(R.id.tvCouponPrice1).text} picked ${pay.coupons.filter { it.isSelected }.map { it.id + ":" + it.money }}")
        pay.findViewById<View>(R.id.tvSelf).performClick()
        waitUntil { price(pay) != delivery }
        assertEquals(View.GONE, fee.visibility)
        assertTrue(price(pay) < delivery)
        pay.findViewById<View>(R.id.tvDelivery).performClick()
        waitUntil { price(pay) == delivery }
    }

    @Test
    fun placingTheOrderOpensThePayDialog() {
        val pay = checkout()
        pause()
        // self-pickup places the order straight away (delivery first asks the map's route service)
        pay.findViewById<View>(R.id.tvSelf).performClick()
        pause()
        pay.findViewById<View>(R.id.tvCreateOrder).performClick()
        waitUntil { pay.supportFragmentManager.findFragmentByTag("pay")?.view?.isShown == true }
        val dialog = pay.supportFragmentManager.findFragmentByTag("pay")!!
        assertEquals(pay.findViewById<TextView>(R.id.tvPriceView).text.toString() + "元", dialog.view!!.findViewById<TextView>(R.id.tvPrice).text.toString())
    }
}
