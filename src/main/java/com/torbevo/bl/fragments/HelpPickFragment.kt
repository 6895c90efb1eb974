/*
 * Collects a help-pick delivery order in one lazily created CallOrderBody that every handler and
 * dialog reads or mutates. Addresses come back either from SetAddressActivity through
 * onActivityResult (request codes 0 and 1) or from the usual-address dialog. Once both addresses
 * are set, checkState reveals the order views and either asks for goods or requests a price.
 * getOrderPrice copies the server's price breakdown back into the body. createOrder posts the
 * whole body and opens a pay dialog. Login is judged by the "userId" MMKV value, and a missing one
 * redirects to LoginActivity with request code 22.
 */
package com.torbevo.bl.fragments

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewCompat
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.optDouble
import cn.kt.baselib.utils.optString
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.Address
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
import com.google.gson.JsonObject
import kotlinx.android.synthetic.main.fragment_help_pick.*
import kotlinx.android.synthetic.main.fragment_help_pick.view.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.withArguments
import org.jetbrains.anko.toast

class HelpPickFragment : BaseFragment() {
    override fun contentViewId() = R.layout.fragment_help_pick

    override fun useImmersionBar(): Boolean {
        return false
    }

    /**
     * A non-null pickup and delivery address together is the only condition checkState needs
     * before showing the goods, detail and bottom views.
     */
    private var mStartAddress: Address? = null
    /**
     * onAddressChange sets this back to null, so a label shown in tvEndAddress does not count as a
     * chosen delivery address.
     */
    private var mEndAddress: Address? = null

    /**
     * Starts at 0 and changes only in the coupon dialog callback. It is sent as the "isUse" string
     * on every price request.
     */
    var isUse = 0//0可使用，1不使用优惠券
    /**
     * The same instance goes to the goods, coupon and cost-detail screens under the "data" key, so
     * their reads see the values this fragment has set.
     */
    private val callOrderBody by lazy { CallOrderBody() }

    /**
     * Wires up every view once. orderType 3 and helpeTime "1" are assigned last, so the send-time
     * check passes even if the time dialog is never opened.
     */
    override fun onFirstVisibleToUser() {
        val flAddressInfo: FrameLayout = this.requireView().flAddressInfo
        // dip(5) turns 5dp into pixels for the current density before it is used as the card's
        // elevation.
        ViewCompat.setElevation(flAddressInfo, requireActivity().dip(5).toFloat())
        val goodsInfo: LinearLayout = this.requireView().llGoodsInfo
        ViewCompat.setElevation(goodsInfo, requireActivity().dip(5).toFloat())
        val rlHelpDetailLayout: RelativeLayout = this.requireView().rlHelpDetailLayout
        ViewCompat.setElevation(rlHelpDetailLayout, requireActivity().dip(5).toFloat())

        // Runs before any listener exists, so the delivery row starts from the application's
        // current location text with no delivery address chosen.
        onAddressChange()

        // Fills the pickup side from a saved address. When logged out it only opens login;
        // returning with code 22 reruns checkState and does not reopen this dialog.
        tvUsualAddress.setOnClickListener {
            val userId: String? = MMKV.defaultMMKV().decodeString("userId")
            if (userId.isNullOrEmpty()) {
                startActivityForResult(Intent(requireActivity(), LoginActivity::class.java), 22)
            } else {
                UsuallyAddressDialog().apply {
                    setDialogListener { _, data ->
                        if (data != null) {
                            setStartAddressInfo(data)
                            checkState()
                        }
                    }
                }.show(childFragmentManager, "uad")
            }
        }
        // Same flow as tvUsualAddress, but the picked address becomes the delivery address. Both
        // dialogs share the "uad" tag.
        tvUsualAddress1.setOnClickListener {
            val userId: String? = MMKV.defaultMMKV().decodeString("userId")
            if (userId.isNullOrEmpty()) {
                startActivityForResult(Intent(requireActivity(), LoginActivity::class.java), 22)
            } else {
                UsuallyAddressDialog().apply {
                    setDialogListener { _, data ->
                        if (data != null) {
                            setEndAddressInfo(data)
                            checkState()
                        }
                    }
                }.show(childFragmentManager, "uad")
            }
        }

        // Passes the current pickup address as "data" so SetAddressActivity can edit it. Request
        // code 0 routes the result to setStartAddressInfo.
        rlStartAddress.setOnClickListener {
            if (mStartAddress != null) {
                startActivityForResult(
                    Intent(requireActivity(), SetAddressActivity::class.java).apply {
                        putExtra("title", "取货地址")
                        putExtra("data", mStartAddress!!)
                    }, 0
                )
            } else {
                startActivityForResult(
                    Intent(requireActivity(), SetAddressActivity::class.java).apply {
                        putExtra("title", "取货地址")
                    }, 0
                )
            }
        }

        // Request code 1 routes the result to setEndAddressInfo.
        rlEndAddress.setOnClickListener {
            if (mEndAddress != null) {
                startActivityForResult(
                    Intent(requireActivity(), SetAddressActivity::class.java).apply {
                        putExtra("title", "收货地址")
                        putExtra("data", mEndAddress!!)
                    }, 1
                )
            } else {
                startActivityForResult(
                    Intent(requireActivity(), SetAddressActivity::class.java).apply {
                        putExtra("title", "收货地址")
                    }, 1
                )
            }
        }

        llGoodsInfo.setOnClickListener {
            showChooseGoodsDialog()
        }

        // The dialog returns two strings: data[0] is shown in tvTime1 and data[1] is the value
        // stored in helpeTime and sent with the order.
        tvTime.setOnClickListener {
            ChooseTimeDialog().apply {
                withArguments("type" to 0)
                setDialogListener { _, data ->
                    if (data != null) {
                        this@HelpPickFragment.tvTime1.text = data[0]
                        callOrderBody.helpeTime = data[1]
                    }
                }
            }.show(childFragmentManager, "time")
        }

        // Type 1 with a coupon stores its amount and id and reprices. Type 0 drops any coupon,
        // shows the full total at once, then reprices with isUse 1.
        tvCouponPrice.setOnClickListener {
            ChooseCouponDialog().apply {
                withArguments("data" to callOrderBody)
                setDialogListener { type, data ->
                    if (type == 1) {
                        if (data != null) {
                            isUse = 0
                            callOrderBody.discountAmount = data.money
                            callOrderBody.userCouponId = data.id
                            getOrderPrice()
                        }
                    } else if (type == 0) {
                        isUse = 1
                        callOrderBody.discountAmount = 0.0
                        callOrderBody.userCouponId = ""
                        callOrderBody.paymentPrice = callOrderBody.totalPrice

                        this@HelpPickFragment.tvCouponPrice1.text = "暂无优惠"
                        // discountAmount was just set to 0.0, so this is totalPrice floored at
                        // zero. For example, a totalPrice of 12.5 shows "¥12.50" until the price
                        // request answers.
                        val unclamped = callOrderBody.totalPrice - callOrderBody.discountAmount
                        val payable =
                            if (unclamped < 0.0) {
                                0.0
                            } else unclamped

                        this@HelpPickFragment.tvPriceView.text = "¥${payable.format("#0.00")}"

                        // When the reply arrives, onSuccess overwrites tvPriceView and
                        // tvCouponPrice1 with the server's figures.
                        getOrderPrice()
                    }
                }
            }.show(childFragmentManager, "ccd")
        }
        // Shows the breakdown fields that the last successful getOrderPrice stored in the body.
        tvPriceDetail.setOnClickListener {
            startActivity<CostDetailActivity>("data" to callOrderBody)
        }
        // Checks run in order and the first failure toasts and stops. The remark is read only
        // here. If login is needed, returning from it does not resubmit, so the user must tap
        // again.
        tvCreateOrder.setOnClickListener {
            if (mStartAddress == null) {
                requireActivity().toast("请完善取货地址信息")
                return@setOnClickListener
            }
            if (mEndAddress == null) {
                requireActivity().toast("请完善收货地址信息")
                return@setOnClickListener
            }
            if (callOrderBody.itemValue.isNullOrEmpty()) {
                requireActivity().toast("请选择物品信息")
                return@setOnClickListener
            }
            if (callOrderBody.helpeTime.isEmpty()) {
                requireActivity().toast("请选择送货时间")
                return@setOnClickListener
            }
            callOrderBody.orderRemark = etRemark.text.toString().trim()
            val userId: String? = MMKV.defaultMMKV().decodeString("userId")
            if (userId.isNullOrEmpty()) {
                startActivityForResult(Intent(requireActivity(), LoginActivity::class.java), 22)
            } else {
                createOrder()
            }
        }

        callOrderBody.orderType = 3
        callOrderBody.helpeTime = "1"
    }

    /**
     * Only RESULT_OK is handled, so a cancelled address or login screen leaves all state as it
     * was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0 && data != null) {
                setStartAddressInfo(data.getSerializableExtra("data") as Address)
                checkState()
            } else if (requestCode == 1 && data != null) {
                setEndAddressInfo(data.getSerializableExtra("data") as Address)
                checkState()
            } else if (requestCode == 22) {
                checkState()
            }
        }
    }

    /**
     * Copies the address into the pickup fields of the body, storing "" for a null detail, phone
     * or name. Clearing userCouponId means the next price request is sent without a coupon id.
     */
    private fun setStartAddressInfo(data: Address) {
        mStartAddress = data
        val address1 = data.locationStr
        callOrderBody.startAddress = address1
        callOrderBody.startAddressDetail = data.detailedAddress ?: ""
        tvStartAddress.text = "$address1${data.detailedAddress}"
        tvStartDetail.text = "${data.name} ${data.telephoneNumber}"
        callOrderBody.startTelephoneNumber = data.telephoneNumber ?: ""
        callOrderBody.startContactPerson = data.name ?: ""
        callOrderBody.startLatitude = data.latitude
        callOrderBody.startLongitude = data.longitude

        callOrderBody.userCouponId = ""
    }

    /**
     * Mirror of setStartAddressInfo for the delivery fields, and it likewise drops the coupon id.
     */
    private fun setEndAddressInfo(data: Address) {
        mEndAddress = data
        val address1 = data.locationStr
        callOrderBody.endAddress = address1
        callOrderBody.endAddressDetail = data.detailedAddress ?: ""
        tvEndAddress.text = "$address1${data.detailedAddress}"
        tvEndDetail.text = "${data.name} ${data.telephoneNumber}"
        callOrderBody.endTelephoneNumber = data.telephoneNumber ?: ""
        callOrderBody.endContactPerson = data.name ?: ""
        callOrderBody.endLatitude = data.latitude
        callOrderBody.endLongitude = data.longitude

        callOrderBody.userCouponId = ""
    }

    /**
     * Does nothing until both addresses exist. It then shows the order views, hides MainActivity's
     * bottom tab, tells a parent HomeFragment to confirmCall, and prices the order if goods are
     * set or asks for them otherwise.
     */
    private fun checkState() {
        if (mStartAddress != null && mEndAddress != null) {
            llGoodsInfo.visible()
            requireView().rlHelpDetailLayout.visible()

            rlBottom.visible()

            val mainActivity = activity
            if (mainActivity is MainActivity) {
                mainActivity.hideBottomTab()
            }

            (parentFragment as? HomeFragment)?.confirmCall()

            if (callOrderBody.itemType != -1 && callOrderBody.itemValue.isNotEmpty()) {
                getOrderPrice()
            } else {
                showChooseGoodsDialog()
            }
        }
    }

    /**
     * The dialog returns three strings. data[0] is "type,label", data[1] is the item value and
     * data[2] is the weight in whole kilograms. For example, "3,Food", "v", "5" stores itemType 3
     * and weight 5 and shows "Food/v/5公斤".
     */
    private fun showChooseGoodsDialog() {
        DeliveryGoodsInfoDialog().apply {
            withArguments("data" to callOrderBody)
            setDialogListener { type, data ->
                if (type == 1 && data != null) {
                    val typeStr = data[0].split(",")[0]
                    callOrderBody.itemType = typeStr.toInt()
                    callOrderBody.itemValue =
                        data[1]
                    callOrderBody.itemWeight = data[2].toInt()
                    this@HelpPickFragment.tvGoodsInfo1.text =
                        data[0].split(",")[1] + "/${callOrderBody.itemValue}/${callOrderBody.itemWeight}公斤"
                    getOrderPrice()
                }
            }
        }.show(childFragmentManager, "dgid")
    }

    /**
     * Shows a non-cancelable progress dialog, sends every numeric field as a string, and adds
     * userId and userCouponId only when they are non-empty.
     */
    private fun getOrderPrice() {
        showDialog(cancelable = false)
        val userId = MMKV.defaultMMKV().decodeString("userId")
        val params = mutableMapOf<String, Any?>()
        params["orderType"] = "${callOrderBody.orderType}"
        params["startLatitude"] = "${callOrderBody.startLatitude}"
        params["startLongitude"] = "${callOrderBody.startLongitude}"
        params["endLatitude"] = "${callOrderBody.endLatitude}"
        params["endLongitude"] = "${callOrderBody.endLongitude}"
        params["itemWeight"] = "${callOrderBody.itemWeight}"
        params["isUse"] = "$isUse"
        if (!userId.isNullOrEmpty()) {
            params["userId"] = userId
        }
        if (!callOrderBody.userCouponId.isNullOrEmpty()) {
            params["userCouponId"] = callOrderBody.userCouponId
        }
        // RespSubscriber is given this fragment, and showToast returning true lets it toast server
        // messages.
        Api.get().post("user/orderRecord/getOrderPrice", params).defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject?>(this, null) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(data: JsonObject?, msg: String?) {
                    data?.let { data1 ->
                        val paymentPrice = data1.optDouble("paymentPrice")// 支付金额
                        val discountAmount = data1.optDouble("discountAmount")// 优惠金额
                        val kilometreCost = data1.optDouble("kilometreCost")// 公里费用
                        val runCost = data1.optDouble("runCost")// 跑腿费用
                        val weightCost = data1.optDouble("weightCost")// 重量费用
                        val distance = data1.optDouble("distance")// 距离
                        val totalPrice = data1.optDouble("totalPrice")// 订单总价
                        val userCouponId = data1.optString("userCouponId")// 优惠券id

                        // The displayed price is the server's paymentPrice, not a local totalPrice
                        // minus discount.
                        tvPriceView.text = "¥${paymentPrice.format()}"

                        callOrderBody.paymentPrice = paymentPrice
                        callOrderBody.discountAmount = discountAmount
                        callOrderBody.runCost = runCost
                        callOrderBody.weightCost = weightCost
                        callOrderBody.kilometreCost = kilometreCost
                        callOrderBody.distance = distance
                        callOrderBody.totalPrice = totalPrice
                        // The server's coupon id replaces the local one, so the next request and
                        // the order carry whatever coupon the server applied.
                        callOrderBody.userCouponId = userCouponId
                        // A positive discount shows with two decimals; for example, 3.0 becomes
                        // "已优惠3.00元". Zero or less shows the no-discount text.
                        if (discountAmount > 0) {
                            tvCouponPrice1.text = "已优惠${discountAmount.format("#0.00")}元"
                        } else {
                            tvCouponPrice1.text = "暂无优惠"
                        }
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * userId is read again at send time so the body reflects the login that passed the check in
     * tvCreateOrder. A null order in the reply opens nothing.
     */
    private fun createOrder() {
        showDialog(cancelable = false)
        callOrderBody.userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("user/orderRecord/addOrder", callOrderBody.toMap()).defaultScheduler()
            .subscribe(object :
                RespSubscriber<Order?>(this, null) {
                override fun showToast(): Boolean {
                    return true
                }

                override fun onSuccess(data: Order?, msg: String?) {
                    data?.let { order ->
                        showPayDialog(order)
                    }
                }

                override fun onError(code: Int, msg: String) {
                    super.onError(code, msg)
                }
            })
    }

    /**
     * Only type 1 from the pay dialog opens the success screen, passing the order's merchant id,
     * id and full flag. Any other type just closes the dialog.
     */
    private fun showPayDialog(order: Order) {
        PayDialog().apply {
            withArguments("data" to order)
            setDialogListener { type, s ->
                if (type == 1) {
                    this@HelpPickFragment.startActivity<NearbySuccessfullyOrderedActivity>(
                        "BUSINESS_ID" to order.merchantId,
                        "ORDER_ID" to order.id,
                        "FULL" to order.full
                    )
                }
            }
        }.show(childFragmentManager, "pay")
    }

    /**
     * Public so callers can push a new location. It shows the application's address or, if there
     * is none, its poiName as a hint. It clears the chosen delivery address and contact text but
     * leaves the body's end fields as they were.
     */
    fun onAddressChange() {
        val address: Address? = MApplication.addressInfo
        if (address != null) {
            tvEndAddress.text = address.locationAddress
        } else {
            tvEndAddress.text = MApplication.poiName
        }
        mEndAddress = null
        tvEndDetail.text = ""
    }

}
