/*
 * Drives an order form for buying items on the user's behalf: a JSON array passed in the arguments
 * fills a selectable list of service types, and taps on address rows, dialogs and switches fill
 * one shared CallOrderBody. Changing an address, the buy style, a surcharge switch or the coupon
 * calls getOrderPrice, which refreshes the two surcharge fees through getUphillApi and posts the
 * body's fields to the price endpoint, then copies the returned amounts back into the body.
 * Placing the order validates the inputs, then either requests an estimated time and creates the
 * order from that callback, or creates it at once; the created order opens PayDialog.
 */
package com.torbevo.bl.ui.find

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.AppMode
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseFragment
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Address
import com.torbevo.bl.beans.CalOrderPrice
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.Order
import com.torbevo.bl.beans.discover.RidePlanBean
import com.torbevo.bl.beans.find.FindBuyTypeBean
import com.torbevo.bl.beans.find.FindUphillBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.dialogs.ChooseCouponDialog
import com.torbevo.bl.dialogs.ChooseTimeDialog
import com.torbevo.bl.dialogs.PayDialog
import com.torbevo.bl.dialogs.UsuallyAddressDialog
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.CostDetailActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.SetAddressActivity
import com.torbevo.bl.ui.find.adapter.FindBuyTypeAdapter
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedActivity
import com.torbevo.bl.ui.user.OrderDetailActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.find_buy_fragment.*

import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONArray

/**
 * One onClick handles every view registered in initView by switching on its id; the RequestHelper
 * hooks at the end are left empty.
 */
class FindBuyFragment : BaseFragment(),View.OnClickListener,RequestHelper {
    /**
     * Surcharge amounts filled by getUphillApi and shown when the matching switch is turned on;
     * they stay 0.0 until that request succeeds.
     */
    private var feeSl = 0.0
    private var feeSs = 0.0
    /**
     * Coupon flag copied into callOrderBody.isUse and the price map; the coupon dialog sets it to
     * 0 when a coupon is chosen and to 1 when none is.
     */
    private var isUse = 0

    /**
     * Placing an order needs mEndAddress in every mode but mStartAddress only when buyStyle is
     * "1"; a non-null value is passed back to SetAddressActivity so it opens prefilled.
     */
    private var mEndAddress: Address? =null
    private var mStartAddress: Address? =null

    /**
     * Sent as isUpFloor/isUpMouth when pricing and as slFee/ssFee when ordering; setButtonOff
     * resets both whenever the start address changes.
     */
    private var switchOnSl = false
    private var switchOnSs = false
    /**
     * Reads the text stored by newInstance; the non-null assertion throws if the fragment was
     * created without arguments.
     */
    private val data:String by lazy { arguments!!.getString("DATA") }
    private var checkIndex = -1   //当前代购选择位置

    /**
     * Built empty; initData replaces its contents with the parsed service types.
     */
    private val mAdapter: FindBuyTypeAdapter by lazy {
        FindBuyTypeAdapter(requireContext(),ArrayList())
    }
    private var buyStyle = "1"  //buyStyle - "1": 指定地点， "2"： 帮卖寄件
    private var helpeTime = "1" // 默认开启越快越好
    /**
     * Shared by pricing, the cost detail screen, the coupon dialog and order creation, so each
     * handler writes its choice here before the next request reads it.
     */
    val callOrderBody: CallOrderBody by lazy { CallOrderBody() }

    companion object {
        /**
         * Stores the JSON text under "DATA", the key the lazy data property reads.
         */
        fun newInstance(data:String): FindBuyFragment {
            val fragment = FindBuyFragment()
            val bundle = Bundle()
            bundle.putString("DATA", data)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initFragmentLayout()= R.layout.find_buy_fragment

    /**
     * initData sets callOrderBody.buyType to the first type's id; the first fee fetch uses the
     * app-wide current location if the body's start latitude is still 0.0.
     */
    override fun init() {
        initData()
        callOrderBody.orderType = 2
        callOrderBody.helpeTime = "1"
        callOrderBody.buyWay = "1"
        callOrderBody.isUse = isUse
        getUphillApi()
    }

    override fun initView() {
        // Two rows that scroll horizontally, so the type items fill column by column.
        rv_buyType.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL)
        rv_buyType.adapter = mAdapter

        // Every listener here is this fragment; onClick dispatches on the view id.
        ll_buyAddress.setOnClickListener(this)
        tv_buyAddressCy.setOnClickListener(this)
        tv_buyDetail.setOnClickListener(this)
        ll_buyAddressEnd.setOnClickListener(this)
        tv_buyEndAddressCy.setOnClickListener(this)
        ll_buyTime.setOnClickListener(this)
        ll_buyPtf.setOnClickListener(this)
        ll_buyYhje.setOnClickListener(this)
        tv_buyZddd.setOnClickListener(this)
        tv_buyBsjj.setOnClickListener(this)
        tv_buyXd.setOnClickListener(this)
        iv_buySs.setOnClickListener(this)
        iv_buySl.setOnClickListener(this)
    }

    private fun initData() {
        // Each array entry must hold a serviceType object with id and serviceName; getJSONObject,
        // getString and getInt throw on a missing key, so malformed input fails here.
        val json = JSONArray(data)
        val lists = ArrayList<FindBuyTypeBean>()
        // The first type is preselected: for [{serviceType:{id:7,...}}] buyType becomes "7", that
        // item is checked and checkIndex becomes 0.
        if (json.length() > 0) callOrderBody.buyType = json.getJSONObject(0).getJSONObject("serviceType").getString("id")

        for (index in 0 until json.length()) {
            val item = json.getJSONObject(index).getJSONObject("serviceType")

            val itemBean = FindBuyTypeBean()
            itemBean.check = index == 0
            itemBean.name = item.getString("serviceName")
            itemBean.id = item.getInt("id")
            lists.add(itemBean)
        }
        if (lists.size > 0) checkIndex = 0
        mAdapter.setNewData(lists)
        // Unchecks the previous item, checks the tapped one and redraws the whole list; tapping
        // the already selected item changes nothing. buyType keeps the id as a string.
        mAdapter.setOnItemClickListener(object :  BaseAdapter.OnItemClickListener{
            override fun click(position: Int) {
                //起初checkIndex = -1，在选择后复赋值为选择位置
                if (checkIndex != position ) {
                    (mAdapter.getItem(checkIndex) as FindBuyTypeBean).check = false
                    checkIndex = position
                    (mAdapter.getItem(checkIndex) as FindBuyTypeBean).check = true
                    mAdapter.notifyDataSetChanged()
                    callOrderBody.buyType = (mAdapter.getItem(position) as FindBuyTypeBean).id.toString()
                }
            }
        })
    }

    override fun onClick(v: View?) {
        when(v!!.id) {
            // Request code 0 marks the start address, which onActivityResult routes to
            // setStartAddressInfo; only this branch passes "type" 1.
            R.id.ll_buyAddress -> {
                if (mStartAddress != null) {
                    this@FindBuyFragment.startActivityForResult<SetAddressActivity>(
                        0,
                        "type" to 1,
                        "title" to "买货地址",
                        "data" to mStartAddress
                    )
                } else
                    this@FindBuyFragment.startActivityForResult<SetAddressActivity>(
                        0,
                        "type" to 1,
                        "title" to "买货地址"
                    )
            }
            // Request code 1 marks the receiving address, routed to setEndAddressInfo.
            R.id.ll_buyAddressEnd ->{
                if (mEndAddress != null) {
                    this@FindBuyFragment.startActivityForResult<SetAddressActivity>(
                        1,
                        "title" to "收货地址",
                        "data" to mEndAddress
                    )
                } else
                    this@FindBuyFragment.startActivityForResult<SetAddressActivity>(
                        1,
                        "title" to "收货地址"
                    )
            }
            R.id.tv_buyAddressCy -> { //常用地址作为买货地址
                // Logged-in means a non-empty userId in MMKV; otherwise LoginActivity opens with
                // request code 22, which onActivityResult does not handle.
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult<LoginActivity>(22)
                } else {
                    val dialog = UsuallyAddressDialog()
                    // A null address from the dialog is ignored, leaving the current start address
                    // in place.
                    dialog.setDialogListener { type, address ->
                        if (address != null) {
                            setStartAddressInfo(address)
                        }
                    }
                    dialog.show(childFragmentManager, "uad")
                }
            }
            // Same flow as the start shortcut, but the chosen address fills the receiving side.
            R.id.tv_buyEndAddressCy -> { //常用地址作为收货地址
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult<LoginActivity>(22)
                } else {
                    val dialog = UsuallyAddressDialog()
                    dialog.setDialogListener { type, address ->
                        if (address != null) {
                            setEndAddressInfo(address)
                        }
                    }
                    dialog.show(childFragmentManager, "uad")
                }
            }
            R.id.ll_buyTime ->{
                // The dialog returns a pair: extra[0] is the display text and extra[1] the value
                // kept as helpeTime, which the order button later compares with "1".
                val dialog = ChooseTimeDialog().withArguments("type" to 0)
                dialog.setDialogListener { type, extra ->
                    if (extra != null) {
                        tv_buyTime.text = extra[0]
                        callOrderBody.helpeTime = extra[1]
                        helpeTime = extra[1]  //方便越快越好计算预计时间
                    }
                }
                dialog.show(childFragmentManager, "time")
            }
            R.id.tv_buyDetail ->{ //成本明细
                // Passes the whole body, so the cost screen shows the amounts saved by the last
                // price response.
                startActivity<CostDetailActivity>("data" to callOrderBody)
            }
            R.id.ll_buyYhje ->{ //优惠券
                // Opens only for a logged-in user and hands the dialog the current body.
                if (!MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    val dialog = ChooseCouponDialog().withArguments("data" to callOrderBody)
                    dialog.setDialogListener { type, coupon ->
                        //type = 0 不使用 1 使用
                        if (type == 1) {
                            // The chosen coupon's amount and id go into the body before repricing;
                            // the price response then overwrites discountAmount and userCouponId
                            // with the server's values.
                            if (coupon != null) {
                                isUse = 0
                                callOrderBody.isUse = isUse
                                callOrderBody.discountAmount = coupon.money
                                callOrderBody.userCouponId = coupon.id
                                getOrderPrice()  //计算使用优惠券，否则不使用重置为原费用

                            }
                        } else if (type == 0) {
                            // Clearing the coupon shows the undiscounted total at once, e.g.
                            // totalPrice 25.0 shows "¥25.00", then reprices to fetch the server's
                            // figures; the clamp keeps a negative result at 0.00.
                            callOrderBody.discountAmount = 0.00
                            callOrderBody.userCouponId = ""
                            //paymentPrice不使用优惠券则为totalPrice
                            callOrderBody.paymentPrice = callOrderBody.totalPrice
                            isUse = 1
                            callOrderBody.isUse = isUse

                            tv_buyYhje.text = "请选择优惠券"
                            var youhui = callOrderBody.totalPrice - callOrderBody.discountAmount
                            if (youhui < 0) {
                                youhui = 0.00
                            }
                            tv_buyTotalPrice.text = "¥" + youhui.format("#0.00")


                            getOrderPrice()
                        }
                    }
                    dialog.show(childFragmentManager, "ccd")
                } else startActivityForResult<LoginActivity>(22)
            }
            R.id.tv_buyZddd ->{ //指定地点代买
                // buyStyle decides which coordinates getOrderPrice sends; this mode shows the
                // start-address row and highlights its tab.
                buyStyle = "1"
                callOrderBody.buyWay = buyStyle
                tv_buyZddd.setBackgroundResource(R.drawable.find_buy_item_orange)
                tv_buyZddd.setTextColor(ContextCompat.getColor(requireContext(),R.color.white))
                tv_buyBsjj.setBackgroundResource(R.drawable.find_buy_item_gray)
                tv_buyBsjj.setTextColor(ContextCompat.getColor(requireContext(),R.color.b_3))
                ll_buyAddress.visible()
                v_line.visible()  //显示指定地点界面
                getOrderPrice()
            }
            R.id.tv_buyBsjj ->{ //帮卖寄件
                // This mode hides the start-address row; pricing then uses the receiving point as
                // the start as well.
                buyStyle = "2"
                callOrderBody.buyWay = buyStyle
                tv_buyZddd.setBackgroundResource(R.drawable.find_buy_item_gray)
                tv_buyZddd.setTextColor(ContextCompat.getColor(requireContext(),R.color.b_3))
                tv_buyBsjj.setBackgroundResource(R.drawable.find_buy_item_orange)
                tv_buyBsjj.setTextColor(ContextCompat.getColor(requireContext(),R.color.white))
                ll_buyAddress.gone()
                v_line.gone()  //隐藏指定地点界面
                getOrderPrice()
            }
            R.id.iv_buySs ->{
                //上门取件判断 1是上门自取 0 是不用
                //判断登录
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult<LoginActivity>(22)
                    return
                }

                switchOnSs = !switchOnSs
                if (switchOnSs) {
                    iv_buySs.setImageResource(R.mipmap.ic_switch_on)
                    tv_buySs.text = "¥${String.format("%.2f", feeSs)}"
                    tv_buySs.visible()
                } else {
                    iv_buySs.setImageResource(R.mipmap.ic_switch_un)
                    tv_buySs.text = ""
                    tv_buySs.visible()
                }
                getOrderPrice()
            }
            R.id.iv_buySl ->{
                //是否送楼 1是 0是不用
                //判断登录
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult<LoginActivity>(22)
                    return
                }

                switchOnSl = !switchOnSl
                if (switchOnSl) {
                    iv_buySl.setImageResource(R.mipmap.ic_switch_on)
                    tv_buySl.text = "¥${String.format("%.2f", feeSl)}"
                    tv_buySl.visible()
                } else {
                    iv_buySl.setImageResource(R.mipmap.ic_switch_un)
                    tv_buySl.text = ""
                    tv_buySl.invisible()
                }
                getOrderPrice()
            }
            R.id.tv_buyXd ->{  //传入数据
                //代买不输入商品信息为空
                if (buyStyle == "1" || buyStyle == "2") {
                    val buyRemark = et_buyRemark.text.toString().trim()
                    if (buyRemark.isEmpty()) {
                        Toast.makeText(requireActivity(), "请输入您想要购买的商品信息", Toast.LENGTH_SHORT).show()
                        return
                    } else {
                        callOrderBody.content = buyRemark
                    }
                }

                if (buyStyle == "1"  &&  mStartAddress == null) {

                    Toast.makeText(requireActivity(), "请完善指定地点信息", Toast.LENGTH_SHORT).show()
                    return
                }
                if (mEndAddress == null) {
                    Toast.makeText(requireActivity(), "请完善收货地点信息", Toast.LENGTH_SHORT).show()
                    return
                }


                if (buyStyle == "1" || buyStyle == "2") {
                    //设置指定预估费用
                    val buyPrice = et_buyPrice.text.toString().trim()
                    if (buyPrice.isEmpty()) {
                        Toast.makeText(requireActivity(), "请输入商品预估费用", Toast.LENGTH_SHORT).show()
                        return
                    } else {  //这里取商品金额
                        // The cost must parse as a Double: "12.5" is accepted, "12,5" or "abc"
                        // shows the format toast and stops.
                        try {
                            callOrderBody.estimatedCost = buyPrice.toDouble()
                        } catch (e : Exception) {
                            Toast.makeText(requireActivity(), "商品预估费用格式不正确", Toast.LENGTH_SHORT).show()
                            return
                        }

                    }
                }



                // Switch states and the coupon flag are written just before sending so the body
                // matches the screen.
                callOrderBody.ssFee = if(switchOnSs) 1 else 0
                callOrderBody.slFee = if(switchOnSl) 1 else 0
                callOrderBody.isUse = isUse

                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult<LoginActivity>(22)
                    return
                }
                else {

                    // With "1" the order is created from the route callback after the time is
                    // computed; any other value is sent as chosen.
                    if (TextUtils.equals(helpeTime, "1")){  //1带代表越快越好
                        //去计算接单预计时间
                        calculateEstimatedDeliveryTime()
                    } else {
                        //创建订单
                        createOrder()
                    }

                }
            }
        }
    }

    /**
     * Copies the address into the start fields, clears the coupon id so the next price request
     * omits it, publishes the coordinates to MApplication.findlat/findlng, turns both switches off
     * because the fees are refetched for the new start point, and reprices.
     */
    private fun setStartAddressInfo(bean: Address) {
        mStartAddress = bean
        var addressName = bean.locationStr
        callOrderBody.startAddress =  addressName
        callOrderBody.startAddressDetail = bean.detailedAddress ?: ""
        tv_buyAddress.text = addressName + bean.detailedAddress
        callOrderBody.startTelephoneNumber = bean.telephoneNumber ?: ""
        callOrderBody.startContactPerson = bean.name ?: ""
        callOrderBody.startLatitude = bean.latitude
        callOrderBody.startLongitude = bean.longitude
        callOrderBody.userCouponId = ""
        //更新最新地址到全局
        MApplication.findlat = bean.latitude
        MApplication.findlng = bean.longitude

        setButtonOff()

        //更新费用
        getOrderPrice()
    }
    /**
     * Fills the receiving fields and the name/phone label and clears the coupon id; unlike the
     * start version it keeps the switches and the global location.
     */
    private fun setEndAddressInfo(bean: Address) {
        mEndAddress = bean
        var addressName = bean.locationStr
        callOrderBody.endAddress =  addressName
        callOrderBody.endAddressDetail = bean.detailedAddress ?: ""
        tv_buyEndAddress.text = addressName + bean.detailedAddress
        tv_buyName.text = bean.name + " " + bean.telephoneNumber
        callOrderBody.endTelephoneNumber = bean.telephoneNumber ?: ""
        callOrderBody.endContactPerson = bean.name ?: ""
        callOrderBody.endLatitude = bean.latitude
        callOrderBody.endLongitude = bean.longitude
        callOrderBody.userCouponId = ""

        //更新费用
        getOrderPrice()
    }
    /**
     * 获取价格
     */
    private fun getOrderPrice() {
        // Both requests are asynchronous and independent, so the price can arrive before the fees
        // are updated.
        getUphillApi()
        val userId = MMKV.defaultMMKV().decodeString("userId")
        var map = mutableMapOf<String, Any?>()
        // Values are sent as strings built with templates.
        map["orderType"] = "${callOrderBody.orderType}"
        map["endLatitude"] = "${callOrderBody.endLatitude}"
        map["endLongitude"] = "${callOrderBody.endLongitude}"

        map["buyWay"] =  buyStyle
        map["goodsAmount"] =  callOrderBody.goodsAmount.format()  //商品金额
        map["isUse"] = "${isUse}"
        map["isUpFloor"] = if (switchOnSl)  "1" else "0" //是否送楼1是 0是不用
        map["isUpMouth"] = if (switchOnSs)  "1" else "0" //上门自取1是 0是不用
        if (buyStyle == "0"){  //商家
            map["merchantSellRecords"] = callOrderBody.merchantSellRecords //商品列表
            map["startLatitude"] = "${callOrderBody.startLatitude}"  //起始点：商家
            map["startLongitude"] = "${callOrderBody.startLongitude}"
            map["merchantId"] = callOrderBody.merchantId   //商家id
        } else if (buyStyle == "1") {  //指定地点
            map["startLatitude"] = "${callOrderBody.startLatitude}"  //起始点
            map["startLongitude"] = "${callOrderBody.startLongitude}"

            //起点和终点只设置了一个时，两者都用已设置的那个点
            if (callOrderBody.startLatitude > 0.1 && callOrderBody.endLatitude < 0.1) {
                map["startLatitude"] = "${callOrderBody.startLatitude}"  //起始点
                map["startLongitude"] = "${callOrderBody.startLongitude}"

                map["endLatitude"] = "${callOrderBody.startLatitude}"   //结束点
                map["endLongitude"] = "${callOrderBody.startLongitude}"
            } else if (callOrderBody.startLatitude < 0.1 && callOrderBody.endLatitude > 0.1) {
                map["startLatitude"] = "${callOrderBody.endLatitude}"  //起始点
                map["startLongitude"] = "${callOrderBody.endLongitude}"

                map["endLatitude"] = "${callOrderBody.endLatitude}"   //结束点
                map["endLongitude"] = "${callOrderBody.endLongitude}"
            }
        } else if (buyStyle == "2") {  //帮卖寄件
            // Help-sell mode sends the receiving point as both start and end.
            map["startLatitude"] = "${callOrderBody.endLatitude}"     //起始点
            map["startLongitude"] = "${callOrderBody.endLongitude}"
        }
        // userId and userCouponId are added only when non-empty.
        if (!userId.isNullOrEmpty()) map["userId"] = userId
        if (!callOrderBody.userCouponId.isNullOrEmpty()) map["userCouponId"] = callOrderBody.userCouponId

        var observable = Api.get().post("user/orderRecord/getOrderPrice", map)
        observable.defaultScheduler().subscribe(object : RespSubscriber<CalOrderPrice?>(this, null) {
            override fun showToast(): Boolean = true
            override fun onError(i: Int, msg: String) {
                super.onError(i, msg)
            }
            // Shows the payment price, then copies every amount into the body with null turned
            // into 0.0, so the cost screen, the coupon dialog and addOrder use the server's
            // figures.
            override fun onSuccess(data: CalOrderPrice?, msg:String?) {
                val price = data
                if(price != null) {
                    //设置总共优惠后支付费用
                    tv_buyTotalPrice.text = "¥" + price.paymentPrice.format()
                    tv_buyTotalPrice.performClick()

                    // A positive discount is shown with two decimals, e.g. 5.0 becomes 5.00; zero
                    // or null shows the choose-coupon prompt.
                    if ( (price.discountAmount ?: 0.0) > 0.0) {
                        tv_buyYhje.text = "已优惠${price.discountAmount.format("#0.00")}元"
                    } else {
                        tv_buyYhje.text = "请选择优惠券"
                    }

                    tv_buyPtf.text = price.runCost.format("#0.00")+"元"

                    //初始化计算费用到类  方便上传
                    callOrderBody.paymentPrice = price.paymentPrice?:0.00
                    callOrderBody.discountAmount = price.discountAmount ?: 0.00
                    callOrderBody.runCost = price.runCost ?: 0.00

                    //详细费用
                    callOrderBody.runBeforeCost = price.runBeforeCost ?: 0.00
                    callOrderBody.weightCost = price.weightCost ?: 0.00
                    callOrderBody.kilometreCost = price.kilometreCost ?: 0.00
                    callOrderBody.totalPrice = price.totalPrice ?: 0.00

                    //订单计算距离
                    callOrderBody.distance = price.distance ?: 0.00
                    callOrderBody.merchantMinCost = price.merchantMinCost ?: 0.00

                    //设置使用优惠券id
                    callOrderBody.userCouponId = price.userCouponId ?: ""
                }
            }
        })
    }
    /**
     * 创建订单
     */
    private fun createOrder() {
        // userId is read again at send time and the whole body is posted through toMap; a non-null
        // order opens the payment dialog.
        callOrderBody.userId = MMKV.defaultMMKV().decodeString("userId")

        val observable = Api.get().post("user/orderRecord/addOrder", callOrderBody.toMap())
        observable.defaultScheduler().subscribe(object : RespSubscriber<Order?>(this, null) {
            override fun showToast(): Boolean = true
            override fun onSuccess(data: Order?, msg:String?) {
                val order = data
                if(order != null) {
                    showPayDialog(order)
                }
            }
        })
    }

    /**
     * 支付
     */
    fun showPayDialog(order: Order) {
        // Type 1 from the dialog opens the success screen with the merchant id, order id and full
        // flag and finishes the host activity; any other type loads the order through getDetail.
        val dialog = PayDialog().withArguments("data" to order)
        dialog.setDialogListener { type, key ->
            if (type == 1) {
                startActivity<NearbySuccessfullyOrderedActivity>(
                    "BUSINESS_ID" to order.merchantId,
                    "ORDER_ID" to order.id,
                    "FULL" to order.full
                )
                activity!!.finish()
            } else {
                getDetail(order.id)
            }
        }
        dialog.show(childFragmentManager, "pay")
    }
    /**
     * 获取订单详情
     */
    private fun getDetail(orderId: String) {
        // Fetches the order by id, opens its detail screen and finishes the host activity; the ?.
        // call skips finishing when the fragment is detached.
        val observable = Api.get().post(
            "user/orderRecord/getOrderDetail",
            mapOf("orderRecordId" to orderId))
        observable.defaultScheduler().subscribe(object : RespSubscriber<Order?>(this, null) {
            override fun showToast(): Boolean = true
            override fun onSuccess(data: Order?, msg:String?) {
                val order = data
                if(order != null) {
                    startActivity<OrderDetailActivity>("data" to order)
                    activity?.finish()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK results with data are used; code 0 fills the start address, code 1 the
        // receiving one, and the cast throws if the extra is missing or not an Address.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                val bean = data.getSerializableExtra("data") as Address
                setStartAddressInfo(bean)

            } else if (requestCode == 1 && data != null) {
                val bean = data.getSerializableExtra("data") as Address
                setEndAddressInfo(bean)
            }
        }
    }

    /**
     * Turns both switches off and hides their labels without repricing; the caller reprices
     * afterwards.
     */
    private fun setButtonOff() {
        switchOnSl = false
        switchOnSs = false
        iv_buySl.setImageResource(R.mipmap.ic_switch_un)
        tv_buySl.text = ""
        tv_buySl.invisible()
        iv_buySs.setImageResource(R.mipmap.ic_switch_un)
        tv_buySs.text = ""
        tv_buySs.invisible()
    }

    private fun getUphillApi() {
        // The fee lookup point is the body's start coordinates, or MApplication.lat/lng while the
        // start latitude is exactly 0.0.
        var pickuplat = 0.0
        var pickuplng = 0.0
        if (callOrderBody.startLatitude == 0.0) {  //没有起点时用当前位置查询费用
            pickuplat = MApplication.lat
            pickuplng = MApplication.lng
        } else {
            pickuplat = callOrderBody.startLatitude
            pickuplng = callOrderBody.startLongitude
        }
        OkGo.get<FindUphillBean>(HttpConstant.FIND_UPHILL_FEE+"?"+"latitude="+pickuplat+"&longitude="+pickuplng).tag(this).execute(object :
            JsonCallback<FindUphillBean>() {
            override fun onSuccess(response: Response<FindUphillBean>?) {
                // Success enables both switch icons; an error disables them, so the surcharges
                // cannot be toggled until a later fetch succeeds.
                if (response!!.body().isSuccess())
                {
                    feeSs = response.body().data.up_mountain_price_set
                    feeSl = response.body().data.up_flor_price_set

                    iv_buySl!!.isClickable = true
                    iv_buySs!!.isClickable = true
                }
            }

            override fun onError(response: Response<FindUphillBean>?) {
                iv_buySl!!.isClickable = false
                iv_buySs!!.isClickable = false
                super.onError(response)
            }
        })
    }

    /**
     * 计算接单预计时间
     */
    private fun calculateEstimatedDeliveryTime() {
        // The format arguments go in order origin longitude, origin latitude, destination
        // longitude, destination latitude; the origin is the receiving point in mode "2" and the
        // start point otherwise.
        val url = String.format(HttpConstant.delivery_time,
            if (buyStyle == "2") callOrderBody.endLongitude else callOrderBody.startLongitude,
            if (buyStyle == "2") callOrderBody.endLatitude else callOrderBody.startLatitude,
            callOrderBody.endLongitude,
            callOrderBody.endLatitude)
        OkGo.get<RidePlanBean>(url).tag(this).execute(object :
            JsonCallback<RidePlanBean>() {
            override fun onSuccess(response: Response<RidePlanBean>) {
                // With errcode 0 and at least one path, the first path's distance and duration
                // give the time; no path or a nonzero errcode shows a toast and no order is
                // created.
                if (response.body().errcode == 0) {
                    val data = response.body().data
                    if (data.paths.size > 0) {
                        val planBean = data.paths[0]
                        val distance = planBean.distance
                        val duration = planBean.duration
                        //根据骑行距离  判断预计到达时间
                        val endTime = AppMode.calculateHelperOrderDeliveryTime(distance, duration)

                        // helpeTime no longer equals "1" afterwards unless the result is "1", so a
                        // later tap on the order button creates the order directly with this time.
                        helpeTime = endTime
                        callOrderBody.helpeTime = helpeTime

                        //创建订单
                        createOrder()
                    } else
                        Toast.makeText(requireActivity(), "无法规划路线, 请选择地址后重试", Toast.LENGTH_SHORT).show()
                }
                else {
                    val errorMsg = response.body().errdetail
                    Toast.makeText(requireActivity(), errorMsg, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * RequestHelper hooks are left empty in this fragment.
     */
    override fun errorToast(msg: String?) {}
    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the OkGo requests tagged with this fragment, so their callbacks, which use the
        // views, stop once the views are destroyed.
        OkGo.getInstance().cancelTag(this)
    }

    override fun onBindHelper(disposable: Disposable) {}
    override fun onRequestFinish() {}
}
