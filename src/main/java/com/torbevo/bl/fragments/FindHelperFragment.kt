/*
 * Runs a helper-service order form. The user picks one of five helper types, a destination address
 * (from an address-picking screen or a saved-address dialog), a time and an optional coupon, then
 * submits the order and pays in a dialog. All choices build up in the shared `callOrderBody`.
 * `getOrderPrice` sends it to the server for a quote and copies the returned prices back into it,
 * and `createOrder` posts it as a new order. `onFirstVisibleToUser` must run first, since it wires
 * every listener, fills the type list and seeds the defaults. Actions that need an account send
 * the user to login with request code 22.
 */
package com.torbevo.bl.fragments

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewCompat
import android.support.v7.widget.LinearLayoutManager

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.visible

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.torbevo.bl.R
import com.torbevo.bl.adapters.HelperTypeAdapter
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.Address
import com.torbevo.bl.beans.CalOrderPrice
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.HelperType
import com.torbevo.bl.beans.Order
import com.torbevo.bl.beans.SystemSetting
import com.torbevo.bl.dialogs.ChooseCouponDialog
import com.torbevo.bl.dialogs.ChooseTimeDialog
import com.torbevo.bl.dialogs.PayDialog
import com.torbevo.bl.dialogs.UsuallyAddressDialog
import com.torbevo.bl.ext.hideSoftInput
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.CostDetailActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.SetAddressActivity
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedActivity
import com.tencent.mmkv.MMKV

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_find_helper.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.support.v4.withArguments

class FindHelperFragment : BaseFragment(), AMapLocationListener {
    /**
     * Destination address the user has chosen. Null means none is chosen yet. `createOrder`
     * refuses to run while it is null, and `onAddressChange` resets it to null.
     */
    private var mAddress: Address? = null
    override fun useImmersionBar() = false

    override fun contentViewId() = R.layout.fragment_find_helper
    /**
     * Listeners are wired before `helperTypes` is filled. This works because the lazy adapter
     * holds that same list, so the `notifyDataSetChanged` call after filling it shows the five
     * types.
     */
    override fun onFirstVisibleToUser() {
        ViewCompat.setElevation(llHelpType, requireActivity().dip(5).toFloat())
        ViewCompat.setElevation(rlHelpDetailLayout, requireActivity().dip(5).toFloat())
        onAddressChange();
        mRvHelpType.setHasFixedSize(true)
        mRvHelpType.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mRvHelpType.adapter = typeAdapter
        // Keeps a single selection. Tapping the type that is already selected does nothing. A new
        // pick clears every flag and stores the type id in the order body. It re-quotes only once
        // a destination address exists.
        typeAdapter.setOnItemClickListener { adapter, view, position ->
            val helperType = helperTypes[position]
            if (helperType.isSelected) return@setOnItemClickListener
            helperTypes.forEach { it.isSelected = false }
            helperType.isSelected = true
            callOrderBody.helperType = helperType.id
            typeAdapter.notifyDataSetChanged()
            if (callOrderBody.endAddress.isNotEmpty()){
                getOrderPrice()
            }
        }

        tvOrder.setOnClickListener {
            // A helperType of -1 is treated as "no type chosen", so the detail panels stay hidden
            // until a type is picked.
            if (callOrderBody.helperType == -1) {
                toast("请选择帮帮类型")
                return@setOnClickListener
            }
            etHelpContent.hideSoftInput()
            rlHelpDetailLayout.visible()
            rlBottom.visible()
            rlHelpAddress.visible()
            tvOrder.gone()

            // The host activity and parent fragment are told only when they have these exact
            // types, so the fragment still works when hosted elsewhere.
            if (activity is MainActivity) {
                (activity as MainActivity).hideBottomTab()
            }
            if (parentFragment is HomeFragment) {
                (parentFragment as HomeFragment).confirmCall()
            }
        }

        rlHelpAddress.setOnClickListener {
            // Request code 1 comes back through `onActivityResult` as the chosen Address. The
            // current address is passed along when one exists, so the screen can start from it.
            if (mAddress != null)
                startActivityForResult<SetAddressActivity>(1, "title" to "选择地址", "data" to mAddress)
            else
                startActivityForResult<SetAddressActivity>(1, "title" to "选择地址")
        }

        tvUsualAddress.setOnClickListener {
            // A missing or empty `userId` in the default MMKV store counts as logged out. Login
            // uses request code 22, whose result triggers a re-quote.
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
            } else {
                showUsualAddress()
            }
        }


        tvHelpTime.setOnClickListener {
            val timeDialog = ChooseTimeDialog().withArguments("type" to 0)
            // The dialog returns a list: element 0 is the text shown in `tvHelpTime1`, and element
            // 1 is the value stored as `helpeTime`. Both indexes are read, so the list must have
            // at least two entries.
            timeDialog.setDialogListener { _: Int, t: ArrayList<String>? ->
                t?.let {
                    log(t[1])
                    tvHelpTime1.text = t[0]
                    callOrderBody.helpeTime = t[1]
                }
            }
            timeDialog.show(childFragmentManager, "time")
        }

        tvCouponPrice.setOnClickListener {
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
            } else {
                val chooseCouponDialog = ChooseCouponDialog().withArguments("data" to callOrderBody)
                chooseCouponDialog.setDialogListener { request, t ->
                    if (request == 1) {
                        t?.let {
                            isUse = 0
                            callOrderBody.discountAmount = t.money
                            callOrderBody.userCouponId = t.id
                            getOrderPrice()
                        }
                    } else if (request == 0) {
                        callOrderBody.discountAmount = 0.0
                        callOrderBody.userCouponId = ""
                        isUse = 1
                        callOrderBody.paymentPrice = callOrderBody.totalPrice
                        tvCouponPrice1.text = "暂无优惠"
                        var mMoney = callOrderBody.totalPrice - callOrderBody.discountAmount
                        if (mMoney < 0) mMoney = 0.0
                        tvPriceView.text = "¥" + mMoney.format("#0.00")
                        getOrderPrice()
                    }
                }
                chooseCouponDialog.show(childFragmentManager, "ccd")
            }
        }

        tvPriceDetail.setOnClickListener {
            startActivity<CostDetailActivity>("data" to callOrderBody)
        }


        tvCreateOrder.setOnClickListener {
            // Checks run in this order: address, then time, then login. The content text is
            // checked last, inside `createOrder`.
            if (mAddress == null) {
                toast("请完善地址信息")
                return@setOnClickListener
            }
            if (callOrderBody.helpeTime.isEmpty()) {
                toast("请选择帮帮时间")
                return@setOnClickListener
            }
            if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
            } else {
                createOrder()
            }
        }

        // Type ids 0 to 4 match the branches in `changePrice`. The list is cleared first, so a
        // second call does not duplicate entries.
        helperTypes.clear()
        helperTypes.add(HelperType(0, "小时工"))
        helperTypes.add(HelperType(1, "搬运货物"))
        helperTypes.add(HelperType(2, "传单派发"))
        helperTypes.add(HelperType(3, "家政服务"))
        helperTypes.add(HelperType(4, "其他"))

        typeAdapter.notifyDataSetChanged()
        callOrderBody.orderType = 0

        // A default time of "1" is seeded, so the time check in `tvCreateOrder` passes even if the
        // time dialog is never opened.
        callOrderBody.helpeTime = "1"

        getAppSetting()
    }

    private var systemSetting :SystemSetting? = null
    private fun getAppSetting(){
        val lat: Double
        val lng: Double
        // A `findlat` of 0.0 is treated as "no search location", so the query falls back to the
        // app's current `lat`/`lng`.
        if (MApplication.findlat == 0.0) {
            lat = MApplication.lat
            lng = MApplication.lng
        } else {
            lat = MApplication.findlat
            lng = MApplication.findlng
        }
        Api.get().postDouble("user/tSystemSet/getSystemSet", mapOf("latitude" to lat, "longitude" to lng)).defaultScheduler().subscribe(object : RespSubscriber<SystemSetting>(this) {
            override fun onSuccess(data: SystemSetting?, msg: String?) {
                // The stored settings are read only by `changePrice`, which yields 0.0 prices
                // until this request succeeds.
                systemSetting = data
            }

            override fun showToast() = true
            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    /**
     * Sent as "isUse" with each price quote. It starts at 0, is set to 0 when a coupon is chosen
     * and to 1 when the coupon is removed.
     */
    private var isUse = 0


    private val helperTypes = arrayListOf<HelperType>()
    private val typeAdapter by lazy { HelperTypeAdapter(helperTypes) }


    private fun showUsualAddress() {
        val uad = UsuallyAddressDialog()
        uad.setDialogListener { _: Int, t: Address? ->
            t?.let { setAddressInfo(it) }
        }
        uad.show(childFragmentManager, "uad")
    }

    /**
     * Order state shared by all listeners. It is also handed whole to the coupon dialog and to
     * `CostDetailActivity`.
     */
    val callOrderBody by lazy { CallOrderBody() }
    /**
     * Builds a string map from the body's order type, destination coordinates, helper type and
     * `isUse`. `userId` and `userCouponId` are added only when non-empty. On success, each price
     * field is copied into the body, with null falling back to 0.0 or "", and the price, discount
     * and deposit labels are refreshed.
     */
    fun getOrderPrice() {
        showDialog()
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val p = mutableMapOf<String, String>()
        p["orderType"] = callOrderBody.orderType.toString()
        p["endLatitude"] = callOrderBody.endLatitude.toString()
        p["endLongitude"] = callOrderBody.endLongitude.toString()
        p["helperType"] = callOrderBody.helperType.toString()
        p["isUse"] = isUse.toString()

        if (!userId.isNullOrEmpty()) {
            p["userId"] = userId
        }
        if (!callOrderBody.userCouponId.isNullOrEmpty()) {
            p["userCouponId"] = callOrderBody.userCouponId
        }
        Api.get().post("user/orderRecord/getOrderPrice", p).defaultScheduler().subscribe(object : RespSubscriber<CalOrderPrice>(this) {
            override fun onSuccess(data: CalOrderPrice?, msg: String?) {
                data?.let {
                    tvPriceView.text = "¥" + it.paymentPrice.format()
                    callOrderBody.paymentPrice = it.paymentPrice ?: 0.0
                    callOrderBody.discountAmount = it.discountAmount ?: 0.0
                    callOrderBody.runCost = it.runCost ?: 0.0
                    callOrderBody.weightCost = it.weightCost ?: 0.0
                    callOrderBody.kilometreCost = it.kilometreCost ?: 0.0
                    callOrderBody.totalPrice = it.totalPrice ?: 0.0
                    // `serviceCost` takes the quote's `totalPrice`, the same value that the
                    // deposit label below shows.
                    callOrderBody.serviceCost = it.totalPrice ?: 0.0
                    callOrderBody.userCouponId = it.userCouponId ?: ""
                    callOrderBody.distance = it.distance?:0.0
                    // A null discount counts as 0. For example, a discount of 5.0 shows
                    // "已优惠5.00元", while 0 or null shows "暂无优惠".
                    if ((it.discountAmount?:0.0)>0){
                        tvCouponPrice1.text = "已优惠" + it.discountAmount.format("#0.00") + "元"
                    }else{
                        tvCouponPrice1.text = "暂无优惠"
                    }
                    tvHelpPrice1.text = "下单订金"+ it.totalPrice.format() +"元"
                }

            }

            override fun showToast() = true
            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    /**
     * Looks up the price for the current helper type in the loaded settings. The result is 0.0
     * when the settings are not loaded or the type is outside 0–4. The price is written to
     * `serviceCost` and to both price labels.
     */
    private fun changePrice() {
        var price = 0.0
        when(callOrderBody.helperType){
            0 -> price = systemSetting?.hourlyPrice?:0.0
            1 -> price = systemSetting?.hamalPrice?:0.0
            2 -> price = systemSetting?.flyerPrice?:0.0
            3 -> price = systemSetting?.homemakingPrice?:0.0
            4 -> price = systemSetting?.otherPrice?:0.0
        }
        callOrderBody.serviceCost = price
        tvHelpPrice1.text = "下单订金"+ price.format() +"元"
        tvPriceView.text = "¥" + price.format()
    }

    /**
     * Copies the address into the body's destination fields, with nullable text fields becoming
     * "", then requests a new quote.
     */
    private fun setAddressInfo(mAddress: Address) {
        this.mAddress = mAddress
        callOrderBody.endAddress = mAddress.locationStr
        callOrderBody.endAddressDetail = mAddress.detailedAddress ?: ""
        tvLocation.text = mAddress.locationStr + mAddress.detailedAddress
        tvLocationDetail.text = mAddress.name + " " + mAddress.telephoneNumber
        callOrderBody.endTelephoneNumber = mAddress.telephoneNumber ?: ""
        callOrderBody.endContactPerson = mAddress.name ?: ""
        callOrderBody.endLatitude = mAddress.latitude
        callOrderBody.endLongitude = mAddress.longitude

        // Clears the coupon id so the quote for the new address is requested without
        // `userCouponId`.
        callOrderBody.userCouponId = ""

        getOrderPrice()
    }

    /**
     * Requires non-empty trimmed content. It stamps content and `userId` onto the body, then posts
     * `toMap()`. A returned order opens the pay dialog; a null order does nothing more.
     */
    private fun createOrder() {
        val content = etHelpContent.text.toString().trim()
        if (content.isEmpty()) {
            toast("请填写需要帮您完成的事")
            return
        }
        callOrderBody.content = content
        showDialog()
        callOrderBody.userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("user/orderRecord/addOrder", callOrderBody.toMap()).defaultScheduler().subscribe(object : RespSubscriber<Order>(this) {
            override fun onSuccess(data: Order?, msg: String?) {
                data?.let { showPayDialog(it) }
            }

            override fun showToast() = true
            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
    }

    /**
     * Only request 1 is handled. It resets the main screen's UI, if hosted there, and opens the
     * success screen with the order's merchant id, order id and `full` flag. Other request values
     * do nothing.
     */
    fun showPayDialog(data: Order) {
        val payDialog = PayDialog().withArguments("data" to data)
        payDialog.setDialogListener { request, t ->
            when (request) {
                1 -> {
                    if (activity is MainActivity) {
                        (activity as MainActivity).resetUI()
                    }
                    startActivity<NearbySuccessfullyOrderedActivity>("BUSINESS_ID" to data.merchantId,"ORDER_ID" to data.id,"FULL" to data.full)
                }
            }
        }
        payDialog.show(childFragmentManager, "pay")
    }

    /**
     * Each location update replaces the location label with the POI name.
     */
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        tvLocation.text = aMapLocation?.poiName
    }

    /**
     * Results are used only on `RESULT_OK`. Request 1 with data carries the picked Address under
     * "data". Request 22 re-quotes when a destination exists, so the new `userId` is included.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // 1: address picked, 22: back from login
            if (requestCode == 1 && data != null) {
                val mAddress = data.getSerializableExtra("data") as Address
                setAddressInfo(mAddress = mAddress)
            } else if (requestCode == 22) {
                if (callOrderBody.endAddress.isNotEmpty()) {
                    getOrderPrice()
                }
            }
        }
    }

    /**
     * Resets the location label from the app-wide address info, or the POI name when there is
     * none. It also blanks the contact line and clears `mAddress`, so a new address must be picked
     * before ordering.
     */
    fun onAddressChange() {
        if (MApplication.addressInfo != null) {
            tvLocation.text = MApplication.addressInfo?.locationAddress
        } else {
            tvLocation.text = MApplication.poiName
        }
        tvLocationDetail.text = ""
        mAddress = null
    }

}
