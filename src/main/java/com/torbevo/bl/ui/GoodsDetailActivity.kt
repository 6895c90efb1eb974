/*
 * Shows one goods item with a quantity picker and a cart bar, keeping a local cart list (mGoods)
 * in step with the item on screen (mGood). Intent extras seed the cart, the item and the shop.
 * Each quantity change updates the matching cart entry, broadcasts the changed item locally, then
 * recomputes the badge and total. The cart icon and total open ShopCartDialog over entries with a
 * positive count. Settling either hands the cart back to the caller when type is 1 or opens
 * DiscoverSettlementActivity, whose result code 12 closes this screen too.
 */
package com.torbevo.bl.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewCompat
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.beans.Goods
import com.torbevo.bl.beans.Shop
import com.torbevo.bl.dialogs.ShopCartDialog
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.utils.GlideUtils
import com.torbevo.bl.views.CartNumberView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class GoodsDetailActivity : BaseActivity() {

    /**
     * Read lazily from the "type" extra, defaulting to 0; 1 makes settlement return the cart to
     * the caller instead of opening a settlement screen.
     */
    private val type by lazy { intent.getIntExtra("type", 0) }
    private var mGood: Goods? = null
    /**
     * Cart entries for the shop; entries whose count drops to 0 stay in the list and are filtered
     * out only when the dialog opens or settlement runs.
     */
    private val mGoods = arrayListOf<Goods>()
    private var shop: Shop? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_detail)
        findViewById<TextView>(R.id.tv_oldPrice).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        ViewCompat.setElevation(findViewById<RelativeLayout>(R.id.rlBottom), dip(5).toFloat())
        getImmersionBar()
                .statusBarColor(android.R.color.transparent)
                .titleBar(findViewById<RelativeLayout>(R.id.rlTitleLayout))
                .init()
        ViewCompat.setElevation(findViewById<RelativeLayout>(R.id.rlBottom), dip(5).toFloat())
        findViewById<TextView>(R.id.tvBack).setOnClickListener { onBackPressed() }
        // If the shown item is already in the cart, that entry becomes mGood so both refer to one
        // object; otherwise mGood itself gets the count and is appended. E.g. item id 7 not in the
        // cart and num 2 gives mGood.count = 2, and mGoods now holds it.
        findViewById<CartNumberView>(R.id.cartNumView).setOnNumberChangeListener { num, _, _ ->
            mGoods.find { it.id == mGood?.id }?.also {
                it.count = num
                mGood = it
            } ?: mGood?.also {
                it.count = num
                mGoods.add(it)
            }
            changeNotify(mGood)
            onNumberChange()
        }
        // Shared by the cart icon and the total price; does nothing when no entry has a positive
        // count. Dialog code -3 reruns the totals, and -4 broadcasts the changed item.
        val listener = View.OnClickListener {
            val list = mGoods.filter { it.count > 0 }
            if (list.isEmpty()) return@OnClickListener
            ShopCartDialog().withArguments("data" to list, "shop" to shop, "type" to type).apply {
                setDialogListener { code, goods ->
                    when (code) {
                        -3 -> onNumberChange()
                        -4 -> changeNotify(goods)
                    }
                }
            }.show(supportFragmentManager, "cart")
        }
        findViewById<TextView>(R.id.tvShopCart).setOnClickListener(listener)
        findViewById<TextView>(R.id.tvAllPrice).setOnClickListener(listener)
        findViewById<TextView>(R.id.tvSettlement).setOnClickListener {
            val list = mGoods.filter { it.count > 0 }
            if (list.isEmpty()) return@setOnClickListener
            // Settlement also needs a shop; without one the tap is ignored.
            val shop = shop ?: return@setOnClickListener
            if (type == 1) {
                val intent = Intent().also {it ->
                    it.putExtra("shop", shop)
                    it.putParcelableArrayListExtra("goods", ArrayList(list))
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                startActivityForResult<DiscoverSettlementActivity>(0, "data" to list, "shop" to shop)
            }
        }
        // The cart is seeded before the item is read, so onNumberChange below can copy the cart's
        // count onto mGood.
        mGoods.clear()
        if (intent.hasExtra("goods")) {
            val goods = intent.getParcelableArrayListExtra<Goods>("goods")
            if (!goods.isNullOrEmpty()) {
                mGoods.addAll(goods)
            }
        }
        if (intent.hasExtra("data")) {
            mGood = intent.getParcelableExtra("data")
            refreshUI()
        }
        if (intent.hasExtra("shop")) {
            shop = intent.getParcelableExtra<Parcelable>("shop") as Shop
        }
        onNumberChange()
        showDialog()
        getData()
    }

    /**
     * Does nothing while mGood is null; the picker is set from the item's current count.
     */
    private fun refreshUI() {
        mGood?.also { it ->
            GlideUtils.showImageView5(this, it.image, findViewById<SimpleDraweeView>(R.id.imageView))
            findViewById<TextView>(R.id.tvName).text = it.name
            findViewById<TextView>(R.id.tvPrice).text = "¥" + format(it.goodsPrice, "#0.00")
            findViewById<CartNumberView>(R.id.cartNumView).setNumber(it.count)
        }
    }

    @SuppressLint("SetTextI18n")
    internal fun onNumberChange() {
        var price = 0.0
        var num = 0
        mGoods.forEach {
            if (it.id == mGood?.id) {
                mGood?.count = it.count
            }
            if (it.count > 0) {
                num++
                price += it.goodsPrice * it.count
            }
        }
        refreshUI()
        findViewById<TextView>(R.id.tvShopCart).isSelected = num > 0
        findViewById<TextView>(R.id.tvCount).text = (if (num > 99) 99 else num).toString()
        if (num > 0) {
            findViewById<TextView>(R.id.tvCount).visible()
        } else {
            findViewById<TextView>(R.id.tvCount).gone()
        }
        if (price <= 0) {
            findViewById<TextView>(R.id.tvAllPrice).text = ""
            findViewById<TextView>(R.id.tvAllPrice).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
            findViewById<TextView>(R.id.tvAllPrice).paint.isFakeBoldText = false
        } else {
            findViewById<TextView>(R.id.tvAllPrice).text = "¥" + format(price, "#0.00")
            findViewById<TextView>(R.id.tvAllPrice).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
            findViewById<TextView>(R.id.tvAllPrice).paint.isFakeBoldText = true
        }
        findViewById<TextView>(R.id.tvSettlement).isEnabled = price > 0
    }

    private fun getData() {
        // Requests details for mGood's id, sending an empty string when there is no item; only the
        // goodsIntroduce field is used.
        Api.get().post("user/merchantGoods/getGoodsDetail", mapOf("merchantGoodsId" to (mGood?.id ?: ""))).defaultScheduler()
                .subscribe(object : RespSubscriber<Any?>(this, JsonObject::class.java) {
                    override fun onSuccess(t: Any?, msg: String?) {
                        val data = t as JsonObject?
                        data?.also {
                            val intro = it.optString("goodsIntroduce")
                            findViewById<TextView>(R.id.tvGoodsInfo).text = intro
                        }
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }

    /**
     * Null items send nothing; otherwise the item travels under "data" in a local
     * "action_cart_changed" broadcast.
     */
    internal fun changeNotify(goods: Goods?) {
        goods ?: return
        val intent = Intent("action_cart_changed")
        intent.putExtra("data", goods)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result code 12 from the settlement screen (request 0) is passed on with setResult(12),
        // and this screen closes, so its caller receives the same code.
        if (resultCode == 12) {
            when (requestCode) {
                0 -> {
                    setResult(12)
                    finish()
                }
            }
        }
    }
}
