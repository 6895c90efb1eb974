/*
 * Runs a checkout screen for a list of goods from one shop. The goods arrive in the intent and are
 * shown in a RecyclerView with a header for the address and a footer for prices. Every change that
 * affects the price (delivery or pickup tab, chosen address, coupon choice, login result) ends in
 * getOrderPrice. It posts fields of the shared CallOrderBody to the price endpoint and writes the
 * returned costs back into that body and the footer. Placing an order checks the body, sends users
 * with no stored userId to LoginActivity, and for delivery first fetches a route time before
 * posting the body as a map. OkGo requests carry the activity as tag and Rx timers sit in a
 * CompositeDisposable; onDestroy clears both.
 */
package com.torbevo.bl.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.adapters.SettlementGoodsAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.AppMode
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Address
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.Coupon
import com.torbevo.bl.beans.Goods
import com.torbevo.bl.beans.Order
import com.torbevo.bl.beans.Shop1
import com.torbevo.bl.beans.ShopInfoBean
import com.torbevo.bl.beans.discover.RidePlanBean
import com.torbevo.bl.beans.find.FindCalculateThePriceBean
import com.torbevo.bl.beans.find.FindCalculateThePriceBean2
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.dialogs.CouponTipDialog
import com.torbevo.bl.dialogs.PayDialog
import com.torbevo.bl.dialogs.UsuallyAddressDialog
import com.torbevo.bl.net.Api
import com.torbevo.bl.ui.user.AddressManageActivity
import com.torbevo.bl.utils.setIsvisible
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import kotlinx.android.synthetic.main.activity_discover_settlement.*
import kotlinx.android.synthetic.main.footer_discover_settlement.view.*
import kotlinx.android.synthetic.main.header_discover_settlement.view.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DiscoverSettlementActivity : TitleActivity() {

    /**
     * Filled from the "shop" intent extra in getData; its id, coordinates and contact fields
     * become the start of the order.
     */
    internal var shop: Shop1? = null
    /**
     * Parsed from the raw "full" object of a successful price response; it keeps its last value
     * when that object is missing or fails to parse.
     */
    var full: FindCalculateThePriceBean.Full? = null
    /**
     * Address picked by the user; getOrderPrice sends end coordinates from callOrderBody only when
     * this is non-null.
     */
    private var mAddress: Address? = null
    /**
     * True when the last price response reported times greater than zero.
     */
    var canLottery = false
    /**
     * Restored from saved state in onCreate, so getCouponData skips its request when this list is
     * already filled.
     */
    var coupons: MutableList<Coupon> = mutableListOf()
    /**
     * Running sum of goodsPrice over all goods, added to once per good in getData.
     */
    private var mGoodsPrice: Double = 0.0
    /**
     * Read on every access and falls back to an empty string, so callers compare with empty rather
     * than null.
     */
    private val userId: String get() = DiscoverSettlementActivityUserId()() ?: ""
    /**
     * Extra fee passed by the caller; it defaults to 0.0 when the extra is absent.
     */
    private val bzfPrice by lazy { intent.getDoubleExtra("BZF_PRICE", 0.toDouble()) }

    /**
     * Business hours from businessInfoApi; each becomes an empty string when the response has no
     * data.
     */
    private var beginTime: String = "00:00"
    private var endTime: String = "23:00"
    /**
     * Set only by getOrderPrice: true after a successful price response, false after a failed one;
     * createOrder refuses to post while false.
     */
    private var canPlaceAnOrder: Boolean = false
    /**
     * True unless chooseCoupon picks a useType 2 coupon; while false the full-reduction and
     * discount rows stay hidden.
     */
    var coupon = true
    /**
     * Sent as the isUse price parameter; starts at 1, tvSelf resets it to 1 and chooseCoupon sets
     * it to 0.
     */
    internal var isUse = 1
    /**
     * Server message from the last failed price call, shown as a toast when an order cannot be
     * placed.
     */
    private var errorMessage: String = ""
    /**
     * Id of the order passed to showPayDialog; getDetail queries this id.
     */
    private var orderId: String = ""
    /**
     * Gate for createOrder; cleared on entry and set again by a one-second timer, so taps inside
     * that second do nothing.
     */
    private var canCreateOrder = true
    /**
     * Data of the last successful price response; chooseCoupon reads its fullSub and
     * discountPrice, and the cost detail screen gets its newUserSub.
     */
    private var shopCart: FindCalculateThePriceBean2.DataBean? = null

    /**
     * Inflated with the RecyclerView as parent but not attached, so it gets RecyclerView layout
     * params and the adapter adds it as the header.
     */
    internal val headerView: ViewGroup by lazy {
        layoutInflater.inflate(
            R.layout.header_discover_settlement,
            mRecyclerView,
            false
        ) as ViewGroup
    }
    internal val footerView: View by lazy {
        layoutInflater.inflate(
            R.layout.footer_discover_settlement,
            mRecyclerView,
            false
        )
    }
    /**
     * mAllGoods holds every good from the intent; mGoods is the list the adapter shows, either the
     * first two goods or all of them.
     */
    private val mAllGoods: ArrayList<Goods> = ArrayList()
    private val mGoods: ArrayList<Goods> = ArrayList()
    internal val goodsAdapter: SettlementGoodsAdapter by lazy {
        SettlementGoodsAdapter(mGoods)
    }
    internal val callOrderBody by lazy { CallOrderBody() }
    private val mCompositeDisposable by lazy { CompositeDisposable() }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover_settlement)
        setTitle("立即结算")

        // Lifts the bottom bar by 5dp converted to pixels so it casts a shadow over the list.
        ViewCompat.setElevation(findViewById<RelativeLayout>(R.id.rlBottom), dip(5).toFloat())

        mRecyclerView.setHasFixedSize(true)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = goodsAdapter

        goodsAdapter.setHeaderView(headerView)
        goodsAdapter.setFooterView(footerView)
        Log.e("TAG", "DiscoverSettlementActivity")

        // Toggles between a collapsed list of the first two goods and the full list; the toggle is
        // reachable only when there are more than two goods, because getData hides it otherwise.
        footerView.tvSeeAll.setOnClickListener {
            if (mGoods.size > 2) {
                mGoods.clear()
                mGoods.addAll(mAllGoods.subList(0, 2))
                footerView.tvSeeAll.text = "查看全部"
            } else {
                mGoods.clear()
                mGoods.addAll(mAllGoods)
                footerView.tvSeeAll.text = "收起"
            }
            goodsAdapter.notifyDataSetChanged()
        }
        footerView.tv_bzf1.text = "${this.bzfPrice.format()}元"
        footerView.tvDeliveryPrice.text = "跑腿费"
        footerView.etRemark.addTextChangedListener(remarkWatcher())
        tvDelivery.setOnClickListener(deliveryClickListener(this))
        // Switches to self-pickup: isDelivery "1" and isUse 1, the address block and delivery-only
        // price rows are hidden, and the order is repriced.
        tvSelf.setOnClickListener {
            headerView.addrTips?.gone()
            callOrderBody.isDelivery = "1"
            isUse = 1
            tvDelivery.isSelected = false
            tvSelf.isSelected = true
            headerView.rlAddress.gone()
            tvPriceDetail.gone()
            footerView.tvDeliveryPrice.gone()
            footerView.tvDeliveryPrice1.gone()
            footerView.tv_bzfPrice.gone()
            footerView.tv_yjsdsj.gone()
            footerView.tv_yjsdsj1.gone()
            getOrderPrice()
        }
        headerView.rlAddress.setOnClickListener {
            startActivityForResult<AddressManageActivity>(1, Pair("choose", true))
        }

        footerView.tvCouponPrice.setOnClickListener(couponClickListener(this))
        // Opens the cost breakdown with the current body, extra fee, coupon flag, the sum of
        // originalPrice over all goods and the last newUserSub.
        tvPriceDetail.setOnClickListener {
            startActivity<CostDetailActivity>(
                Pair("data", callOrderBody),
                Pair("BZF", bzfPrice),
                Pair("coupon", coupon),
                Pair("originalPrice", mAllGoods.sumOf { it.originalPrice }),
                Pair("subm", shopCart?.newUserSub)

            )
        }

        // Checks the order before posting: delivery needs an end address, a contact and a time;
        // pickup needs only a time.
        tvCreateOrder.setOnClickListener {
            if (callOrderBody.isDelivery == "0") {
                if (callOrderBody.endAddress.isEmpty() || callOrderBody.endContactPerson.isEmpty()) {
                    Toast.makeText(this, "请完善地址信息", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // helpeTime starts as "1" in onCreate, so this check only fails after a route
                // lookup finds no paths and clears it.
                if (callOrderBody.helpeTime.isEmpty()) {
                    Toast.makeText(this, "请选择希望配送时间", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            } else {
                if (callOrderBody.helpeTime.isEmpty()) {
                    Toast.makeText(this, "请选择到店时间", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            // A non-blank remark is copied here as well as by remarkWatcher; a blank one leaves
            // the earlier value in place.
            val remark = footerView.etRemark.text.toString().trim()
            if (remark.isNotEmpty()) {
                callOrderBody.orderRemark = remark
            }

            // With no stored userId the user logs in first (request 22), and onActivityResult
            // reprices on return; the order is not placed automatically.
            var isLogin = MMKV.defaultMMKV().decodeString("userId")
            if (isLogin.isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
            } else {
                // Pickup orders post at once; delivery orders first fetch the route time, and that
                // callback calls createOrder because no block is passed.
                if (TextUtils.equals(callOrderBody.isDelivery, "1")) {
                    createOrder()
                } else {
                    calculateEstimatedDeliveryTime()
                }
            }


        }
        footerView.coupontip.setOnClickListener {
            CouponTipDialog(this).show()
        }
        // Delivery is the default: the tab is selected, isDelivery is "0" and the end point starts
        // at the app's current place name.
        tvDelivery.isSelected = true
        callOrderBody.isDelivery = "0"
        callOrderBody.orderType = 4
        callOrderBody.helpeTime = "1"
        callOrderBody.endAddress = MApplication.poiName

        // A nearby latitude or longitude below 0.1 counts as unset and the app's own coordinate is
        // used instead; for example nearbyLat 0.0 falls back to MApplication.lat.
        callOrderBody.endLatitude =
            if (MApplication.nearbyLat < 0.1) MApplication.lat else MApplication.nearbyLat
        callOrderBody.endLongitude =
            if (MApplication.nearbyLng < 0.1) MApplication.lng else MApplication.nearbyLng


        footerView.tvDeliveryPrice2.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG//中划线
        footerView.tvDeliveryPrice2.paint.isAntiAlias = true//抗锯齿
        footerView.tvHelpTime.gone()
        footerView.tvHelpTime1.gone()
        headerView.tvArriveTime.gone()
        headerView.rlGoShop.gone()
        headerView.addr_close.setOnClickListener {
            headerView.addrTips.gone()
        }
        // The tip view carries an Address in its tag; tapping it applies that address and removes
        // the tip from the header.
        headerView.addrTips.setOnClickListener {
            val address = it.tag
            if (address is Address) {
                setAddressInfo(address)
                headerView.removeView(it)

            }
        }

        // Starts the address list request and loads the goods; getData also fills shop and
        // merchant fields that the first getOrderPrice sends.
        addressListApi()
        getData()


        val sjAddressTel = MMKV.defaultMMKV().decodeString("sj_address_telephone", "")
        if (!TextUtils.isEmpty(sjAddressTel)) {
            val address = Address()

            address.name = MMKV.defaultMMKV().decodeString("sj_address_name", "")
            address.detailedAddress = MMKV.defaultMMKV().decodeString("sj_address_detailed", "")
            address.locationAddress = MMKV.defaultMMKV().decodeString("sj_address_location", "")
            address.telephoneNumber = sjAddressTel
            address.latitude =
                MMKV.defaultMMKV().decodeDouble("sj_latitude", 0.toDouble())
            address.longitude =
                MMKV.defaultMMKV().decodeDouble("sj_longitude", 0.toDouble())


        }
        // Coupons saved in onSaveInstanceState come back here after recreation.
        coupons = savedInstanceState?.getParcelableArrayList("coupons") ?: mutableListOf()
        // coupon is true when no coupon is selected or the selected one has useType 1; a selected
        // useType 2 coupon makes it false.
        coupon = coupons.firstOrNull { it.isSelected == true }?.useType == 1
                || coupons.firstOrNull { it.isSelected == true } == null
        getOrderPrice()

    }

    /**
     * 获取初始数据
     * 1、根据intent获取 商品信息和经过的商店信息
     * 2、使用商品id计算商品费用
     */
    private fun getData() {
        // Only the first two goods go to the adapter when there are more than two, and "see all"
        // is shown for expanding.
        mAllGoods.clear()
        if (intent.hasExtra("data")) {
            val data: ArrayList<Goods> = intent.getParcelableArrayListExtra("data")
            mAllGoods.addAll(data)
        }
        if (mAllGoods.size > 2) {
            mGoods.addAll(mAllGoods.subList(0, 2))
            footerView.tvSeeAll.visible()
        } else {
            mGoods.addAll(mAllGoods)
            footerView.tvSeeAll.gone()
        }
        goodsAdapter.notifyDataSetChanged()
        var cardIds = ""
        val array = JSONArray()
        // Builds the comma list of cardIds, the total goods price and a JSON array of each good's
        // map in a single pass.
        for (datum in mAllGoods) {
            cardIds += ",${datum.cardId}"
            mGoodsPrice += datum.goodsPrice
            array.put(JSONObject(datum.toMap()))
        }

        // Drops the leading comma: cardIds 7 and 9 give ",7,9" and then "7,9"; with no goods the
        // string stays empty.
        if (cardIds.isNotEmpty()) {
            cardIds = cardIds.substring(1)
        }
        callOrderBody.goodsAmount = mGoodsPrice
        callOrderBody.cardIds = cardIds
        callOrderBody.merchantSellRecords = array.toString()


        footerView.tvGoodsPrice1.text = "${mGoodsPrice.format()}元"
        // With a shop extra, goodsAmount is replaced by the "originalPrice" extra (0.0 if absent)
        // instead of the summed goodsPrice, and the shop's hours and free running fee are
        // requested.
        if (intent.hasExtra("shop")) {
            this.shop = intent.getParcelableExtra("shop")
            callOrderBody.merchantId = shop?.id ?: ""
            callOrderBody.startLatitude = shop?.latitude!!
            callOrderBody.startLongitude = shop?.longitude!!
            callOrderBody.startAddress = ""
            callOrderBody.startAddressDetail = shop?.detailAddress ?: ""
            callOrderBody.startContactPerson = shop?.name ?: ""
            callOrderBody.startTelephoneNumber = shop?.phone ?: ""
            callOrderBody.goodsAmount = intent.getDoubleExtra("originalPrice", 0.toDouble())

            rlTabLayout.visible()
            businessInfoApi(shop?.id!!)
        }
        headerView.tvShopName.text = shop?.name
        // The first shown arrival estimate is simply now plus 30 minutes, formatted as HH:mm.
        footerView.tv_yjsdsj1.text =
            "大约" + SimpleDateFormat("HH:mm").format(System.currentTimeMillis() + 30 * 60 * 1000)
        // Waits in a coroutine so the list is laid out before the scroll runnable is posted to the
        // UI thread.
        GlobalScope.launch {
            scrollTop()
        }
    }

    internal suspend fun scrollTop() {
        // Delays 500 ms without blocking a thread, then hands the runnable to the main thread
        // through runOnUiThread.
        delay(500)
        runOnUiThread(scrollTopRunnable(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 1 is the address picker, which returns an Address as a Serializable under
        // "data"; request 22 is login, after which the price is fetched again.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
                val address = data.getSerializableExtra("data")
                setAddressInfo(address as Address)
            }
            if (requestCode == 22) {
                getOrderPrice()
            }
        }
    }

    /**
     * Opens the frequent-address dialog and applies any non-null address it reports.
     */
    private fun showUsualAddress() {
        UsuallyAddressDialog().also { dialog ->

            dialog.setDialogListener { _, address ->
                if (address != null) {
                    setAddressInfo(address)
                }
            }
            dialog.show(supportFragmentManager, "uad")
        }
    }

    /**
     * Applies a picked address: hides the prompts, shows name and phone, copies the end fields
     * into the order body and stores them in MMKV under the sj_ keys.
     */
    private fun setAddressInfo(address: Address) {
        headerView.tip.gone()
        headerView.removeView(headerView.addrTips)
        headerView.tvEndAddress.visible()
        headerView.tvEndDetail.visible()
        this.mAddress = address
        val addr = address.locationStr
        headerView.tvEndAddress.text = "${addr}${address.detailedAddress}"

        headerView.tvEndDetail.text = "${address.name} ${address.telephoneNumber}"
        callOrderBody.endAddress = addr
        callOrderBody.endAddressDetail = address.detailedAddress ?: ""
        callOrderBody.endTelephoneNumber = address.telephoneNumber ?: ""
        callOrderBody.endContactPerson = address.name ?: ""
        callOrderBody.endLatitude = address.latitude
        callOrderBody.endLongitude = address.longitude
        MMKV.defaultMMKV().encode("sj_address_name", address.name)
        MMKV.defaultMMKV().encode("sj_address_detailed", address.detailedAddress)
        MMKV.defaultMMKV().encode("sj_address_location", address.locationAddress)
        MMKV.defaultMMKV().encode("sj_address_telephone", address.telephoneNumber)
        MMKV.defaultMMKV().encode("sj_latitude", address.latitude)
        MMKV.defaultMMKV().encode("sj_longitude", address.longitude)
        // Reprices first, then recomputes the route time with a block, so this path updates the
        // label and never places an order.
        getOrderPrice()
        calculateEstimatedDeliveryTime {
            try {
                // Characters at index 10 through 15 of helpeTime become the label; a shorter
                // string throws and the label keeps its old text.
                footerView.tv_yjsdsj1.text = "大约" + callOrderBody.helpeTime.substring(10, 16)
            } catch (exception: Exception) {

            }
        }
    }

    /**
     * The address parameter is used only while mAddress is null; once an address is picked its
     * coordinates come from callOrderBody instead.
     */
    internal fun getOrderPrice(address: Address? = null) {
        // Always sends orderType 4 and isUpFloor and isUpMouth as 0; merchantSellRecords carries
        // the comma list of cardIds, not the JSON array.
        val req = OkGo.post<String>(HttpConstant.CALCULATE_THE_PRICE)
            .tag(this)
            .params("orderType", 4)
            .params("merchantSellRecords", callOrderBody.cardIds)
            .params("isDelivery", callOrderBody.isDelivery)
            .params("goodsAmount", callOrderBody.goodsAmount.toString())
            .params("isUpFloor", 0)
            .params("isUpMouth", 0)
            .params("startLatitude", callOrderBody.startLatitude)
            .params("startLongitude", callOrderBody.startLongitude)
            .params("isUse", isUse.toString())
            .params("merchantId", callOrderBody.merchantId)

        if (!userId.isNullOrEmpty()) {
            req.params("userId", userId)
        }
        // userCouponId is sent only when set; each success overwrites it with the server's value,
        // or an empty string when the server returns null.
        if (callOrderBody.userCouponId.isNotEmpty()) {
            req.params("userCouponId", callOrderBody.userCouponId)
        }
        if (mAddress != null) {
            req.params("endLongitude", callOrderBody.endLongitude)
            req.params("endLatitude", callOrderBody.endLatitude)
        } else {
            if (address != null) {
                req.params("endLongitude", address.longitude.toString())
                req.params("endLatitude", address.latitude.toString())
            }
        }

        req.execute(object : JsonCallback<String>() {
            override fun onSuccess(response: Response<String>) {
                // The body is read twice: Gson gives typed fields, and the raw JSONObject is used
                // only to pull out "full".
                val bean = JSONObject(response.body())
                val data = Gson().fromJson(
                    response.body(),
                    FindCalculateThePriceBean2::class.java
                )
                if (data.isSuccess) {
                    val responseData = data.data
                    shopCart = responseData
                    canPlaceAnOrder = true
                    val runCost = responseData.runCost
                    callOrderBody.runCost = runCost
                    callOrderBody.runBeforeCost = responseData.runBeforeCost
                    footerView.tvDeliveryPrice1.text = "${runCost.format()}元"
                    // Shows runCost minus runBeforeCost; for runCost 5 and runBeforeCost 8 the
                    // text shows -3 and the row is visible because 5 is less than 8.
                    footerView.helper_discount_tv.text =
                        "${(runCost - responseData.runBeforeCost).format()}元"
                    footerView.helper_discount_ll.setIsvisible(runCost < responseData.runBeforeCost)
                    // Full reduction is shown as a negative amount: fullSub 2 becomes -2, and the
                    // row appears only when that is below zero and coupon is true.
                    val m = -1 * responseData.fullSub

                    footerView.discount_tv.text = "${m.format()}元"
                    callOrderBody.fullSub = responseData.fullSub
                    footerView.discount_ll.setIsvisible(m < 0 && coupon)

                    tvPriceView.text = "${responseData.paymentPrice}"
                    canLottery = responseData.times > 0
                    // A missing "data" or "full" key raises JSONException and yields an empty
                    // string, so full is not parsed.
                    val res = try {
                        val jsonObject = bean.getJSONObject("data")
                        jsonObject.getString("full")
                    } catch (e: JSONException) {
                        ""
                    }
                    if (!TextUtils.isEmpty(res)) {
                        try {
                            full = Gson().fromJson(res, FindCalculateThePriceBean.Full::class.java)
                        } catch (e: Exception) {

                        }
                    }

                    // Copies the returned pricing into the order body so later requests and the
                    // order post use the server's figures.
                    callOrderBody.paymentPrice = responseData.paymentPrice
                    callOrderBody.distance = responseData.distance
                    callOrderBody.kilometreCost = responseData.kilometreCost
                    callOrderBody.totalPrice = responseData.totalPrice
                    callOrderBody.userCouponId = responseData.userCouponId ?: ""
                    callOrderBody.discountAmount = responseData.discountAmount
                    callOrderBody.goodsAmount = responseData.goodsAmount
                    callOrderBody.merchantMinCost = responseData.merchantMinCost
                    callOrderBody.discountPrice = responseData.discountPrice
                    if (responseData.discountAmount > 0) {
                        footerView.tvCouponPrice1.text =
                            "已优惠${responseData.discountAmount.format("#0.00")}元"
                    } else {
                        footerView.tvCouponPrice1.text = "请选择优惠券"
                    }
                    errorMessage = ""
                    // The discount row always shows a negative amount: discountPrice 4 is shown as
                    // -4.0元, and only while coupon is true.
                    if (responseData.discountPrice > 0 && coupon) {
                        discount_ll1.visible()
                        discount_tv1.text = "${-1 * abs(responseData.discountPrice)}元"
                    } else {
                        discount_ll1.gone()
                    }

                    // Loads coupons the first time a price succeeds; later calls return early once
                    // the list is non-empty.
                    getCouponData()
                    goodsAdapter.refresh(coupon)
                    footerView.subn.text = "您还有" + data.data.newUserSubTimes + "单可享受立减6元"
                    // The new-user reduction row needs delivery mode, a positive amount and at
                    // least one remaining use.
                    footerView.discount_ll0.setIsvisible(
                        data.data.newUserSub > 0 && tvDelivery.isSelected && data.data.newUserSubTimes > 0
                    )
                    footerView.newUserSub.text = "-${data.data.newUserSub.format()}元"
                    // Savings compare original goods price plus pre-discount running fee plus
                    // packing with the amount paid: 30 + 8 + 2 = 40 against 35 shows 5 saved; with
                    // no savings the label is hidden.
                    val originalPrice = mAllGoods.sumOf { it.originalPrice }
                    val money =
                        originalPrice + responseData.runBeforeCost + responseData.packingPrice
                    tvc.setIsvisible(data.data.paymentPrice < money)
                    tvc.text = "本单已优惠${(money - data.data.paymentPrice).format()}元"

                } else {

                    // A failed price response blocks ordering and keeps the server message for the
                    // toast in createOrder.
                    canPlaceAnOrder = false
                    errorMessage = data.message

                    tvc.gone()
                }
            }
        })
    }

    private fun createOrder() {
        if (canCreateOrder) {
            canCreateOrder = false
            // The one-second timer only reopens the gate; it is added to the composite so
            // onDestroy disposes it.
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { disposable: Disposable? ->
                    disposable?.let {
                        addDisposable(
                            it
                        )
                    }
                }
                .subscribe {
                    canCreateOrder = true
                }
            if (canPlaceAnOrder) {
                showDialog()
                // The order is posted with the current userId and every field gathered in
                // callOrderBody.
                callOrderBody.userId = userId
                Api.get().post("user/orderRecord/addOrder", callOrderBody.toMap())
                    .defaultScheduler()
                    .subscribe(createOrderCallback(true, this, null, this, null, this))
            } else {
                Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Remembers the order id for getDetail and shows the pay dialog with the order as its "data"
     * argument.
     */
    internal fun showPayDialog(order: Order) {
        orderId = order.id
        PayDialog().also {
            it.withArguments("data" to order).also { fragment ->
                fragment.setDialogListener(payDialogListener(this, order))
                fragment.show(supportFragmentManager, "pay")
            }
        }
    }

    internal fun addDisposable(disposable: Disposable) {
        mCompositeDisposable.add(disposable)
    }

    /**
     * Disposes once; a disposed CompositeDisposable also disposes anything added later.
     */
    private fun dispose() {
        if (!mCompositeDisposable.isDisposed) {
            mCompositeDisposable.dispose()
        }
    }

    /**
     * Cancels OkGo requests tagged with this activity, so their callbacks do not reach destroyed
     * views.
     */
    override fun onDestroy() {
        dispose()
        super.onDestroy()
        OkGo.getInstance().cancelTag(this)
    }

    /**
     * Fetches the order stored by showPayDialog, under the "orderRecordId" key.
     */
    internal fun getDetail() {
        showDialog()
        Api.get().post(
            "user/orderRecord/getOrderDetail",
            mapOf("orderRecordId" to orderId)
        )
            .defaultScheduler()
            .subscribe(detailCallback(true, this, null, this, null, this))
    }

    private fun businessInfoApi(id: String) {
        OkGo.post<ShopInfoBean>(HttpConstant.BUSINESS_INFO)
            .tag(this)
            .params("merchantId", id)
            .params("latitude", if (MApplication.nearbyLat < .1) MApplication.lat.toString() else MApplication.nearbyLat.toString())
            .params("longitude", if (MApplication.nearbyLng < .1) MApplication.lng.toString() else MApplication.nearbyLng.toString())
            .execute(object : JsonCallback<ShopInfoBean>() {
                override fun onSuccess(response: Response<ShopInfoBean>) {
                    if (response.body().isSuccess) {
                        // Hours are copied before the null check on data; the running fee is read
                        // only when data is present.
                        beginTime = response.body().data?.beginTime ?: ""
                        endTime = response.body().data?.endTime ?: ""
                        if (response.body() == null || response.body().data == null) return
                        val runCost = response.body().data!!.freeRunPirce
                        callOrderBody.freeCost = runCost
                        // Shows the free running fee rounded to a whole number with a minus sign,
                        // and hides the row when it is zero or below.
                        footerView.helper_discount_tv.text = String.format("-%s元", runCost.format("#0"))
                        if (runCost <= 0.0) {
                            footerView.helper_discount_ll.gone()
                        }
                        Log.e("TAG", "getBusinessInfoApi ${footerView.helper_discount_tv.text}")
                    }

                }
            })
    }

    /**
     * Mirrors every edit of the remark box into the order body, trimmed.
     */
    private fun remarkWatcher() = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            callOrderBody.orderRemark = s.toString().trim()
        }
    }

    /**
     * Requests the first page of up to 30 saved addresses, with userId sent as an empty string
     * when none is stored.
     */
    private fun addressListApi() {
        val req = OkGo.post<String>(HttpConstant.ADDRESS_LIST)
            .tag(this)
            .params("userId", userId)
            .params("current", 1)
            .params("size", 30)
        req.execute(addressListCallback(this))
    }

    /**
     * Makes the header's addr view open the same address picker as rlAddress, under request code
     * 1.
     */
    internal fun newAdderssClick() {
        headerView.addr.setOnClickListener {
            startActivityForResult<AddressManageActivity>(1, Pair("choose", true))
        }
    }

    /**
     * Formats the route URL with start then end as longitude and latitude pairs, and turns the
     * first path's distance and duration plus the shop's stock-up time into helpeTime.
     */
    private fun calculateEstimatedDeliveryTime(black: (() -> Unit)? = null) {

        OkGo.get<RidePlanBean>(
            String.format(
                HttpConstant.delivery_time,
                callOrderBody.startLongitude,
                callOrderBody.startLatitude,
                callOrderBody.endLongitude, callOrderBody.endLatitude
            )
        )
            .tag(this)
            .execute(object : JsonCallback<RidePlanBean>() {
                override fun onSuccess(response: Response<RidePlanBean>) {
                    if (response.body().errcode == 0) {
                        if (response.body().data.paths.size > 0) {
                            callOrderBody.helpeTime = AppMode.calculateMerchantOrderDeliveryTime(
                                response.body().data.paths[0].distance,
                                shop?.stockUpTime ?: 0,
                                response.body().data.paths[0].duration
                            )
                            // With a block the caller only updates the UI; with no block this
                            // lookup was started from the order button, so the order is placed
                            // next.
                            black?.invoke()
                            if (black == null) {
                                createOrder()
                            }
                        } else {
                            // An empty path list clears helpeTime, so the next order tap fails the
                            // time check until a lookup succeeds.
                            callOrderBody.helpeTime = ""
                        }
                    } else {
                        // A non-zero errcode shows the server's errdetail and leaves helpeTime
                        // unchanged.
                        Toast.makeText(this@DiscoverSettlementActivity, response.body().errdetail, Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }


    /**
     * Writes a title line and one line per key and value to the debug log under the OkHttp tag.
     */
    fun printRequestData(title: String?, map: Map<String, String>) {
        val s = StringBuilder()
        s.append(" -- " + title + " -- " + "\n")
        for ((key, value) in map) {
            s.append("-- $key : ${value} -- \n")
        }
        Log.d("OkHttp", s.toString())
    }

    /**
     * Runs only while no coupons are loaded; distance and runCost come from the last price
     * response, while both price fields use the "originalPrice" extra.
     */
    private fun getCouponData() {
        if (coupons.isNotEmpty()) {
            return
        }
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val map = mutableMapOf<String, String>(
            "current" to "1",
            "distance" to callOrderBody.distance.toString(),
            "goodsAmount" to intent.getDoubleExtra("originalPrice", 0.0).toString(),
            "isDelivery" to callOrderBody.isDelivery,
            "merchantId" to callOrderBody.merchantId,
            "orderType" to callOrderBody.orderType.toString(),
            "runCost" to callOrderBody.runCost.toString(),
            "size" to "50",
            "totalPrice" to intent.getDoubleExtra("originalPrice", 0.0).toString(),
            "userId" to userId
        )
        printRequestData("获取优惠券信息", map)
        showDialog("加载中...", false)
        Api.get().post("user/userCoupon/getCouponByType", map)
            .defaultScheduler()
            .subscribe(couponCallback(true, this, null, this, null, this, this))

    }

    /**
     * Picks the best coupon with isUse() equal to 1, comparing the top useType 1 coupon plus the
     * cart's fullSub and discountPrice against the top useType 2 coupon alone.
     */
    internal fun chooseCoupon() {
        var max = 0.0
        coupons.forEach {
            if (it.money > max) {
                max = it.money
            }
        }
        val maxCoupon1 =
            coupons.filter { it.useType == 1 && it.isUse() == 1 }.maxByOrNull { it.money }
        val maxCoupon2 =
            coupons.filter { it.useType == 2 && it.isUse() == 1 }.maxByOrNull { it.money }
        this.isUse = 0
        val shopCartFull = shopCart?.fullSub ?: 0.0
        val shopCartDis = shopCart?.discountPrice ?: 0.0
        val sumOf = shopCartFull + shopCartDis
        // Example: coupon1 5 plus fullSub 3 is 8, which beats coupon2 6, so coupon1 is chosen and
        // coupon stays true; with coupon2 10 instead, 8 loses, 10 beats both 5 and 3, and coupon
        // becomes false.
        if ((maxCoupon1?.money ?: 0.0) + sumOf > (maxCoupon2?.money ?: 0.0)) {
            maxCoupon1?.isSelected = true
            callOrderBody.discountAmount = maxCoupon1?.money ?: 0.0
            callOrderBody.userCouponId = maxCoupon1?.id ?: ""
            coupon = true
        } else if ((maxCoupon2?.money ?: 0.0) > (maxCoupon1?.money ?: 0.0) && (maxCoupon2?.money
                ?: 0.0) > sumOf
        ) {
            callOrderBody.discountAmount = maxCoupon2?.money ?: 0.0
            callOrderBody.userCouponId = maxCoupon2?.id ?: ""
            maxCoupon2?.isSelected = true
            this.coupon = false
        } else {
            callOrderBody.discountAmount = 0.0
            callOrderBody.userCouponId = ""
            coupon = true
        }
        // The label shows the chosen amount before repricing; getOrderPrice then replaces it with
        // the server's discountAmount.
        footerView.tvCouponPrice1.text =
            "已优惠${callOrderBody.discountAmount.format("#0.00")}元"

        getOrderPrice()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saves the coupon list, including isSelected flags, so onCreate can restore it and
        // rebuild the coupon flag.
        outState.putParcelableArrayList("coupons", ArrayList(coupons))
    }
}
