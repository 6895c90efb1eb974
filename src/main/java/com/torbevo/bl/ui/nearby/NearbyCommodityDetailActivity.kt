/*
 * Shows one nearby merchant's product detail page and keeps that merchant's shopping cart in step
 * with the server. Intent extras supply the shop, product id, merchant id, minimum order price,
 * quota and starting cart count. init loads the product once through commodityDetailApi, and
 * shopCartApi runs on every onResume and after each successful add, reduce or clear request.
 * shopCartApi stores the parsed cart in shopCartData, updates the badge, total and settlement
 * button, then calls cartHint, which rebuilds the hint row and refreshes the cart popup. Add and
 * reduce clicks query specifications first, and popup callbacks lead back into the add, reduce and
 * clear requests.
 */
package com.torbevo.bl.ui.nearby

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.views.FlowLayout
import com.torbevo.bl.base.BaseBackActivity
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.BaseBean
import com.torbevo.bl.beans.Goods
import com.torbevo.bl.beans.Shop1
import com.torbevo.bl.beans.SpecificationBean
import com.torbevo.bl.beans.nearby.NearbyCommodityDetailBean
import com.torbevo.bl.beans.nearby.NearbyShopCartBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.ui.DiscoverSettlementActivity
import com.torbevo.bl.ui.widget.ChooseSpecificationPopupWindow
import com.torbevo.bl.utils.GlideUtils
import com.torbevo.bl.utils.OtherTool
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.nearby_commodity_detail_activity.*

import org.jetbrains.anko.startActivity
import org.json.JSONObject

/**
 * 附近——商家——商品详情
 */
class NearbyCommodityDetailActivity : BaseBackActivity(), View.OnClickListener {
    /**
     * The SHOP extra must be present: a null result cast to Shop1 throws on first access, which
     * happens in cartHint and in both settlement paths.
     */
    private val mShop by lazy { intent.getParcelableExtra<Shop1>("SHOP") as Shop1 }
    /**
     * Minimum order amount checked before settlement; with the default 0.0 any non-negative total
     * passes those checks.
     */
    private val sendPrice by lazy { intent.getDoubleExtra("SEND_PRICE", 0.00) }
    /**
     * Read from the default MMKV store and sent with every cart request.
     */
    private val userId by lazy { MMKV.defaultMMKV().decodeString("userId") }
    private val commodityId by lazy { intent.getStringExtra("COMMODITY_ID") }
    private val commoditySales by lazy { intent.getStringExtra("COMMODITY_SALES") }
    private val businessId by lazy { intent.getStringExtra("BUSINESS_ID") }
    private val specificationPopupWindow by lazy { ChooseSpecificationPopupWindow(mActivity) }
    private val nearbyShopCartPopupWindow by lazy { NearbyShopCartPopupWindow(mActivity) }
    /**
     * Discount quota for this product; at 0 no quota toast is shown, because every quota check
     * also requires mQuota != 0.
     */
    private val mQuota by lazy { intent.getIntExtra("QUOTA", 0) }
    /**
     * Only forwarded to the specification popup.
     */
    private val maxNum by lazy { intent.getIntExtra("MAX_NUM", 0) }
    /**
     * Cover and both prices stay at "" and 0.0 until commodityDetailApi succeeds, and iv_add
     * passes whatever values they hold at click time.
     */
    private var commodityCover = ""
    private var nowPrice = 0.00
    private var oldPrice = 0.00
    /**
     * True only after a cart response with sumNum > 0; it gates the cart popup and so guards the
     * shopCartData!! uses in onClick.
     */
    private var canShowCart = false
    /**
     * Quantity of this product summed over all cart entries; seeded from CART_NUM, raised
     * optimistically by addShopCartApi and recomputed by each cart fetch.
     */
    private var cartNum = 0

    /**
     * 127 means the last change came from inside the cart popup, so cartHint keeps the popup open;
     * -128 makes cartHint dismiss it. Only change sets 127 and only clear sets -128, so once a
     * popup change happens the value stays 127 until a clear.
     */
    private var refreshCartType = (-128).toByte()

    /**
     * Last cart response with code 0; set to null when the server returns any other code.
     */
    private var shopCartData : NearbyShopCartBean? = null

    override fun initLayout(): Int {
        return R.layout.nearby_commodity_detail_activity
    }

    override fun initTitle(): String {
        return "商品详情"
    }

    @SuppressLint("WrongConstant")
    override fun initView() {
        //设置一条中划线
        val tv_oldPrice: TextView = findViewById(R.id.tv_oldPrice)
        tv_oldPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        iv_reduce.setOnClickListener(this)
        iv_add.setOnClickListener(this)
        fl_shopCart.setOnClickListener(this)
        tv_price.setOnClickListener(this)
        tv_settlement.setOnClickListener(this)

        // Must run here so expand_iv's toggle listener exists before cartHint first fills the hint
        // row.
        initExpandHint()
    }

    override fun init() {
        // This value is shown until the first shopCartApi response replaces it.
        cartNum = intent.getIntExtra("CART_NUM", 0)
        tv_monthSales.text = "已售: $commoditySales"
        tv_number.text = "$cartNum"

        specificationPopupWindow.setOnSureListener(object : ChooseSpecificationPopupWindow.OnSureListener {
            override fun sureWithId(count: Int, specStr: String, commodityId: String) {

            }

            // Reuses the cart id of an entry whose specId equals the chosen spec, otherwise sends
            // "", and sums this product's quantity across entries. The toast fires only when
            // adding crosses the quota: with quota 3, a current total of 2 and count 2, 2 <= 3 and
            // 3 < 4 hold, so it shows; with a current total of 4 it does not.
            override fun sure(count: Int, specStr: String) {
                var carId = ""

                var globCount = 0

                shopCartData?.run {
                    data.shoppingList.forEach{
                        if (TextUtils.equals(it.specId, specStr)) carId = it.cardId
                        if (TextUtils.equals(it.goodsId, commodityId)) globCount += it.num
                    }
                }

                if (globCount <= mQuota && mQuota != 0 && mQuota < globCount + count) {
                    Toast.makeText(this@NearbyCommodityDetailActivity, "折扣商品限购数量为:${mQuota}, 超过后恢复原价", Toast.LENGTH_SHORT).show()
                }

                // The add request is sent whether or not the quota toast appeared.
                addShopCartApi(carId, count, specStr)
            }

        })

        nearbyShopCartPopupWindow.setOnShopCartListener(object : NearbyShopCartPopupWindow.OnShopCartListener {
            override fun clear() {
                // Marks the refresh so cartHint dismisses the popup once the emptied cart arrives.
                refreshCartType = -128
                clearShopCartApi()
            }

            override fun change(cardId: String, type: Byte, spec: String, goodsId: String) {
                // A type of -128 removes one unit from the given entry; any other type adds one
                // unit of the same spec to it.
                if (type.toInt() == -128) {
                    refreshCartType = 127
                    reduceCountApi(cardId)
                } else {
                    refreshCartType = 127

                    var globCount = 0

                    shopCartData?.run {
                        data.shoppingList.forEach{
                            if (TextUtils.equals(goodsId, it.goodsId)) globCount += it.num
                        }
                    }

                    // Warns when the product's total already equals the quota, since this +1 goes
                    // past it; with quota 2 and a total of 2 the toast shows.
                    if (globCount == mQuota && mQuota != 0) Toast.makeText(this@NearbyCommodityDetailActivity, "折扣商品限购数量为:${mQuota}, 超过后恢复原价", Toast.LENGTH_SHORT).show()

                    addShopCartApi(cardId, 1, spec)
                }
            }

            // Builds Goods from every cart entry (saleNumber also receives specName) and compares
            // the server's sumPrice, already clamped to zero or more, with sendPrice. With
            // sendPrice 20 and sumPrice 18.5 only the toast appears. When shopCartData is null,
            // only the dismiss happens.
            override fun settlement() {
                nearbyShopCartPopupWindow.dismiss()
                val data = arrayListOf<Goods>()

                shopCartData?.run {
                    for (goodsShop in this.data.shoppingList) {
                        val goods = Goods(goodsShop.goodsId)
                        goods.carNum = goodsShop.num
                        goods.originalPrice = goodsShop.originalPrice
                        goods.goodsPrice = goodsShop.price
                        goods.specStr = goodsShop.specId
                        goods.goodsIntroduce = goodsShop.specName
                        goods.image = goodsShop.goodsImg
                        goods.saleNumber = goodsShop.specName
                        goods.name = goodsShop.goodsName
                        goods.count = goodsShop.num
                        goods.cardId = goodsShop.cardId
                        data.add(goods)
                    }

                    if (sendPrice <= this.data.all.sumPrice) {
                        startActivity<DiscoverSettlementActivity>(
                            "data" to data,
                            "shop" to mShop,
                            "BZF_PRICE" to this.data.packingPrice,
                            "originalPrice" to this.data.all.originalPrice
                        )
                    } else {
                        Toast.makeText(this@NearbyCommodityDetailActivity, "起送价: ¥$sendPrice，当前商品总价：￥${this.data.all.sumPrice}", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })

        commodityDetailApi()
    }

    /**
     * Refetches on every resume, so returning from the settlement screen shows the server's
     * current cart.
     */
    override fun onResume() {
        super.onResume()
        shopCartApi()
    }

    override fun onClick(v: View?) {
        when(v!!.id) {
            R.id.iv_reduce -> {
                // Reducing is only attempted while this product has units in the cart.
                if (cartNum > 0) {
                    getSpecificationApi(commodityId)
                }
            }

            R.id.iv_add -> {
                getSpecificationApi(commodityId, commodityCover, nowPrice, oldPrice)
            }

            R.id.fl_shopCart -> { //点击显示购物车
                if (canShowCart) {
                    // shopCartData is non-null here because canShowCart only becomes true right
                    // after it is assigned, and both are reset together on a failed fetch.
                    nearbyShopCartPopupWindow.setNewData(shopCartData!!, tv_settlement.isEnabled, tv_settlement.text)
                    nearbyShopCartPopupWindow.showAtLocation(iv_add, Gravity.BOTTOM, 0, 0)
                    OtherTool.setBackgroundAlpha(0.5f, mActivity)
                }
            }

            R.id.tv_price -> { //点击显示购物车
                if (canShowCart) {
                    nearbyShopCartPopupWindow.setNewData(shopCartData!!, tv_settlement.isEnabled, tv_settlement.text)
                    nearbyShopCartPopupWindow.showAtLocation(iv_add, Gravity.BOTTOM, 0, 0)
                    OtherTool.setBackgroundAlpha(0.5f, mActivity)
                }
            }

            // Unlike the popup path, the threshold here is the sum of each entry's price field
            // instead of all.sumPrice; entries priced 8.0 and 12.5 give 20.5, which passes a
            // sendPrice of 20.
            R.id.tv_settlement -> {
                val data = arrayListOf<Goods>()
                if (shopCartData == null) return
                shopCartData!!.data.shoppingList.forEach {
                    val goods = Goods(it.goodsId)
                    goods.carNum = it.num
                    goods.originalPrice = it.originalPrice
                    goods.goodsPrice = it.price
                    goods.specStr = it.specId
                    goods.goodsIntroduce = it.specName
                    goods.image = it.goodsImg
                    goods.saleNumber = it.specName
                    goods.name = it.goodsName
                    goods.count = it.num
                    goods.cardId = it.cardId
                    data.add(goods)
                }
                var sumPrice = 0.0
                shopCartData!!.data.shoppingList.forEach {
                    sumPrice += it.price
                }
                if (sendPrice <= sumPrice) {
                    startActivity<DiscoverSettlementActivity>(
                        "data" to data,
                        "shop" to mShop,
                        "BZF_PRICE" to shopCartData!!.data.packingPrice,
                        "originalPrice" to shopCartData!!.data.all.originalPrice
                    )
                } else {
                    Toast.makeText(this, "起送价: ¥$sendPrice", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 详情接口
     */
    private fun commodityDetailApi() {
        // Fetches the product by merchantGoodsId; views and cached prices change only when
        // isSuccess is true and data is non-null.
        OkGo.post<NearbyCommodityDetailBean>(HttpConstant.COMMODITY_DETAIL)
            .tag(this)
            .params("merchantGoodsId", commodityId)
            .execute(object : JsonCallback<NearbyCommodityDetailBean>() {
                override fun onSuccess(response: Response<NearbyCommodityDetailBean>?) {
                    if (response!!.body().isSuccess && response.body().data != null) {
                        oldPrice = response.body().data.originalPrice
                        nowPrice = response.body().data.goodsPrice
                        commodityCover = response.body().data.goodsImg?:""
                        // FIT_XY is set on the drawee hierarchy before the image loads, so the
                        // cover stretches to the view's bounds.
                        val hierarchy: GenericDraweeHierarchy = sdv_commodity.hierarchy
                        hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_XY
                        sdv_commodity.hierarchy = hierarchy
                        GlideUtils.showImageView5(mActivity, response.body().data.goodsImg, sdv_commodity)
                        tv_commodityTitle.text = "${response.body().data.goodsName}"
                        tv_commodityDescription.text = response.body().data.goodsIntroduce?:""
                        // The struck-through old price appears only when it exceeds the current
                        // one: 12.0 against 9.9 gives ¥12.00, while equal prices leave it blank.
                        tv_oldPrice.text = if (oldPrice > nowPrice) "¥${oldPrice.format("#0.00")}" else ""
                        tv_nowPrice.text = "¥${nowPrice.format("#0.00")}"

                        // The quota row is only ever shown here, never hidden.
                        if (response.body().data.quota > 0) {
                            visible(ll_xg)
                            tv_xgProduct.text = "限购${response.body().data.quota}份"
                        }
                    }
                }

            })
    }

    /**
     * 查询购物车商品列表接口
     */
    private fun shopCartApi() {
        // Asks for the cart of this user at this merchant as a raw string, so the code field can
        // be read before Gson parses the body.
        OkGo.post<String>(HttpConstant.SHOP_CART)
            .tag(this)
            .params("userId", userId)
            .params("merchandId", businessId)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>?) {
                    // getInt throws a JSONException when the body has no integer "code".
                    val code = JSONObject(response!!.body()).getInt("code")

                    if (code == 0) {
                        val data : NearbyShopCartBean = Gson().fromJson(
                            response.body(),
                            NearbyShopCartBean::class.java
                        )

                        // A negative server total is clamped to 0.0 before it is shown or compared
                        // with sendPrice.
                        if (data.data.all.sumPrice < 0) data.data.all.sumPrice = 0.0
                        shopCartData = data

                        if (shopCartData != null) {
                            tv_price.text = "¥${shopCartData!!.data.all.sumPrice.format("#0.00")}"
                            // Counts this product across entries, so two specs with num 2 and 1
                            // give cartNum 3.
                            if (shopCartData!!.data.all.sumNum > 0) {
                                canShowCart = true
                                visible(tv_count)
                                tv_count.text = "${shopCartData!!.data.all.sumNum}"
                                iv_shopCart.setImageResource(R.mipmap.shop_cart_checked)
                                cartNum = 0
                                shopCartData!!.data.shoppingList.forEach {
                                    if (it.goodsId == commodityId) cartNum += it.num
                                }
                                tv_number.text = "$cartNum"
                                // cartHint runs right after and disables the button again when the
                                // total is below the shop's sending price.
                                tv_settlement.isSelected = true
                                tv_settlement.isEnabled = true
                            } else {
                                canShowCart = false
                                gone(tv_count)
                                iv_shopCart.setImageResource(R.mipmap.shop_cart_gray)
                                cartNum = 0
                                tv_number.text = "$cartNum"
                                tv_settlement.isSelected = false
                                tv_settlement.isEnabled = false
                            }
                        }
                    } else {
                        // Any non-zero code is treated as an empty cart: data dropped, badge
                        // hidden and popup closed.
                        shopCartData = null
                        canShowCart = false
                        gone(tv_count)
                        iv_shopCart.setImageResource(R.mipmap.shop_cart_gray)
                        tv_price.text = "¥0.00"
                        cartNum = 0
                        tv_number.text = "$cartNum"
                        nearbyShopCartPopupWindow.dismiss()
                        tv_settlement.isSelected = false
                        tv_settlement.isEnabled = false
                    }
                    // Runs after both branches, so the hint row and settlement button always
                    // reflect the newest response.
                    cartHint()
                }
            })
    }

    /**
     * expand_iv's selected state tracks expansion: collapsed sets the hint view's defLines to 1,
     * expanded sets it to the view's lines.
     */
    private fun initExpandHint() {
        expand_iv.setOnClickListener {
            it.isSelected = !it.isSelected
            if (!it.isSelected) {
                expand_iv.setImageResource(R.mipmap.expand_down)
                send_price_hint_tv.defLines = 1
            } else {
                expand_iv.setImageResource(R.mipmap.expand_up)
                send_price_hint_tv.defLines = send_price_hint_tv.lines
            }
        }
        send_price_hint_tv.contentGravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        // When the layout reports one line or fewer, the arrow goes back to the down icon; the
        // selected state is left unchanged.
        send_price_hint_tv.onLinesChangedListener = FlowLayout.OnLinesChangedListener { _, _, newLines ->
            if (newLines <= 1) {
                expand_iv.setImageResource(R.mipmap.expand_down)
            }
        }

    }

    /**
     * Rebuilds the orange hint row from scratch and, on the way, sets the settlement button's text
     * and enabled state; the early returns decide which hints appear.
     */
    private fun cartHint() {

        send_price_hint_tv.removeAllViews()
        // Context.getColor exists only from API 23, so older devices use Resources.getColor.
        val orange = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getColor(R.color.orange) else resources.getColor(R.color.orange)

        fun appendHint(txt: String) {
            val orangeTV = TextView(this)
            orangeTV.text = txt
            orangeTV.setTextColor(orange)
            orangeTV.textSize = 12f
            send_price_hint_tv.addView(orangeTV)
        }

        val goodsList = shopCartData?.data?.shoppingList

        // The new-customer reduction is offered only when the cart is null or empty and subMoney
        // is above zero.
        if (goodsList.isNullOrEmpty()) {
            mShop.newUserSub?.run {
                subMoney?.run {
                    if (this > 0f) appendHint("新客立减${mShop.newUserSub.subMoney.format()}元")
                }
            }
        }

        // Sums each entry's price field; 0.0 when there is no cart.
        var totalPrice = 0.0
        goodsList?.forEach {
            totalPrice += it.price
        }

        // The threshold is the shop's sendingPrice (0.0 when null), but the button text and
        // shortfall use sendPrice: with both at 20 and a total of 15, the hint states a shortfall
        // of 5.
        if (totalPrice < mShop.sendingPrice ?: 0.0) {
            tv_settlement.setText("¥${sendPrice.format()}起送")
            tv_settlement.isEnabled = false

            // With items below the threshold it shows the shortfall, updates the popup without
            // dismissing it and returns, so reduction hints are skipped.
            if (!goodsList.isNullOrEmpty()) {
                appendHint("已购${totalPrice.format()}元, 差${(sendPrice - totalPrice).format()}起送, 去凑单")
                nearbyShopCartPopupWindow.setNewData(shopCartData!!, tv_settlement.isEnabled, tv_settlement.text)
                return
            }
        } else {
            tv_settlement.text = "结算"
            tv_settlement.isEnabled = true
        }

        // Pushes the latest cart and button state to the popup and closes it unless the refresh
        // came from a popup change.
        shopCartData?.run {
            nearbyShopCartPopupWindow.setNewData(this, tv_settlement.isEnabled, tv_settlement.text)
            if (refreshCartType.toInt() != 127) {
                nearbyShopCartPopupWindow.dismiss()
            }
        }

        // Only an empty cart below the threshold gets here; without reduction rules, only the
        // sending price is shown.
        if (mShop.fullSubMap.isEmpty() && mShop.sendingPrice ?: 0.0 > totalPrice) {
            appendHint("¥${mShop.sendingPrice.format()}起送")
            return
        }

        // A priced, non-empty cart at or above the threshold replaces all hints with the server's
        // fullSub and full strings, each only when non-empty.
        if (totalPrice > 0) {
            val fullSub = shopCartData?.data?.fullSub ?: ""
            val full = shopCartData?.data?.full ?: ""

            send_price_hint_tv.removeAllViews()
            visible(send_price_hint_tv)

            if (fullSub.isNullOrEmpty()) {

            } else {
                appendHint(fullSub)
            }

            if (full.isNullOrEmpty()) {

            } else {
                appendHint(full)
            }

            return
        }

        // With an empty cart and no reduction rules, the hint container is hidden.
        if (mShop.fullSubMap.isNullOrEmpty()) {
            gone(free_hint_rl)
            return
        }

        // Otherwise every rule string from fullSubMap becomes its own orange label.
        for (item in mShop.fullSubMap) {
            appendHint(item)

        }

        visible(free_hint_rl)

    }

    /**
     * 添加购物车
     */
    private fun addShopCartApi(carId: String, count: Int, specStr: String) {
        // Sends quantity, spec id and cart id; on success cartNum rises at once (2 plus count 3
        // shows 5), then the refetch recomputes it from the server.
        OkGo.post<BaseBean>(HttpConstant.ADD_SHOP_CART)
            .tag(this)
            .params("userId", userId)
            .params("merchandId", businessId)
            .params("goodsId", commodityId)
            .params("num", count)
            .params("specId", specStr)
            .params("carId", carId)
            .execute(object : JsonCallback<BaseBean>() {
                override fun onSuccess(response: Response<BaseBean>?) {
                    if (response!!.body().isSuccess) {
                        cartNum += count
                        tv_number.text = "$cartNum"

                        shopCartApi()
                    }
                }
            })
    }

    /**
     * 查询商品规格
     */
    private fun getSpecificationApi(goodsId: String, goodUrl: String, goodsNowPrice: Double, goodsOldPrice: Double) {
        // Code 0 means the product has specifications: each spec gets its group index as
        // parentPos, num ends equal to the group count, and the popup opens. An empty spec list
        // does nothing.
        OkGo.post<String>(HttpConstant.SPECIFICATION)
            .tag(this)
            .params("goodsId", goodsId)
            .execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>?) {
                    val code = JSONObject(response!!.body()).getInt("code")

                    if (code == 0) {
                        val data : SpecificationBean = Gson().fromJson(
                            response.body(),
                            SpecificationBean::class.java
                        )

                        if (data.data.size > 0) {
                            var num = 0
                            for (i in 0 until data.data.size) {
                                for (j in 0 until data.data[i].goodsSpecList.size) {
                                    data.data[i].goodsSpecList[j].parentPos = i
                                }
                                num++
                            }

                            specificationPopupWindow.setNewData(data, goodUrl, goodsNowPrice, goodsOldPrice, maxNum, num)
                            specificationPopupWindow.showAtLocation(tv_monthSales, Gravity.BOTTOM, 0, 0)
                            OtherTool.setBackgroundAlpha(0.5f, mActivity)
                        }
                    } else {
                        // Any other code treats the product as single-spec: one unit is added with
                        // an empty spec id, reusing the cart id of the last matching entry.
                        var carId = ""


                        var globGoodsNum = 0
                        shopCartData?.run {
                            data.shoppingList.forEach {
                                if (TextUtils.equals(it.goodsId, goodsId)) {
                                    carId = it.cardId;
                                    globGoodsNum += it.num
                                }
                            }
                        }
                        // Warns when the product's total already equals the quota, before the +1
                        // is sent.
                        if (globGoodsNum == mQuota && mQuota != 0) Toast.makeText(this@NearbyCommodityDetailActivity, "折扣商品限购数量为:${mQuota}, 超过后恢复原价", Toast.LENGTH_SHORT).show()
                        addShopCartApi(carId, 1, "")
                    }
                }
            })
    }

    /**
     * 查询商品规格
     */
    private fun getSpecificationApi(goodsId: String) {
        // Here code 1 selects the single-entry reduction, while every other code, including 0,
        // only shows the toast.
        if (cartNum > 0) {
            OkGo.post<String>(HttpConstant.SPECIFICATION)
                .tag(this)
                .params("goodsId", goodsId)
                .execute(object : StringCallback() {
                    override fun onSuccess(response: Response<String>?) {
                        val code = JSONObject(response!!.body()).getInt("code")

                        if (1 == code) {
                            var cardId = ""
                            var mNum = 0

                            shopCartData?.run {
                                data.shoppingList.forEach {
                                    if (TextUtils.equals(it.goodsId, goodsId)) {
                                        cardId = it.cardId
                                        mNum = it.num
                                    }
                                }

                            }
                            // No request is made when no cart entry holds this product.
                            if (cardId.length > 0) reduceCountApi(cardId)
                        } else {
                            Toast.makeText(this@NearbyCommodityDetailActivity, "多规格商品只能去购物车删除哦", Toast.LENGTH_SHORT).show()
                        }
                    }
                })
        }
    }

    /**
     * 清空购物车接口
     */
    private fun clearShopCartApi() {
        // On success shows a toast, zeroes cartNum and refetches, and cartHint then dismisses the
        // popup because clear set -128.
        OkGo.post<BaseBean>(HttpConstant.CLEAR_SHOP_CART)
            .tag(this)
            .params("userId", userId)
            .params("merchandId", businessId)
            .execute(object : JsonCallback<BaseBean>() {
                override fun onSuccess(response: Response<BaseBean>?) {
                    if (response!!.body().isSuccess) {
                        Toast.makeText(this@NearbyCommodityDetailActivity, "清空购物车成功", Toast.LENGTH_SHORT).show()
                        cartNum = 0
                        tv_number.text = "$cartNum"
                        shopCartApi()
                    }
                }

            })
    }

    /**
     * 减少商品数量
     */
    private fun reduceCountApi(cardId: String) {
        // Removes one unit from the given entry; cartNum is not changed locally, so the count
        // updates only through the refetch.
        OkGo.post<BaseBean>(HttpConstant.REDUCE_COMMODITY_IN_SHOP_CART)
            .tag(this)
            .params("userId", userId)
            .params("num", 1)
            .params("merchandId", businessId)
            .params("carId", cardId)
            .execute(object : JsonCallback<BaseBean>() {
                override fun onSuccess(response: Response<BaseBean>?) {
                    if (response!!.body().isSuccess) {
                        shopCartApi()
                    }
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels every request tagged with this activity, so no callback touches views after
        // destruction.
        OkGo.getInstance().cancelTag(this)
    }
}
