/*
 * Shows one merchant's storefront: three tabs (goods, reviews, merchant info), a collapsible
 * header and a bottom cart bar for this user's cart at this merchant. onCreate wires the views,
 * then sends three requests at once: merchant data, merchant detail and the cart. Cart edits made
 * in NearbyShopCartPopupWindow go to the add, reduce or clear endpoints, and each success calls
 * shopCartApi again. shopCartApi refreshes the bar, calls updateAllPrice, which calls cartHint,
 * and posts NearbyRefreshCommodityBus. cartHint reads shopInfoBean and mShop, so its hints reflect
 * whatever those hold when the cart response arrives.
 */
package com.torbevo.bl.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.response
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.BaseBean
import com.torbevo.bl.beans.NearbyRefreshCommodityBus
import com.torbevo.bl.beans.Shop
import com.torbevo.bl.beans.Shop1
import com.torbevo.bl.beans.ShopInfoBean
import com.torbevo.bl.beans.nearby.NearbyShopCartBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.net.Api
import com.torbevo.bl.ui.nearby.NearbyShopCartPopupWindow
import com.torbevo.bl.ui.shop.ShopActivityActivity
import com.torbevo.bl.utils.OtherTool
import com.torbevo.bl.views.FlowLayout
import com.google.gson.Gson
import com.google.gson.JsonPrimitive
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV

import kotlinx.android.synthetic.main.activity_shop_detail.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor
import org.json.JSONObject

class ShopDetailActivity : BaseActivity(), AppBarLayout.OnOffsetChangedListener, ViewPager.OnPageChangeListener {


    /**
     * Merchant id from the "id" intent extra, sent as the merchant parameter in every request; it
     * is null when the extra is absent.
     */
    internal val id by lazy { intent.getStringExtra("id") }
    /**
     * A getter rather than a stored value, so MMKV is read again on each access and a login made
     * while this screen is open is seen by later requests.
     */
    private val userId: String get() = MMKV.defaultMMKV().decodeString("userId", "")
    val imToken by lazy { MMKV.defaultMMKV().decodeString("imToken", "") }
    var newUserSubMoney = 0f
    val type by lazy { intent.getIntExtra("type", 0) }
    private val nearbyShopCartPopupWindow by lazy { NearbyShopCartPopupWindow(this) }
    internal var shopCartData: NearbyShopCartBean? = null
        private set
    /**
     * Popup mode flag: 127 after an item add or reduce keeps the popup open when cartHint
     * refreshes it, and -128 (the start value, also set by a clear) makes cartHint refresh it and
     * then dismiss it. Once set to 127 it stays 127 until the next clear.
     */
    private var refreshCartType = (-128).toByte()
    /**
     * True only while the last successful cart response had sumNum above 0, so the popup never
     * opens on an empty cart.
     */
    private var canShowCart = false
    var sendPrice: Double = 0.0
    /**
     * Index 1 is rewritten by setSum to add the review count.
     */
    val titles = arrayOf("商品", "评价", "商家信息")
    private val pageAdapter by lazy(PageAdapterFactory(this))
    var allPrice = 0.0
    var info = ""
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_detail)

        immersionBar.statusBarColor(android.R.color.transparent).titleBar(toolbar).statusBarDarkFont(true).init()

        ViewCompat.setElevation(rlBottom, dip(5).toFloat())

        mViewPager.adapter = pageAdapter
        // With three pages, a limit of 2 keeps every tab alive, so switching tabs does not rebuild
        // the fragments.
        mViewPager.offscreenPageLimit = 2
        mViewPager.addOnPageChangeListener(this)
        mTabLayout.setViewPager(mViewPager)

        appBarLayout.addOnOffsetChangedListener(this)

        tvBack.setOnClickListener { onBackPressed() }

        initExpandHint()

        //点击收藏
        tvCollect.setOnClickListener {
            // Read with no default, so both a missing key and an empty value send the user to
            // login with request code 22.
            val userId = MMKV.defaultMMKV().decodeString("userId")
            if (userId.isNullOrEmpty()) {
                this.startActivityForResult<LoginActivity>(22)
            } else {
                // The code is flipped before the request, and collectChange sends the new value;
                // the icon's selected state is set only inside the response block.
                collectionCode = if (collectionCode == 1) 0 else 1
                collectChange(collectionCode.toString())
            }
        }

        //点击拨打电话
        iv_call.setOnClickListener {
            // Calling is possible only after mShop has been filled in.
            if (mShop != null) {
                callPhone(mShop!!.phone)
            }
        }
        //点击打开聊天界面
        iv_message.setOnClickListener {
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                this.startActivityForResult<LoginActivity>(22)
            } else {
                ConnectClickListener(this).onClick(it)
            }
        }


        // Shared by the cart icon and the total price. shopCartData!! holds because canShowCart
        // becomes true only in shopCartApi, right after shopCartData is assigned.
        val headViewChooseList = View.OnClickListener {
            if (canShowCart) {
                nearbyShopCartPopupWindow.setNewData(shopCartData!!, tvSettlement.isEnabled, tvSettlement.text)
                nearbyShopCartPopupWindow.showAtLocation(tvName, Gravity.BOTTOM, 0, 0)
                // Dims the window behind the popup.
                OtherTool.setBackgroundAlpha(0.5f, this)
            }
        }
        tvShopCart.setOnClickListener(headViewChooseList)
        tvAllPrice.setOnClickListener(headViewChooseList)

        tvSettlement.setOnClickListener {
            // Posts mShop on the EventBus. cartHint enables this button only when the cart total
            // reaches the sending price.
            EventBus.getDefault().post(mShop)
        }

        nearbyShopCartPopupWindow.setOnShopCartListener(object : NearbyShopCartPopupWindow.OnShopCartListener {
            override fun clear() {
                // -128 makes the refresh that follows the clear dismiss the popup.
                refreshCartType = -128
                clearShopCartApi()
            }

            override fun change(cardId: String, changeType: Byte, specStr: String, commodityId: String) {
                // -128 means remove one unit; any other value means add one unit.
                if (changeType == (-128).toByte()) {
                    this@ShopDetailActivity.refreshCartType = 127.toByte()
                    reduceCountApi(cardId)
                } else {
                    refreshCartType = 127.toByte()
                    // Counts the units of this goodsId across all cart lines (different specs are
                    // separate lines) and takes the quota from the last matching line. Example:
                    // quota 2 with two lines of 1 each gives 2 == 2, so the toast warns that more
                    // units go back to full price. The add is still sent, and a quota of 0 never
                    // warns.
                    var buyCount = 0
                    var xiangouCount = 0
                    if (shopCartData != null) {
                        for (shoppingListBean in shopCartData?.data!!.shoppingList) {
                            if (TextUtils.equals(commodityId, shoppingListBean.goodsId)) {
                                xiangouCount = shoppingListBean.quota
                                buyCount += shoppingListBean.num
                            }
                        }
                    }
                    if (buyCount == xiangouCount && xiangouCount != 0) {
                        val toast = Toast.makeText(this@ShopDetailActivity, "折扣商品限购数量为:" + xiangouCount + ", " + "超过后恢复原价", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                    addShopCartApi(cardId, 1, specStr, commodityId)
                }
            }

            override fun settlement() {
                nearbyShopCartPopupWindow.dismiss()
                EventBus.getDefault().post(mShop)
            }
        })
        // The discount list starts collapsed to two lines; ext switches between two lines and all
        // of them.
        ll_discount_info.defLines = 2
        ext.setOnClickListener {
            it.isSelected = !it.isSelected
            ll_discount_info.defLines = if (it.isSelected) ll_discount_info.lines else 2
        }
        ll_discount_info.setOnClickListener {
            // Passes the shop, the clicked view's tag as "image", and the merchant id.
            startActivity<ShopActivityActivity>("SHOP" to mShop, "image" to it.tag, "shop_id" to id)
        }
        ll_discount_info.onLinesChangedListener = (object : FlowLayout.OnLinesChangedListener {
            override fun onChanged(v: FlowLayout, oldLines: Int, lines: Int) {
                // INVISIBLE rather than GONE, so the toggle keeps its space when there are two
                // lines or fewer.
                ext.visibility = if (lines > 2) View.VISIBLE else View.INVISIBLE
            }
        })


        // The three requests run in parallel and may finish in any order, which is why cartHint
        // can run before shopInfoBean or mShop is filled in.
        showDialog()
        getData()
        getShopDetail()
        shopCartApi()//购物车

    }

    private fun getShopDetail() {

        // A nearby coordinate below 0.1 is treated as unset and replaced by the app-wide one; for
        // example, nearbyLat 0.0 falls back to MApplication.lat.
        val latitude = if (MApplication.nearbyLat < 0.1) MApplication.lat else MApplication.nearbyLat
        val longitude = if (MApplication.nearbyLng < 0.1) MApplication.lng else MApplication.nearbyLng
        Log.e("坐标", "店铺详情 : [latitude : $latitude]  -- [longitude : $longitude]")

        // Tagged with the activity so the cancelTag call in onDestroy can cancel it.
        OkGo.post<ShopInfoBean>(HttpConstant.BUSINESS_INFO)
                .tag(this@ShopDetailActivity)
                .params("merchantId", id)
                .params("latitude", latitude.toString())
                .params("longitude", longitude.toString())
                .execute(ShopInfoCallback(this))
    }

    /**
     * Sends the coupon id and the current user id to the coupon endpoint; the clicked child view
     * is handed to the subscriber along with the result.
     */
    fun getSetDiscount(couponId: String, child: View) {
        Api.get()
                .post(HttpConstant.GET_COUPONS, mapOf("couponId" to couponId, "userId" to userId))
                .defaultScheduler()
                .subscribe(GetSetDiscountResponseSubscriber(this, child, true, this, JsonPrimitive::class.java, this, JsonPrimitive::class.java))
    }

    private fun getData() {
        Log.e("TAG", "getData")
        val userId = MMKV.defaultMMKV().decodeString("userId", "")
        val latitude: Double = if (MApplication.nearbyLat < 0.1) MApplication.lat else MApplication.nearbyLat
        val longitude: Double = if (MApplication.nearbyLng < 0.1) MApplication.lng else MApplication.nearbyLng
        // Same coordinate fallback as getShopDetail; the result is typed as Shop1.
        Api.get()
                .post("user/merchant/getMerchant", mapOf("userId" to userId, "merchantId" to id, "longitude" to longitude.toString(), "latitude" to latitude.toString()))
                .defaultScheduler()
                .subscribe(GetDataResponseSubscriber(this, true, this, Shop1::class.java, this, Shop1::class.java))


    }

    //店铺数据
    var mShop: Shop1? = null
    /**
     * Starts as an empty Shop, so cartHint can read sendingPrice and fullSubMap before the detail
     * response replaces it.
     */
    var shopInfoBean: Shop = Shop()

    /**
     * Starts at 1; the response in collectChange marks the icon selected only for "0".
     */
    var collectionCode = 1//是否收藏
    /**
     * Public entry point that asks the server for the cart again and so recomputes the bar and
     * hints.
     */
    fun refreshPrice() {
        shopCartApi()
    }

    private fun collectChange(collectionCode: String) {
        showDialog()
        val userId: String? = MMKV.defaultMMKV().decodeString("userId")
        Api.get()
                .post("user/userCollectionRecord/addOrDelete", mapOf("userId" to userId, "collectionCode" to collectionCode, "merchantId" to id))
                .defaultScheduler()
                .response<Any>(this@ShopDetailActivity) {
                    tvCollect.isSelected = collectionCode == "0"
                }
    }

    override fun onOffsetChanged(p0: AppBarLayout?, p1: Int) {
        // The offset is 0 when the app bar is fully expanded and grows more negative as it
        // collapses. Past 320 px of collapse, the round background is hidden and the alternate
        // icon is used.
        if (p1 < -320) {
            tvCollectBg.gone()
            tvCollect.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.collect_selector2, 0)
        } else {
            tvCollectBg.visible()
            tvCollect.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.collect_selector, 0)
        }
    }

    override fun onPageScrollStateChanged(p0: Int) {
    }

    override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
    }

    /**
     * The cart bar and the promotion hint appear only on the goods tab (position 0).
     */
    override fun onPageSelected(p0: Int) {
        if (p0 == 0) {
            rlBottom.visible()
            free_hint_rl.visible()
        } else {
            rlBottom.gone()
            free_hint_rl.gone()
        }
    }

    override fun onResume() {
        super.onResume()
        // The cart is fetched again on every resume, so changes made on other screens or after
        // login show up here.
        shopCartApi()
        // Keeps the header drawn above the scrolling content.
        headView.bringToFront()

    }

    override fun onDestroy() {
        mViewPager.removeOnPageChangeListener(this)
        appBarLayout.removeOnOffsetChangedListener(this)
        super.onDestroy()
        // Cancels every OkGo request tagged with this activity, so no callback touches views after
        // destruction.
        OkGo.getInstance().cancelTag(this)
    }

    /**
     * 查询用户购物车商品表
     */
    private fun shopCartApi() {
        Log.e("TAG", "shopCartApi")
        OkGo.post<String>(HttpConstant.SHOP_CART)
                .tag(this@ShopDetailActivity)
                .params("userId", userId)
                .params("merchandId", id)
                .execute(object : StringCallback() {
                    override fun onSuccess(response: Response<String>?) {
                        // The body is parsed twice: once as a JSONObject to check for code 0, then
                        // by Gson into the bean.
                        val jsonObject = JSONObject(response!!.body())
                        if (jsonObject.getInt("code") == 0) {
                            shopCartData = Gson().fromJson(response.body(), NearbyShopCartBean::class.java)

                            // Runs before the clamp below; allPrice comes from the line prices,
                            // not from sumPrice, and cartHint runs inside this call.
                            updateAllPrice()
                            // A negative server total is shown as zero; for example, -3.5 becomes
                            // "¥0.00".
                            if (shopCartData!!.data.all.sumPrice < 0) {
                                shopCartData!!.data.all.sumPrice = 0.0
                            }
                            if (shopCartData != null) {
                                tvAllPrice.text = "¥" + shopCartData!!.data.all.sumPrice.format("#0.00")
                                if (shopCartData!!.data.all.sumNum > 0) {
                                    canShowCart = true
                                    tvCount.visible()
                                    tvCount.text = shopCartData!!.data.all.sumNum.toString()
                                    tvShopCart.isSelected = true
                                } else {
                                    canShowCart = false
                                    tvCount.gone()
                                    tvShopCart.isSelected = false
                                }
                            }

                        } else {
                            // On a non-zero code the list is emptied, so updateAllPrice yields 0
                            // and cartHint treats the cart as empty.
                            if (shopCartData != null && shopCartData?.data != null) {
                                shopCartData!!.data.shoppingList = ArrayList()
                            }
                            canShowCart = false
                            tvCount.gone()
                            tvShopCart.isSelected = false
                            tvAllPrice.text = "¥0.00"
                            nearbyShopCartPopupWindow.dismiss()
                            updateAllPrice()
                        }
                        //刷新列表适配器
                        EventBus.getDefault().post(NearbyRefreshCommodityBus())
                    }
                })
    }

    /**
     * Adds up the price field of each cart line without multiplying by num. A null anywhere in the
     * chain, or a NullPointerException while summing, leaves allPrice at 0.0.
     */
    private fun updateAllPrice() {
        try {
            allPrice = shopCartData?.data?.shoppingList?.sumByDouble {
                it.price
            } ?: 0.0
        } catch (ignored: NullPointerException) {
            allPrice = 0.0

        }
        cartHint()

    }

    /**
     * Rebuilds the hint row and the settlement button. Example: with sendingPrice 20 and a
     * non-empty cart totalling 15, the button shows the 20 minimum and is disabled, the hint says
     * 15 is bought and 5 is still needed, and the method returns early.
     */
    @SuppressLint("SetTextI18n")
    fun cartHint() {
        send_price_hint_tv.removeAllViews()
        val color = ContextCompat.getColor(this, R.color.orange)
        fun appendHint(txt: String) {
            send_price_hint_tv.addView(TextView(this).apply {
                text = txt
                textColor = color
                textSize = 12f
            })
        }
        // The new-user hint is added only when the cart is empty and the merchant's subMoney is
        // above 0.
        val shoppingList = shopCartData?.data?.shoppingList
        //判断是否满足新客联减,只有当购物车中没有商品并且商家有新客立减的促销规则的时候,才去获取这个数值
        if ((shoppingList.isNullOrEmpty()) && (mShop?.newUserSub?.subMoney ?: 0f) > 0) {
            appendHint("新客立减${mShop!!.newUserSub!!.subMoney.format()}元")
        }
        //满减满赠
        val total: Double = shoppingList?.sumByDouble { it.price } ?: 0.0
        // A null sending price counts as 0, so any total passes the minimum.
        val shopPrice = shopInfoBean!!.sendingPrice ?: 0.0
        //起送
        if (total < shopPrice) {
            tvSettlement.text = "¥" + shopPrice.format() + "起送"
            tvSettlement.isEnabled = false
            tvSettlement.isSelected = false
            // An empty cart below the minimum does not return here; it falls through to the fixed
            // minimum hint further down.
            if (!shoppingList.isNullOrEmpty()) {
                appendHint("已购${total.format()}元, 差${(shopPrice - total).format()}起送, 去凑单")
                nearbyShopCartPopupWindow.setNewData(shopCartData!!, tvSettlement.isEnabled, tvSettlement.text)
                return
            }
        } else {
            tvSettlement.text = "结算"
            tvSettlement.isEnabled = true
            tvSettlement.isSelected = true
        }




        if (shopCartData != null) {
            // Both branches push the new data; only the -128 mode also closes the popup.
            if (refreshCartType == 127.toByte()) {
                nearbyShopCartPopupWindow.setNewData(shopCartData!!, tvSettlement.isEnabled, tvSettlement.text)
            } else {
                nearbyShopCartPopupWindow.setNewData(shopCartData!!, tvSettlement.isEnabled, tvSettlement.text)
                nearbyShopCartPopupWindow.dismiss()
            }
        }
        val sendingPrice = shopInfoBean!!.sendingPrice ?: 0.0
        // An early return has already handled a non-empty cart below the minimum, so this case is
        // reached only by an empty cart with no full-reduction rules; it shows just the minimum
        // amount.
        if (shopInfoBean!!.fullSubMap.isEmpty() && sendingPrice > total) {
            appendHint("¥" + sendingPrice.format() + "起送")
            return
        }
        // With an empty cart, the hint bar is hidden when there are neither full-reduction rules
        // nor a new-user discount; otherwise each rule text is listed.
        if (total <= 0) {
            if (shopInfoBean!!.fullSubMap.isEmpty() && (mShop?.newUserSub?.subMoney ?: 0f) <= 0) {
                Log.e("-----gone", (mShop?.newUserSub?.subMoney ?: 0f).toString())
                Log.e("-----gone", shopInfoBean!!.fullSubMap.toString())
                free_hint_rl.gone()
                return
            }
            for (value in shopInfoBean!!.fullSubMap) {
                appendHint(value)
            }
            Log.e("-----visible", "visible")
            free_hint_rl.visible()
            return
        }
        // A non-empty cart replaces the hints with the server's own fullSub and full texts; an
        // empty text adds no view.
        val fullSub = shopCartData?.data?.fullSub ?: ""
        val full = shopCartData?.data?.full ?: ""
        // Clears again, so only the server texts remain for a non-empty cart.
        send_price_hint_tv.removeAllViews()
        send_price_hint_tv.visible()
        if (fullSub.isNotEmpty()) appendHint(fullSub)
        if (full.isNotEmpty()) appendHint(full)
    }

    /**
     * Joins the coupon names with a full-width comma and drops the trailing one; for example,
     * names A and B give "A，B".
     */
    private fun getFreeStr(): String {
        val sb = StringBuilder()
        for (couponBean in shopInfoBean!!.couponMap) {
            sb.append(couponBean.couponName).append("，")
        }
        val str = sb.toString()
        val index = str.length - 1
        return str.substring(0, index)
    }

    private fun clearShopCartApi() {
        OkGo.post<BaseBean>(HttpConstant.CLEAR_SHOP_CART)
                .tag(this@ShopDetailActivity)
                .params("userId", userId)
                .params("merchandId", id)
                .execute(object : JsonCallback<BaseBean>() {
                    override fun onSuccess(response: Response<BaseBean>?) {
                        val baseBean = response!!.body()
                        if (baseBean.isSuccess) {
                            // Drops the cart lines locally and then fetches the cart again, which
                            // sets shopCartData anew.
                            if (shopCartData != null) shopCartData!!.data = null
                            val toast = Toast.makeText(this@ShopDetailActivity, "清空购物车成功", Toast.LENGTH_SHORT)
                            toast.show()
                            shopCartApi()
                        }
                    }
                })
    }

    /**
     * Asks the server to remove one unit from cart line cardId; on success the whole cart is
     * fetched again.
     */
    private fun reduceCountApi(cardId: String) {
        OkGo.post<BaseBean>(HttpConstant.REDUCE_COMMODITY_IN_SHOP_CART)
                .tag(this@ShopDetailActivity)
                .params("userId", userId)
                .params("num", 1)
                .params("merchandId", id)
                .params("carId", cardId)
                .execute(object : JsonCallback<BaseBean>() {
                    override fun onSuccess(response: Response<BaseBean>?) {
                        val baseBean = response!!.body()
                        if (baseBean.isSuccess) {
                            shopCartApi()
                        }
                    }
                })
    }

    /**
     * Adds count units of commodityId with spec specStr to cart line carId (the popup always
     * passes 1); on success the cart is fetched again.
     */
    private fun addShopCartApi(carId: String, count: Int, specStr: String, commodityId: String) {
        OkGo.post<BaseBean>(HttpConstant.ADD_SHOP_CART)
                .tag(this@ShopDetailActivity)
                .params("userId", userId)
                .params("merchandId", id)
                .params("goodsId", commodityId)
                .params("num", count)
                .params("specId", specStr)
                .params("carId", carId)
                .execute(object : JsonCallback<BaseBean>() {
                    override fun onSuccess(response: Response<BaseBean>?) {
                        val baseBean = response!!.body()
                        if (baseBean.isSuccess) {
                            shopCartApi()
                        }
                    }
                })
    }

    fun setSum(sum: String?) {
        // A null or non-numeric count shows as 0; for example, "12" gives "评价(12)" and "abc" gives
        // "评价(0)".
        titles[1] = "评价(${sum?.toIntOrNull() ?: 0})"
        mViewPager.adapter?.notifyDataSetChanged()

        // The tab's title view is also set directly, so the new title appears without waiting for
        // the tab strip to rebuild.
        val titleView = mTabLayout.getTitleView(1)
        titleView.text = titles[1]

    }

    @SuppressLint("SetTextI18n")
    private fun initExpandHint() {
        // The arrow toggles the hint row between one line and all of its lines.
        expand_iv.setOnClickListener {
            it.isSelected = !it.isSelected
            if (!it.isSelected) {
                expand_iv.imageResource = R.mipmap.expand_down
                send_price_hint_tv.defLines = 1
            } else {
                expand_iv.imageResource = R.mipmap.expand_up
                send_price_hint_tv.defLines = send_price_hint_tv.lines
            }
        }
        send_price_hint_tv.contentGravity = Gravity.CENTER
        send_price_hint_tv.onLinesChangedListener = (object : FlowLayout.OnLinesChangedListener {
            override fun onChanged(v: FlowLayout, oldLines: Int, lines: Int) {
                // When the content fits on one line, the arrow is reset to point down.
                if (lines <= 1) expand_iv.imageResource = R.mipmap.expand_down
            }
        })
    }
}
