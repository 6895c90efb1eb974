/*
 * Builds and submits an errand delivery order: the user picks sender and receiver addresses,
 * goods, a delivery time and an optional coupon, the server quotes a price, and the order is
 * created and then paid. Every choice is written into the single shared callOrderBody, which is
 * handed to the dialogs, priced through getOrderPrice and finally posted by createOrder. Addresses
 * come back from SetAddressActivity through onActivityResult under request codes 0 and 1, or from
 * UsuallyAddressDialog. Once both are set, checkState reveals the goods and price sections and
 * prices the order. Login screens use request code 22, and on return the user must repeat the
 * action.
 */
package com.torbevo.bl.fragments

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewCompat
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.visible

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.Address
import com.torbevo.bl.beans.CalOrderPrice
import com.torbevo.bl.beans.CallOrderBody
import com.torbevo.bl.beans.Order
import com.torbevo.bl.dialogs.ChooseCouponDialog
import com.torbevo.bl.dialogs.ChooseTimeDialog
import com.torbevo.bl.dialogs.DeliveryGoodsInfoDialog
import com.torbevo.bl.dialogs.PayDialog
import com.torbevo.bl.dialogs.UsuallyAddressDialog
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.CostDetailActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.SetAddressActivity
import com.torbevo.bl.ui.nearby.NearbySuccessfullyOrderedActivity
import com.tencent.mmkv.MMKV

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class HelpDeliveryFragment : BaseFragment(), AMapLocationListener {
    /**
     * Holds the whole order being built. The coupon, goods and cost screens receive this same
     * object as "data", and addOrder posts it through toMap().
     */
    private val callOrderBody: CallOrderBody by lazy { CallOrderBody() }
    /**
     * Set only by setStartAddressInfo and cleared by onAddressChange; null means no sender address
     * has been chosen yet, which blocks checkState and order creation.
     */
    private var mStartAddress: Address? = null
    /**
     * Set only by setEndAddressInfo; checkState needs it together with mStartAddress before any
     * pricing happens.
     */
    private var mEndAddress: Address? = null
    /**
     * Sent as "isUse" with every price request: it starts at 0, becomes 0 when a coupon is chosen
     * and 1 when the coupon is cleared.
     */
    private var isUse = 0
    override fun contentViewId() = R.layout.fragment_help_delivery

    /**
     * Wires every click handler once. The order type and a default helpeTime of "1" are set at the
     * end, so the time check in tvCreateOrder passes even before a time is chosen.
     */
    override fun onFirstVisibleToUser() {
        ViewCompat.setElevation(view!!.findViewById<FrameLayout>(R.id.flAddressInfo), requireActivity().dip(5).toFloat())
        ViewCompat.setElevation(view!!.findViewById<LinearLayout>(R.id.llGoodsInfo), requireActivity().dip(5).toFloat())
        ViewCompat.setElevation(
            view!!.findViewById<RelativeLayout>(R.id.rlHelpDetailLayout),
            requireActivity().dip(5).toFloat()
        )
        // Shows the current location as start text but leaves mStartAddress null, so the user
        // still has to pick a real sender address.
        onAddressChange()
        // Request code 0 marks a sender address; an existing address is passed along so the screen
        // can edit it rather than start blank.
        view!!.findViewById<RelativeLayout>(R.id.rlStartAddress).setOnClickListener {
            if (mStartAddress != null) {
                startActivityForResult<SetAddressActivity>(
                    0,
                    "title" to "发货地址",
                    "data" to mStartAddress
                )
            } else {
                startActivityForResult<SetAddressActivity>(0, "title" to "发货地址")
            }

        }


        // Request code 1 marks a receiver address, which onActivityResult routes to
        // setEndAddressInfo.
        view!!.findViewById<RelativeLayout>(R.id.rlEndAddress).setOnClickListener {
            if (mEndAddress != null) {
                startActivityForResult<SetAddressActivity>(
                    1,
                    "title" to "收货地址",
                    "data" to mEndAddress
                )
            } else {
                startActivityForResult<SetAddressActivity>(1, "title" to "收货地址")
            }
        }
        // Saved-address picker for the receiver; without a stored userId it opens login instead
        // and does nothing else.
        view!!.findViewById<TextView>(R.id.tvUsualAddress).setOnClickListener {
            val userId = MMKV.defaultMMKV().decodeString("userId")
            if (userId.isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
                return@setOnClickListener
            }
            val dialog = UsuallyAddressDialog()
            dialog.setDialogListener { r, address ->
                if (address != null) {
                    setEndAddressInfo(address)
                    checkState()
                }
            }
            dialog.show(childFragmentManager, "uad")
        }

        view!!.findViewById<LinearLayout>(R.id.llGoodsInfo).setOnClickListener {
            showChooseGoodsDialog()
        }
        view!!.findViewById<TextView>(R.id.tvTime).setOnClickListener {
            val dialog = ChooseTimeDialog()
            // Assumes the listener delivers at least two strings: times[0] is the display text and
            // times[1] is the value stored for the order.
            dialog.withArguments("type" to 0)
            dialog.setDialogListener { r, times ->
                if (times != null) {
                    view!!.findViewById<TextView>(R.id.tvTime1).text = times[0]
                    callOrderBody.helpeTime = times[1]
                }
            }
            dialog.show(childFragmentManager, "time")
        }
        // Coupon picker. It receives callOrderBody so it can see the current route and totals;
        // login is required first.
        view!!.findViewById<TextView>(R.id.tvCouponPrice).setOnClickListener {
            val userId = MMKV.defaultMMKV().decodeString("userId")
            if (userId.isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
                return@setOnClickListener
            }
            val dialog = ChooseCouponDialog()
            dialog.withArguments("data" to callOrderBody)
            dialog.setDialogListener { r, coupon ->
                when (r) {
                    // Result 1 applies the chosen coupon's amount and id, then re-prices so the
                    // server's figures replace the local guess.
                    1 -> {
                        if (coupon != null) {
                            isUse = 0;
                            callOrderBody.discountAmount = coupon.money
                            callOrderBody.userCouponId = coupon.id
                            getOrderPrice()
                        }
                    }

                    // Result 0 drops the coupon. With discountAmount reset to 0 the shown cost
                    // equals totalPrice (e.g. 18.5 gives "¥18.50" with pattern #0.00), clamped at
                    // 0, until getOrderPrice overwrites it.
                    0 -> {
                        isUse = 1;
                        callOrderBody.discountAmount = 0.0
                        callOrderBody.userCouponId = ""
                        callOrderBody.paymentPrice = callOrderBody.totalPrice
                        view!!.findViewById<TextView>(R.id.tvCouponPrice1).text = "暂无优惠"
                        var cost = callOrderBody.totalPrice - callOrderBody.discountAmount
                        if (cost < 0) {
                            cost = 0.0
                        }
                        view!!.findViewById<TextView>(R.id.tvPriceView).text =
                            "¥${cost.format("#0.00")}"
                        getOrderPrice()
                    }
                }
            }
            dialog.show(childFragmentManager, "ccd")
        }
        // Same saved-address flow as tvUsualAddress but fills the sender side.
        view!!.findViewById<TextView>(R.id.tvUsualAddress1).setOnClickListener {
            val userId = MMKV.defaultMMKV().decodeString("userId")
            if (userId.isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
                return@setOnClickListener
            }
            val dialog = UsuallyAddressDialog()
            dialog.setDialogListener { r, address ->
                if (address != null) {
                    setStartAddressInfo(address)
                    checkState()
                }
            }
            dialog.show(childFragmentManager, "uad")
        }
        view!!.findViewById<TextView>(R.id.tvPriceDetail).setOnClickListener {
            startActivity<CostDetailActivity>("data" to callOrderBody)
        }
        // Checks in order: sender, receiver, goods value, time. Each failure shows a toast and
        // stops before the remark is read or login is checked.
        view!!.findViewById<TextView>(R.id.tvCreateOrder).setOnClickListener {
            if (mStartAddress == null) {
                Toast.makeText(requireActivity(), "请完善发货地址信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (mEndAddress == null) {
                Toast.makeText(requireActivity(), "请完善收货地址信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (callOrderBody.itemValue.isNullOrEmpty()) {
                Toast.makeText(requireActivity(), "请选择物品信息", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (callOrderBody.helpeTime.isEmpty()) {
                Toast.makeText(requireActivity(), "请选择送货时间", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val remark = view!!.findViewById<EditText>(R.id.etRemark).text.toString()
            callOrderBody.orderRemark = remark.trim()
            val userId = MMKV.defaultMMKV().decodeString("userId")
            // When not logged in the order is not sent, and returning from login only runs
            // checkState, so the user must tap again.
            if (userId.isNullOrEmpty()) {
                startActivityForResult<LoginActivity>(22)
            } else {
                createOrder()
            }
        }
        // Matches the literal "orderType" of "1" that getOrderPrice sends.
        callOrderBody.orderType = 1
        callOrderBody.helpeTime = "1"
    }


    /**
     * Resets the sender side to a location hint: it prefers MApplication.addressInfo's
     * locationAddress, otherwise poiName, and clears the chosen address and its contact line.
     */
    fun onAddressChange() {
        if (MApplication.addressInfo != null) {
            view!!.findViewById<TextView>(R.id.tvStartAddress).text =
                MApplication.addressInfo?.locationAddress
        } else {
            view!!.findViewById<TextView>(R.id.tvStartAddress).text = MApplication.poiName
        }
        mStartAddress = null
        view!!.findViewById<TextView>(R.id.tvStartDetail).text = ""
    }

    /**
     * Copies the address into the order body and the UI. Null detail, phone and name become "" in
     * the body, and userCouponId is cleared so a coupon tied to the old route is not sent with the
     * next quote.
     */
    internal fun setStartAddressInfo(add: Address) {
        this.mStartAddress = add
        val text = add.locationStr
        callOrderBody.startAddress = text
        callOrderBody.startAddressDetail = add.detailedAddress ?: ""
        view!!.findViewById<TextView>(R.id.tvStartAddress).text =
            text + add.detailedAddress
        view!!.findViewById<TextView>(R.id.tvStartDetail).text =
            "${add.name} ${add.telephoneNumber}"
        callOrderBody.startTelephoneNumber = add.telephoneNumber ?: ""
        callOrderBody.startContactPerson = add.name ?: ""
        callOrderBody.startLatitude = add.latitude
        callOrderBody.startLongitude = add.longitude
        callOrderBody.userCouponId = ""
    }

    /**
     * Mirror of setStartAddressInfo for the receiver fields, also clearing the selected coupon id.
     */
    internal fun setEndAddressInfo(add: Address) {
        this.mEndAddress = add
        val text = add.locationStr
        callOrderBody.endAddress = text
        callOrderBody.endAddressDetail = add.detailedAddress ?: ""
        view!!.findViewById<TextView>(R.id.tvEndAddress).text = text + add.detailedAddress
        view!!.findViewById<TextView>(R.id.tvEndDetail).text =
            "${add.name} ${add.telephoneNumber}"
        callOrderBody.endTelephoneNumber = add.telephoneNumber ?: ""
        callOrderBody.endContactPerson = add.name ?: ""
        callOrderBody.endLatitude = add.latitude
        callOrderBody.endLongitude = add.longitude
        callOrderBody.userCouponId = ""
    }

    /**
     * Only RESULT_OK is handled. Codes 0 and 1 read a Serializable Address under "data" and cast
     * it directly, so a missing extra throws. Code 22, after login, just re-runs checkState.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                0 -> {
                    if (data != null) {
                        val address = data.getSerializableExtra("data") as Address
                        setStartAddressInfo(address)
                        checkState()
                    }
                }
                1 -> {
                    if (data != null) {
                        val address = data.getSerializableExtra("data") as Address
                        setEndAddressInfo(address)
                        checkState()
                    }
                }
                22 -> {
                    checkState()
                }
            }
        }
    }

    /**
     * Acts only when both addresses are set. It shows the goods, detail and bottom areas, hides
     * the main bottom tab and tells a parent HomeFragment. If goods are still unset (itemType -1
     * or empty value) it opens the goods dialog, which prices on confirm; otherwise it prices at
     * once.
     */
    internal fun checkState() {
        if (mStartAddress != null && mEndAddress != null) {
            view!!.findViewById<LinearLayout>(R.id.llGoodsInfo).visible()
            view!!.findViewById<RelativeLayout>(R.id.rlHelpDetailLayout).visible()
            view!!.findViewById<RelativeLayout>(R.id.rlBottom).visible()
            if (activity is MainActivity) {
                (activity as MainActivity).hideBottomTab()
            }
            if (parentFragment is HomeFragment) {
                (parentFragment as HomeFragment).confirmCall()
            }
            if (callOrderBody.itemType == -1 || callOrderBody.itemValue.isEmpty()) {
                showChooseGoodsDialog()
            } else {
                getOrderPrice()
            }
        }
    }

    /**
     * The goods dialog returns three strings when r is 1: "type,label", the goods value and a
     * whole-number weight. For example ["2,Food","small","3"] sets itemType 2 and weight 3, shows
     * "Food/small/3公斤" and then re-prices.
     */
    private fun showChooseGoodsDialog() {
        val dialog = DeliveryGoodsInfoDialog()
        dialog.withArguments("data" to callOrderBody)
        dialog.setDialogListener { r, data ->
            if (r == 1) {
                data?.let {
                    // toInt throws if the type id or weight is not an integer, and split needs a
                    // comma in it[0] or the label lookup fails.
                    val itemType = it[0].split(",")
                    callOrderBody.itemType = itemType[0].toInt()
                    callOrderBody.itemValue = it[1]
                    callOrderBody.itemWeight = it[2].toInt()
                    view!!.findViewById<TextView>(R.id.tvGoodsInfo1).text =
                        it[0].split(",")[1] + "/" + callOrderBody.itemValue + "/" + callOrderBody.itemWeight + "公斤"
                    getOrderPrice()
                }
            }
        }
        dialog.show(childFragmentManager, "dgid")
    }


    /**
     * Requests a quote from the coordinates, weight and isUse as string form fields. userId and
     * userCouponId are added only when non-empty, and a loading dialog is shown first.
     */
    internal fun getOrderPrice() {
        showDialog(null, false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val map = mutableMapOf(
            "orderType" to "1",
            "startLatitude" to callOrderBody.startLatitude.toString(),
            "startLongitude" to callOrderBody.startLongitude.toString(),
            "endLatitude" to callOrderBody.endLatitude.toString(),
            "endLongitude" to callOrderBody.endLongitude.toString(),
            "itemWeight" to callOrderBody.itemWeight.toString(),
            "isUse" to isUse.toString()
        )
        if (!userId.isNullOrEmpty()) {
            map["userId"] = userId
        }
        if (!callOrderBody.userCouponId.isNullOrEmpty()) {
            map["userCouponId"] = callOrderBody.userCouponId
        }
        Api.get().post("user/orderRecord/getOrderPrice", map)
            .defaultScheduler().subscribe(object : RespSubscriber<CalOrderPrice>(this, null) {
                override fun showToast() = true
                override fun onSuccess(result: CalOrderPrice?, message: String?) {
                    // A null result changes nothing. Otherwise every server price field is copied
                    // into the body, with nulls becoming 0.0 or "", so later requests and addOrder
                    // carry the server's figures.
                    result?.let {
                        callOrderBody.apply {
                            view!!.findViewById<TextView>(R.id.tvPriceView).text =
                                "¥${it.paymentPrice.format()}"
                            paymentPrice = it.paymentPrice ?: 0.0
                            discountAmount = it.discountAmount ?: 0.0
                            runCost = it.runCost ?: 0.0
                            weightCost = it.weightCost ?: 0.0
                            kilometreCost = it.kilometreCost ?: 0.0
                            totalPrice = it.totalPrice ?: 0.0
                            // The server's userCouponId replaces the local one, so the next quote
                            // sends whatever coupon the server applied.
                            userCouponId = it.userCouponId ?: ""
                            distance = it.distance ?: 0.0
                        }
                        // The coupon label reflects the server's discountAmount; a missing or zero
                        // discount shows the no-discount text.
                        if ((it.discountAmount ?: 0.0) > 0) {
                            view!!.findViewById<TextView>(R.id.tvCouponPrice1).text =
                                "已优惠" + it.discountAmount.format("#0.00") + "元"
                        } else {
                            view!!.findViewById<TextView>(R.id.tvCouponPrice1).text =
                                "暂无优惠"
                        }
                    }
                }
            })
    }

    /**
     * Stamps the stored userId onto the body and posts the full body. A non-null returned Order
     * opens the pay dialog, and a null result does nothing.
     */
    private fun createOrder() {
        showDialog(null, false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        callOrderBody.userId = userId
        Api.get().post("user/orderRecord/addOrder", callOrderBody.toMap())
            .defaultScheduler().subscribe(object : RespSubscriber<Order>(this, null) {
                override fun showToast() = true
                override fun onSuccess(result: Order?, message: String?) {
                    result?.let {
                        showPayDialog(it)
                    }
                }
            })
    }

    /**
     * Updates only the displayed start text from the location's poiName; mStartAddress and the
     * order body are untouched, and a null location leaves the text null.
     */
    override fun onLocationChanged(p0: AMapLocation?) {
        view!!.findViewById<TextView>(R.id.tvStartAddress).text = p0?.poiName
    }

    /**
     * On a result of 1 it resets a MainActivity host and opens the success screen with the order's
     * merchantId, id and full flag; other results just close the dialog.
     */
    internal fun showPayDialog(order: Order) {
        val dialog = PayDialog()
        dialog.withArguments("data" to order)
        dialog.setDialogListener { r, v ->
            if (r == 1) {
                if (activity is MainActivity) {
                    (activity as MainActivity).resetUI()
                }
                startActivity<NearbySuccessfullyOrderedActivity>(
                    "BUSINESS_ID" to order.merchantId,
                    "ORDER_ID" to order.id,
                    "FULL" to order.full
                )
            }
        }
        dialog.show(childFragmentManager, "pay")
    }


    override fun useImmersionBar(): Boolean {
        return false
    }
}
