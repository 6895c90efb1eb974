/*
 * Builds a send-delivery order on one screen: pickup and drop-off addresses, goods, delivery time,
 * stair and mountain surcharges and coupon all write into one shared CallOrderBody. Each goods,
 * address, surcharge or coupon change calls getOrderPrice, which sends two quote requests and
 * copies the returned costs back into that body; only the OkGo quote sets the canPlaceAnOrder gate
 * that submit checks. Submitting validates the body, requires a stored userId, may derive the
 * delivery time from a route lookup, then creates the order. The create reply opens a pay dialog,
 * whose result leads either to a success screen or to the order detail screen.
 */
package com.torbevo.bl.ui.find

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.invisible
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.AppMode
import com.torbevo.bl.base.BaseFragment
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Address
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.Coupon
import com.torbevo.bl.beans.GoodsType
import com.torbevo.bl.beans.Order
import com.torbevo.bl.beans.discover.RidePlanBean
import com.torbevo.bl.beans.find.FindCalculateThePriceBean
import com.torbevo.bl.beans.find.FindUphillBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.dialogs.ChooseCouponDialog
import com.torbevo.bl.dialogs.ChooseTimeDialog
import com.torbevo.bl.dialogs.DeliveryGoodsInfoDialog
import com.torbevo.bl.dialogs.PayDialog
import com.torbevo.bl.dialogs.UsuallyAddressDialog
import com.torbevo.bl.net.Api
import com.torbevo.bl.ui.CostDetailActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.find_send_fragment.*
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONArray

/**
 * Implements RequestHelper so the fragment itself can be passed as the helper to the
 * RespSubscriber subclasses in this package.
 */
class FindSendFragment : BaseFragment(), View.OnClickListener, RequestHelper {
    override fun initFragmentLayout(): Int? = R.layout.find_send_fragment
    private var mStartAddress: Address? = null
    private var mEndAddress: Address? = null
    /**
     * Single mutable request body shared by the whole screen and by the response subscribers,
     * which write quoted costs into it; it is also handed to the coupon, goods and cost detail
     * screens.
     */
    val callOrderBody by lazy { CallOrderBody() }
    /**
     * Reads the JSON string stored by newInstance on first use in initData; arguments!! throws if
     * the fragment was created without arguments.
     */
    private val data by lazy { arguments!!.getString("DATA") }
    /**
     * Coupon flag sent with quotes and with the order: the coupon dialog sets 0 when a coupon is
     * picked and 1 when the coupon is cleared; it starts at 0.
     */
    private var isUse = 0
    /**
     * Mountain and stair surcharge toggles; quotes send them as isUpMouth and isUpFloor, the order
     * as ssFee and slFee, and setButtonOff turns both off.
     */
    private var switchOnSs = false
    private var switchOnSl = false
    /**
     * Surcharge amounts shown next to the switches; they stay 0.0 until getUphillApi gets a
     * successful reply.
     */
    private var feeSs = 0.00
    private var feeSl = 0.00

    override fun onBindHelper(disposable: Disposable) {
    }

    /**
     * Runs onAddressChange first so no pickup address is kept, parses the goods types, seeds order
     * type 1 and delivery time "1", and starts the surcharge lookup.
     */
    override fun init() {
        onAddressChange()
        initData()
        callOrderBody.orderType = 1
        // The value "1" makes submit compute the delivery time from a route lookup instead of
        // taking it from the time dialog.
        callOrderBody.helpeTime = "1"
        callOrderBody.isUse = isUse
        getUphillApi()
        var name = MMKV.defaultMMKV()?.decodeString("bws_start_address_name", "")
        val detailed = MMKV.defaultMMKV()?.decodeString("bws_start_address_detailed", "")
        val location = MMKV.defaultMMKV()?.decodeString("bws_start_address_location", "")
        val telephone = MMKV.defaultMMKV()?.decodeString("bws_start_address_telephone", "")
        if (!TextUtils.isEmpty(telephone)) {
            val addressInfo = Address()
            addressInfo.apply {
                this.name = name
                this.detailedAddress = detailed
                this.locationAddress = location
                this.telephoneNumber = telephone
                this.latitude = MMKV.defaultMMKV()?.decodeDouble("bws_start_latitude", 0.0)!!
                this.longitude = MMKV.defaultMMKV()?.decodeDouble("bws_start_longitude", 0.0)!!
            }
        }
        name = MMKV.defaultMMKV()?.decodeString("bws_end_address_name", "")
        val detailed1 = MMKV.defaultMMKV()?.decodeString("bws_end_address_detailed", "")
        val location1 = MMKV.defaultMMKV()?.decodeString("bws_end_address_location", "")
        val telephone1 = MMKV.defaultMMKV()?.decodeString("bws_end_address_telephone", "")
        if (!TextUtils.isEmpty(telephone1)) {
            val addressInfo = Address()
            addressInfo.apply {
                this.name = name
                this.detailedAddress = detailed1
                this.locationAddress = location1
                this.telephoneNumber = telephone1
                this.latitude = MMKV.defaultMMKV()?.decodeDouble("bws_end_latitude", 0.0)!!
                this.longitude = MMKV.defaultMMKV()?.decodeDouble("bws_end_longitude", 0.0)!!
            }
        }
    }

    /**
     * Every clickable row and switch routes to onClick, which tells them apart by view id.
     */
    override fun initView() {
        ll_sendSend.setOnClickListener(this)
        ll_sendGet.setOnClickListener(this)
        tv_sendCy.setOnClickListener(this)
        tv_getCy.setOnClickListener(this)
        ll_sendGoods.setOnClickListener(this)
        iv_sendSlSwitch.setOnClickListener(this)
        iv_sendSsSwitch.setOnClickListener(this)
        ll_sendTime.setOnClickListener(this)
        ll_sendYhje.setOnClickListener(this)
        tv_sendLookDetail.setOnClickListener(this)
        tv_sendSubmit.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // Request codes: 0 returns the pickup address, 1 the drop-off address, and 22 is used for
        // every login redirect; onActivityResult only has branches for 0 and 1.
        when (v!!.id) {
            //发货地址
            R.id.ll_sendSend -> {
                // Passes the current pickup address when one exists so the detail screen can edit
                // it; STATUS 1 marks the pickup side, and request code 0 routes the result to
                // setStartAddressInfo.
                if (mStartAddress != null) {
                    startActivityForResult(
                        AnkoInternals.createIntent(
                            requireActivity(), FindAddressDetailActivity::class.java, arrayOf(
                                "title" to "取货地址",
                                "data" to mStartAddress, "STATUS" to 1.toByte()
                            )
                        ), 0
                    )
                } else {
                    startActivityForResult(
                        AnkoInternals.createIntent(
                            requireActivity(),
                            FindAddressDetailActivity::class.java,
                            arrayOf(
                                "title" to "取货地址",
                                "STATUS" to 1.toByte()
                            )
                        ), 0
                    )
                }
            }
            //收货地址
            R.id.ll_sendGet -> {
                // Same as the pickup row but with STATUS 2 and request code 1, which routes the
                // result to setEndAddressInfo.
                if (mEndAddress != null) {
                    startActivityForResult(
                        AnkoInternals.createIntent(
                            requireActivity(), FindAddressDetailActivity::class.java,
                            arrayOf(
                                "title" to "收货地址",
                                "data" to mEndAddress,
                                "STATUS" to 2.toByte()
                            )
                        ), 1
                    )
                } else {
                    startActivityForResult(
                        AnkoInternals.createIntent(
                            requireActivity(),
                            FindAddressDetailActivity::class.java,
                            arrayOf(
                                "title" to "收货地址",
                                "STATUS" to 2.toByte()
                            )
                        ), 1
                    )
                }
            }
            //最近联系人
            R.id.tv_sendCy -> {
                // Saved addresses need a logged-in user: an empty or missing userId in MMKV sends
                // the user to login instead of opening the dialog.
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult(
                        AnkoInternals.createIntent(
                            requireActivity(), LoginActivity::class.java, arrayOf()
                        ), 22
                    )
                } else {
                    val dialog = UsuallyAddressDialog()
                    dialog.setDialogListener { _, any ->
                        if (any != null) {
                            // The dialog hands back an Address, which is applied exactly like one
                            // returned from the address screen, including the price refresh.
                            setStartAddressInfo(any as Address)
                        }
                    }
                    dialog.show(childFragmentManager, "uad")
                }
            }
            R.id.tv_getCy -> {
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult(
                        AnkoInternals.createIntent(
                            requireActivity(), LoginActivity::class.java, arrayOf()
                        ), 22
                    )
                } else {
                    val dialog = UsuallyAddressDialog()
                    dialog.setDialogListener { _, any ->
                        if (any != null) {
                            setEndAddressInfo(any as Address)
                        }
                    }
                    dialog.show(childFragmentManager, "uad")
                }
            }
            //我要送啥
            R.id.ll_sendGoods -> {
                showChooseGoodsDialog()
            }
            //爬楼开关
            R.id.iv_sendSlSwitch -> {
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult(
                        AnkoInternals.createIntent(
                            requireActivity(), LoginActivity::class.java, arrayOf()
                        ), 22
                    )
                } else {
                    // Flips the state first, then shows or hides the stored fee, for example feeSl
                    // 5.0 displays as ¥5.00; getOrderPrice then reads the new state for isUpFloor.
                    switchOnSl = !switchOnSl

                    if (switchOnSl) {
                        iv_sendSlSwitch.setImageResource(R.mipmap.ic_switch_on)
                        tv_sendSlPrice.text = String.format("¥%.2f", feeSl)
                        tv_sendSlPrice.visible()
                    } else {
                        iv_sendSlSwitch.setImageResource(R.mipmap.ic_switch_un)
                        tv_sendSlPrice.text = ""
                        tv_sendSlPrice.invisible()
                    }
                    getOrderPrice()
                }
            }
            //上山开关
            R.id.iv_sendSsSwitch -> {
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult(
                        AnkoInternals.createIntent(
                            requireActivity(), LoginActivity::class.java, arrayOf()
                        ), 22
                    )
                } else {
                    // Mirrors the stair switch for the mountain surcharge, which getOrderPrice
                    // sends as isUpMouth.
                    switchOnSs = !switchOnSs

                    if (switchOnSs) {
                        iv_sendSsSwitch.setImageResource(R.mipmap.ic_switch_on)
                        tv_sendSsPrice.text = String.format("¥%.2f", feeSs)
                        tv_sendSsPrice.visible()
                    } else {
                        iv_sendSsSwitch.setImageResource(R.mipmap.ic_switch_un)
                        tv_sendSsPrice.text = ""
                        tv_sendSsPrice.invisible()
                    }
                    getOrderPrice()
                }
            }
            //送货时间
            R.id.ll_sendTime -> {
                // The time dialog returns a list whose first item is the label shown and whose
                // second is the value stored as the delivery time.
                val dialog = ChooseTimeDialog().withArguments("type" to 0)
                dialog.setDialogListener { _, any ->
                    if (any != null) {
                        val info = any as ArrayList<*>
                        tv_sendTime.text = info[0] as String
                        callOrderBody.helpeTime = info[1].toString()
                        // The field must follow the body: submit checks this field, and any value
                        // other than "1" skips the route-based time calculation.
                        helpeTime = info[1].toString()
                    }
                }
                dialog.show(childFragmentManager, "time")
            }
            //选择优惠券
            R.id.ll_sendYhje -> {
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult(
                        AnkoInternals.createIntent(
                            requireActivity(), LoginActivity::class.java, arrayOf()
                        ), 22
                    )
                } else {
                    // The dialog receives the whole order body; its listener gets type 1 with a
                    // Coupon, or type 0 to clear the coupon.
                    val dialog = ChooseCouponDialog().withArguments("data" to callOrderBody)
                    dialog.setDialogListener { type, any ->
                        if (any != null || type == 0) {
                            // A picked coupon puts its amount and id on the body, then requotes so
                            // the server returns the discounted price.
                            if (type == 1) {
                                isUse = 0
                                callOrderBody.isUse = isUse
                                val coupon = any as Coupon
                                callOrderBody.discountAmount = coupon.money
                                callOrderBody.userCouponId = coupon.id
                                getOrderPrice()
                            } else if (type == 0) {
                                // Clearing resets discount and coupon id and shows the
                                // undiscounted total at once, clamped at zero, for example
                                // totalPrice 12.5 shows ¥12.50; the requote that follows then
                                // overwrites these values.
                                isUse = 1
                                callOrderBody.isUse = isUse
                                callOrderBody.discountAmount = 0.0
                                callOrderBody.userCouponId = ""
                                callOrderBody.paymentPrice = callOrderBody.totalPrice
                                tv_sendYhje.text = "请选择优惠券"
                                tv_sendTotalPrice.text = "¥" + (callOrderBody.totalPrice - callOrderBody.discountAmount).run {
                                    if (this < 0) 0.00.format("#0.00") else this.format("#0.00")
                                }
                                getOrderPrice()
                            }
                        }
                    }
                    dialog.show(childFragmentManager, "ccd")
                }
            }
            //查看详情
            R.id.tv_sendLookDetail -> {
                // Opens the cost breakdown with the body as filled in by the last quote.
                AnkoInternals.internalStartActivity(
                    requireActivity(),
                    CostDetailActivity::class.java,
                    arrayOf("data" to callOrderBody)
                )
            }
            //提交订单
            R.id.tv_sendSubmit -> {
                // Checks run in this order and stop at the first failure: pickup, drop-off, goods,
                // time, then the last quote result, whose toast is the message kept by
                // getOrderPrice.
                if (mStartAddress == null) {
                    Toast.makeText(requireActivity(), "请完善发货地址信息", Toast.LENGTH_SHORT).show()
                    return
                }
                if (mEndAddress == null) {
                    Toast.makeText(requireActivity(), "请完善收货地址信息", Toast.LENGTH_SHORT).show()
                    return
                }
                if (callOrderBody.itemValue.isNullOrEmpty()) {
                    Toast.makeText(requireActivity(), "请选择物品信息", Toast.LENGTH_SHORT).show()
                    return
                }
                if (callOrderBody.helpeTime.isEmpty()) {
                    Toast.makeText(requireActivity(), "请选择送货时间", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!canPlaceAnOrder) {
                    Toast.makeText(
                        requireActivity(),
                        errorMessage,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // Surcharge flags, coupon flag and remark are copied into the body only now, right
                // before the order is sent.
                callOrderBody.ssFee = if (switchOnSs) 1 else 0
                callOrderBody.slFee = if (switchOnSl) 1 else 0
                callOrderBody.isUse = isUse
                callOrderBody.orderRemark = et_sendRemark.text.toString().trim()
                // Login is checked after the form checks, so an incomplete form gets its toast
                // even when logged out.
                if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                    startActivityForResult(
                        AnkoInternals.createIntent(
                            requireActivity(), LoginActivity::class.java, arrayOf()
                        ), 22
                    )
                } else {
                    // While the time is still "1", the delivery time comes from a route lookup,
                    // which calls createOrder itself when it succeeds.
                    if (TextUtils.equals(helpeTime, "1")) {
                        calculateEstimatedDeliveryTime()
                    } else {
                        createOrder()
                    }
                }
            }
        }
    }

    private val wpxxDataArr = arrayListOf<GoodsType>()

    /**
     * Turns the DATA array into goods types for the goods dialog; each element needs a serviceType
     * object with id and serviceName, or JSONException is thrown. The third GoodsType value is the
     * array index, so the first element gets 0.
     */
    private fun initData() {
        //每个子数组的结构都一样
        val array = JSONArray(data)
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            //取到具体的某个下标的数据
            val serviceType = obj.getJSONObject("serviceType")
            val serviceId = serviceType.getString("id")
            val serviceName = serviceType.getString("serviceName")
            val goodsType = GoodsType(serviceId, serviceName, i)
            wpxxDataArr.add(goodsType)
        }
    }

    companion object {

        /**
         * Builds the fragment with its goods JSON under DATA; creating it any other way leaves
         * arguments null and makes init fail when data is read.
         */
        fun newInstance(data: String): FindSendFragment {
            val fragment = FindSendFragment()
            val bundle = Bundle()
            bundle.putString("DATA", data)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Only RESULT_OK with an Intent is applied; the address comes back as a serializable extra
     * named data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    if (data != null) {
                        setStartAddressInfo(data.getSerializableExtra("data") as Address)
                    }
                }
                1 -> {
                    if (data != null) {
                        setEndAddressInfo(data.getSerializableExtra("data") as Address)
                    }
                }
            }
        }
    }

    /**
     * Forgets the pickup address and clears its phone label; the body's start fields and the
     * values saved in MMKV stay as they are.
     */
    fun onAddressChange() {
        mStartAddress = null
        tv_sendName.text = ""
    }

    /**
     * The goods dialog returns a list: item 0 is a comma string of id, name and type, item 1 the
     * goods value and item 2 the weight. For "5,Books,2", value "Box" and weight 3, itemId is 5,
     * itemType 2 and the label reads Books/Box/3公斤. Non-numeric parts throw NumberFormatException.
     */
    private fun showChooseGoodsDialog() {
        val dialog = DeliveryGoodsInfoDialog().withArguments("data" to callOrderBody)
        dialog.setGoodType(wpxxDataArr)
        dialog.setDialogListener { type, any ->
            if (type == 1 && any != null) {
                val s = (any[0] as String).split(",")[2]
                callOrderBody.itemType = s.toInt()
                callOrderBody.itemId = any[0].split(",")[0].toInt()

                callOrderBody.itemValue = any[1] as String
                callOrderBody.itemWeight = any[2].toString().toInt()

                tv_sendGoods.text =
                    any[0].split(",")[1] + "/" + callOrderBody.itemValue + "/" + callOrderBody.itemWeight + "公斤"
                getOrderPrice()
            }
        }
        dialog.show(childFragmentManager, "dgid")
    }

    /**
     * Submit gate, set only by the OkGo quote callback: true after a successful quote, false after
     * a rejected or failed one, and false before any quote.
     */
    private var canPlaceAnOrder = false

    /**
     * Copies the address into the body and labels, saves it under the bws_start_ keys and puts its
     * coordinates on MApplication. setButtonOff then clears both surcharges and the goods choice,
     * so a new pickup needs goods chosen again before submit. The contact person is the literal
     * text NULL.
     */
    private fun setStartAddressInfo(address: Address) {
        mStartAddress = address
        val info = address.locationStr
        callOrderBody.startAddress = info
        callOrderBody.startAddressDetail = address.detailedAddress ?: ""
        tv_sendAddress.text = info + address.detailedAddress
        tv_sendName.text = "${address.telephoneNumber}"
        callOrderBody.startTelephoneNumber = address.telephoneNumber ?: ""
        callOrderBody.startContactPerson = "NULL"
        callOrderBody.startLatitude = address.latitude
        callOrderBody.startLongitude = address.longitude
        // Dropping the coupon id makes the following quote run without the earlier coupon, since
        // getOrderPrice only sends a non-empty id.
        callOrderBody.userCouponId = ""

        MMKV.defaultMMKV().encode("bws_start_address_name", address.name)
        MMKV.defaultMMKV().encode("bws_start_address_detailed", address.detailedAddress)
        MMKV.defaultMMKV().encode("bws_start_address_location", address.locationAddress)
        MMKV.defaultMMKV().encode("bws_start_address_telephone", address.telephoneNumber)
        MMKV.defaultMMKV().encode("bws_start_latitude", address.latitude)
        MMKV.defaultMMKV().encode("bws_start_longitude", address.longitude)

        MApplication.findlat = address.latitude
        MApplication.findlng = address.longitude

        setButtonOff()

        getOrderPrice()
    }

    /**
     * Same as setStartAddressInfo for the drop-off side, using the bws_end_ keys; it keeps the
     * surcharge switches and the goods choice.
     */
    private fun setEndAddressInfo(address: Address) {
        mEndAddress = address
        val info = address.locationStr
        callOrderBody.endAddress = info
        callOrderBody.endAddressDetail = address.detailedAddress ?: ""
        tv_getAddress.text = info + address.detailedAddress
        tv_getName.text = "${address.telephoneNumber}"
        callOrderBody.endTelephoneNumber = address.telephoneNumber ?: ""
        callOrderBody.endContactPerson = "NULL"
        callOrderBody.endLatitude = address.latitude
        callOrderBody.endLongitude = address.longitude
        callOrderBody.userCouponId = ""

        MMKV.defaultMMKV().encode("bws_end_address_name", address.name)
        MMKV.defaultMMKV().encode("bws_end_address_detailed", address.detailedAddress)
        MMKV.defaultMMKV().encode("bws_end_address_location", address.locationAddress)
        MMKV.defaultMMKV().encode("bws_end_address_telephone", address.telephoneNumber)
        MMKV.defaultMMKV().encode("bws_end_latitude", address.latitude)
        MMKV.defaultMMKV().encode("bws_end_longitude", address.longitude)

        getOrderPrice()
    }

    /**
     * Text shown when submit is blocked by canPlaceAnOrder; empty after a successful quote.
     */
    private var errorMessage = ""
    /**
     * Refreshes the surcharge amounts, then asks for a quote twice with the same parameters: once
     * through Api with GetOrderPriceResponseSubscriber and once through OkGo. Both replies write
     * the body's cost fields and the total label, so the later reply decides what is shown; only
     * the OkGo reply updates canPlaceAnOrder and errorMessage.
     */
    private fun getOrderPrice() {
        getUphillApi()
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val map = mutableMapOf<String, String>(
            "orderType" to "1".toString(),
            "startLatitude" to callOrderBody.startLatitude.toString(),
            "startLongitude" to callOrderBody.startLongitude.toString(),
            "endLatitude" to callOrderBody.endLatitude.toString(),
            "endLongitude" to callOrderBody.endLongitude.toString(),
            "itemWeight" to callOrderBody.itemWeight.toString(),
            "isUse" to isUse.toString(),
            "isUpFloor" to if (switchOnSl) "1" else "0",
            "isUpMouth" to if (switchOnSs) "1" else "0"
        )
        // when only one end is set, price the trip from that point to itself
        when {
            // A latitude above 0.1 counts as set. For start 30.5 and end 0.0 the first branch
            // sends 30.5 for both ends; with both ends set or both unset the values from the map
            // above stay.
            callOrderBody.startLatitude > 0.1 && callOrderBody.endLatitude < 0.1 -> {
                map["startLatitude"] = callOrderBody.startLatitude.toString()
                map["startLongitude"] = callOrderBody.startLongitude.toString()
                map["endLatitude"] = callOrderBody.startLatitude.toString()
                map["endLongitude"] = callOrderBody.startLongitude.toString()
            }
            callOrderBody.startLatitude < 0.1 && callOrderBody.endLatitude > 0.1 -> {
                map["startLatitude"] = callOrderBody.endLatitude.toString()
                map["startLongitude"] = callOrderBody.endLongitude.toString()
                map["endLatitude"] = callOrderBody.endLatitude.toString()
                map["endLongitude"] = callOrderBody.endLongitude.toString()
            }
        }
        // userId and userCouponId are sent only when non-empty, so a logged-out or coupon-free
        // quote leaves them out.
        if (!userId.isNullOrEmpty()) {
            map["userId"] = userId
        }
        if (!callOrderBody.userCouponId.isNullOrEmpty()) {
            map["userCouponId"] = callOrderBody.userCouponId
        }
        Api.get().post("user/orderRecord/getOrderPrice", map)
            .defaultScheduler()
            .subscribe(
                GetOrderPriceResponseSubscriber(
                    true,
                    this,
                    null,
                    this,
                    null,
                    this,
                    map
                )
            )
        // Same parameters as the map above, including the one-end substitution below; tag(this)
        // lets onDestroyView cancel it.
        val request = OkGo.post<FindCalculateThePriceBean>(HttpConstant.CALCULATE_THE_PRICE).tag(this)
            .params("orderType", 1.toString())
            .params(
                "startLatitude",
                callOrderBody.startLatitude.toString()
            )
            .params(
                "startLongitude",
                callOrderBody.startLongitude.toString()
            )
            .params(
                "endLatitude",
                callOrderBody.endLatitude.toString()
            )
            .params(
                "endLongitude",
                callOrderBody.endLongitude.toString()
            )
            .params(
                "itemWeight",
                callOrderBody.itemWeight.toString()
            )
            .params("isUse", isUse.toString())
            .params("isUpFloor", if (switchOnSl) "1" else "0")
            .params("isUpMouth", if (switchOnSs) "1" else "0")
        when {
            callOrderBody.startLatitude > 0.1 && callOrderBody.endLatitude < 0.1 -> {
                request.params("startLatitude", callOrderBody.startLatitude.toString())
                request.params("startLongitude", callOrderBody.startLongitude.toString())
                request.params("endLatitude", callOrderBody.startLatitude.toString())
                request.params("endLongitude", callOrderBody.startLongitude.toString())
            }
            callOrderBody.startLatitude < 0.1 && callOrderBody.endLatitude > 0.1 -> {
                request.params("startLatitude", callOrderBody.endLatitude.toString())
                request.params("startLongitude", callOrderBody.endLongitude.toString())
                request.params("endLatitude", callOrderBody.endLatitude.toString())
                request.params("endLongitude", callOrderBody.endLongitude.toString())
            }
        }
        if (!userId.isNullOrEmpty()) request.params("userId", userId)
        if (!callOrderBody.userCouponId.isNullOrEmpty()) request.params("userCouponId", callOrderBody.userCouponId)
        request.execute(object : JsonCallback<FindCalculateThePriceBean>() {
            override fun onSuccess(response: Response<FindCalculateThePriceBean>) {
                // The quoted costs replace the body's cost fields and the returned coupon id, if
                // any, is kept for the order; a positive discount is shown as 已优惠 with two
                // decimals.
                if (response.body().isSuccess) {
                    val data = response.body().data
                    canPlaceAnOrder = true
                    tv_sendTotalPrice.text = "¥${data.paymentPrice.format()}"
                    tv_sendTotalPrice.performClick()
                    callOrderBody.paymentPrice = data.paymentPrice
                    callOrderBody.discountAmount = data.discountAmount
                    callOrderBody.runCost = data.runCost
                    callOrderBody.weightCost = data.weightCost
                    callOrderBody.kilometreCost = data.kilometreCost
                    callOrderBody.totalPrice = data.totalPrice
                    callOrderBody.userCouponId = data.userCouponId ?: ""
                    callOrderBody.distance = data.distance
                    if (data.discountAmount > 0) {
                        tv_sendYhje.text = "已优惠" + (data.discountAmount.format("#0.00")) + "元"
                    } else {
                        tv_sendYhje.text = "请选择优惠券"
                    }
                    errorMessage = ""
                } else {
                    // A rejected quote zeroes every cost field and the coupon id and keeps the
                    // server message for the submit toast.
                    canPlaceAnOrder = false
                    errorMessage = response.body().message
                    tv_sendTotalPrice.text = "¥0.00"
                    callOrderBody.paymentPrice = 0.0
                    callOrderBody.discountAmount = 0.0
                    callOrderBody.runCost = 0.0
                    callOrderBody.weightCost = 0.0
                    callOrderBody.kilometreCost = 0.0
                    callOrderBody.totalPrice = 0.0
                    callOrderBody.userCouponId = ""
                    callOrderBody.distance = 0.0
                    tv_sendYhje.text = "请选择优惠券"
                }
            }

            override fun onError(response: Response<FindCalculateThePriceBean>?) {
                super.onError(response)
                // The order stays blocked until a later quote succeeds and rewrites the costs.
                canPlaceAnOrder = false
                errorMessage = "网络异常，请检查您的网络状态！"
                tv_sendTotalPrice.text = "¥0.00"
            }
        })
    }

    override fun errorToast(msg: String?) {
    }

    /**
     * Blocks repeated submits: it is cleared on entry and set back by a one-second timer, whether
     * or not the request has finished by then.
     */
    private var canCreateOrder = true
    private fun createOrder() {
        if (canCreateOrder) {
            canCreateOrder = false
            val userId = MMKV.defaultMMKV().decodeString("userId")
            // The userId is read again here and put on the body, which is then sent as a map
            // through toMap.
            callOrderBody.userId = userId
            Api.get().post("user/orderRecord/addOrder", callOrderBody.toMap())
                .defaultScheduler()
                .subscribe(
                    CreateOrderResponseSubscriber(
                        true,
                        this,
                        null,
                        this,
                        null,
                        this
                    )
                )

            // allow another submit after one second
            Observable.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { addDisposable(it) }
                .subscribe { canCreateOrder = true }
        }
    }

    /**
     * Called by CreateOrderResponseSubscriber with the created order. Type 1 from the pay dialog
     * opens the success screen with merchant id, order id and the full flag and closes the host
     * activity; any other type loads the order detail instead.
     */
    internal fun showPayDialog(order: Order) {
        val dialog = PayDialog().withArguments("data" to order)
        dialog.setDialogListener { type, _ ->
            if (type == 1) {
                AnkoInternals.internalStartActivity(
                    requireActivity(),
                    NearbySuccessfullyOrderedActivity::class.java,
                    arrayOf(
                        "BUSINESS_ID" to order.merchantId,
                        "ORDER_ID" to order.id,
                        "FULL" to order.full
                    )
                )
                activity!!.finish()
            } else {
                getDetail(order.id)
            }
        }
        dialog.show(childFragmentManager, "pay")
    }

    /**
     * Asks for the order by orderRecordId; GetDetailResponseSubscriber opens the detail screen and
     * closes the host activity on a non-null reply.
     */
    private fun getDetail(id: String?) {
        Api.get().post("user/orderRecord/getOrderDetail", mapOf("orderRecordId" to id))
            .defaultScheduler()
            .subscribe(
                GetDetailResponseSubscriber(
                    true,
                    this,
                    null,
                    this,
                    null,
                    this
                )
            )
    }


    override fun onRequestFinish() {
    }

    /**
     * Turns both surcharges off in state and UI and clears the goods choice; itemValue becomes
     * empty so submit asks for goods again, while itemType -1, itemId 1 and weight 0 go into the
     * next quote.
     */
    private fun setButtonOff() {
        switchOnSl = false
        switchOnSs = false
        iv_sendSlSwitch.setImageResource(R.mipmap.ic_switch_un)
        tv_sendSlPrice.text = ""
        tv_sendSlPrice.invisible()

        iv_sendSsSwitch.setImageResource(R.mipmap.ic_switch_un)
        tv_sendSsPrice.text = ""
        tv_sendSsPrice.invisible()

        callOrderBody.itemType = -1
        callOrderBody.itemId = 1
        callOrderBody.itemValue = ""
        callOrderBody.itemWeight = 0
        tv_sendGoods.text = "请选择物品信息"
    }

    /**
     * Looks up surcharge amounts at the pickup point, or at MApplication.lat and lng while the
     * pickup latitude is exactly 0.0. Success stores both fees and makes the switches clickable;
     * an error makes them unclickable until a later lookup succeeds, and a reply that is not
     * successful leaves them as they are.
     */
    private fun getUphillApi() {
        var lat = 0.0
        var lng = 0.0
        if (callOrderBody.startLatitude == 0.0) {
            lat = MApplication.lat
            lng = MApplication.lng
        } else {
            lat = callOrderBody.startLatitude
            lng = callOrderBody.startLongitude
        }
        OkGo.get<FindUphillBean>(HttpConstant.FIND_UPHILL_FEE + "?latitude=" + lat + "&longitude=" + lng).tag(this)
            .execute(object : JsonCallback<FindUphillBean>() {
                override fun onSuccess(response: Response<FindUphillBean>?) {
                    if (response!!.body().isSuccess) {
                        feeSs = response.body().data.up_mountain_price_set
                        feeSl = response.body().data.up_flor_price_set
                        iv_sendSlSwitch.isClickable = true
                        iv_sendSsSwitch.isClickable = true
                    }
                }

                override fun onError(response: Response<FindUphillBean>) {
                    iv_sendSlSwitch.isClickable = false
                    iv_sendSsSwitch.isClickable = false
                    super.onError(response)
                }
            })
    }

    /**
     * Delivery time marker checked at submit; "1" means the time is still to be computed from a
     * route.
     */
    private var helpeTime: String = "1"
    /**
     * Fills HttpConstant.delivery_time with longitude before latitude, start then end, and turns
     * the first route's distance and duration into a time with
     * AppMode.calculateHelperOrderDeliveryTime. Storing that time in helpeTime means a later
     * submit goes straight to createOrder. No route or a non-zero errcode shows a toast and
     * creates no order.
     */
    private fun calculateEstimatedDeliveryTime() {
        OkGo.get<RidePlanBean>(
            java.lang.String.format(
                HttpConstant.delivery_time, callOrderBody.startLongitude,
                callOrderBody.startLatitude, callOrderBody.endLongitude, callOrderBody.endLatitude
            )
        )
            .tag(this).execute(object : JsonCallback<RidePlanBean>() {
                override fun onSuccess(response: Response<RidePlanBean>) {
                    if (response.body()!!.errcode == 0) {
                        val data = response.body().data
                        if (data.paths.size > 0) {
                            val distance = data.paths[0].distance
                            val time = AppMode.calculateHelperOrderDeliveryTime(distance, data.paths[0].duration)
                            helpeTime = time
                            callOrderBody.helpeTime = time
                            createOrder()
                        } else {
                            Toast.makeText(requireActivity(), "无法规划路线, 请选择地址后重试", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(requireActivity(), response.body().errdetail, Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }

    /**
     * Cancels every OkGo request of this fragment; each one is tagged with it, and their callbacks
     * touch the fragment's views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        OkGo.getInstance().cancelTag(this)
    }
}
