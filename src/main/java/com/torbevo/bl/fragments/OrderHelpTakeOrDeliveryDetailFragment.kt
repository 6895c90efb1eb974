/*
 * Shows one pickup or delivery help order, passed as the "data" argument, and wires the action
 * buttons, helper call and helper chat to what the order's status allows. onFirstVisibleToUser
 * installs all click listeners, then reads the order from the arguments and calls refreshUI.
 * refreshUI first hides every optional view through defaultAllView, then reveals timestamps, the
 * estimated arrival, buttons and the cancel or comment sections by orderStatus. The order field is
 * shared by refreshUI and every listener, so a click acts on whichever order was last loaded.
 * Paying, deleting, contacting the platform and reloading after an evaluation go to the host
 * activity only when it is an OrderDetailActivity; with any other host those clicks do nothing.
 */
package com.torbevo.bl.fragments

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.util.Log
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.callPhone
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.base.AppMode
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Order
import com.torbevo.bl.beans.discover.RidePlanBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.ui.CostDetailActivity
import com.torbevo.bl.ui.mine.MineEvaluateActivity
import com.torbevo.bl.ui.mine.MineHelperLocationActivity
import com.torbevo.bl.ui.user.OrderDetailActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation

import kotlinx.android.synthetic.main.fragment_order_help_take_detail.*

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

class OrderHelpTakeOrDeliveryDetailFragment : BaseFragment() {
    /**
     * Indexed by order.itemType; refreshUI clamps the index to the last entry so a large type
     * value cannot overrun the array.
     */
    private val goodsTypeList by lazy { resources.getStringArray(R.array.goods_type) }
    /**
     * Reason labels for customer cancellations (status 5), indexed by cancelOrderReason; the last
     * entry stands for a free-text reason.
     */
    private val cancelReasons by lazy { resources.getStringArray(R.array.cancel_reason) }
    /**
     * Reason labels for helper cancellations (status 6), used the same way as cancelReasons.
     */
    private val cancelReasons2 by lazy { resources.getStringArray(R.array.cancel_reason_helper) }
    /**
     * Read from MMKV once, on the first chat tap; a token stored later is not picked up while this
     * fragment lives.
     */
    private val imToken by lazy { MMKV.defaultMMKV().decodeString("imToken") }
    /**
     * An empty Order until the arguments supply one, so listeners and refreshUI never see null.
     */
    private var order = Order()

    override fun contentViewId(): Int = R.layout.fragment_order_help_take_detail
    override fun onFirstVisibleToUser() {

        Log.e("Tag", "OrderHelpTakeOrDeliveryDetailFragment")

        // dip converts 5 dp to pixels for the current screen density before it is used as the
        // elevation.
        ViewCompat.setElevation(rlBottom, requireActivity().dip(5).toFloat())

        // Only an unpaid order (status 0) reacts, opening the cost breakdown built from the order.
        tvOrderStateInfo.setOnClickListener {
            when (order.orderStatus) {
                0 -> startActivity<CostDetailActivity>("data" to order.castCallOrderBody())
            }
        }

        // tvAction1 means something different per status, matching the label refreshUI gives it:
        // pay for 0, helper location for 2 and 3, delete for 4 to 8 and 14.
        tvAction1.setOnClickListener {
            when (order.orderStatus) {
                0 -> {
                    if (activity is OrderDetailActivity) {
                        (activity as OrderDetailActivity).showPayDialog()
                    }
                }
                // The map screen gets both route ends, the helper's identity and phone, and the
                // helper's time, so it can draw the route without loading the order again.
                2, 3 -> startActivity<MineHelperLocationActivity>(
                        "order_id" to order.id,
                        "start_lat" to order.startLatitude,
                        "start_lng" to order.startLongitude,
                        "end_lat" to order.endLatitude,
                        "end_lng" to order.endLongitude,
                        "user_address" to order.endAddressStr(),
                        "helper_id" to order.helperId,
                        "helper_name" to order.helperName,
                        "helper_mobile" to order.contactNumber,
                        "order_type" to order.orderType,
                        "sendAtTime" to order.helpeTime
                )
                5, 6, 7, 8, 4, 14 -> {
                    // Deletion runs only after the user confirms in a dialog; closing it any other
                    // way leaves the order untouched.
                    val confirmD = ConfirmDialog().withArguments("msg" to "您确定要删除该订单吗？")
                    // which == 1 is the confirming button; the text argument is not used.
                    confirmD.setDialogListener { which: Int, text: String? ->
                        if (which == 1) {
                            if (activity is OrderDetailActivity) {
                                (activity as OrderDetailActivity).deleteOrder()
                            }
                        }
                    }
                    confirmD.show(childFragmentManager, "cd")
                }
            }
        }
        // tvAction is made visible by refreshUI only in status 1 (contact platform) and status 4
        // (evaluate).
        tvAction.setOnClickListener {
            when (order.orderStatus) {
                // Request code 2 ties this launch to the branch in onActivityResult that reloads
                // the order.
                4 -> startActivityForResult<MineEvaluateActivity>(2, "id" to order.id, "helperId" to order.helperId, "ORDER_TYPE" to order.orderType)
                else -> {
                    if (activity is OrderDetailActivity) {
                        (activity as OrderDetailActivity).contactPlatform()
                    }
                }
            }
        }

        tvRiderInfo1.setOnClickListener {
            // An empty contact number blocks calling in every status, before any status rule is
            // checked.
            if (order.contactNumber.isEmpty()) {
                Toast.makeText(requireActivity(), "已不能联系帮手", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            when (order.orderStatus) {
                4, 14 -> {
                    // Both times become milliseconds, so dividing by 1000 gives seconds; 13 hours
                    // after delivery gives 46800 - 43200 > 0 and the call is refused, while
                    // exactly 12 hours gives 0 and is still allowed.
                    val seconds = (parserTime(order.sysDate) - parserTime(order.deliverTime)) / 1000
                    if (seconds - 12 * 60 * 60 > 0) {
                        Toast.makeText(requireActivity(), "订单已完成超过12小时，不能再联系帮手", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    callPhone(order.contactNumber)
                }
                // Cancelled orders never place the call, only show a message.
                5, 6, 7, 8 -> Toast.makeText(requireActivity(), "订单已取消，不能联系帮手！如有需要请联系平台！", Toast.LENGTH_SHORT).show()
                else -> callPhone(order.contactNumber)
            }
        }

        iv_riderChat.setOnClickListener {
            // A new IM connection is made on each tap; only success leads anywhere, and the error,
            // database and token callbacks ignore the result.
            RongIM.connect(imToken, object : RongIMClient.ConnectCallbackEx() {
                override fun OnDatabaseOpened(p0: RongIMClient.DatabaseOpenStatus?) {
                }

                override fun onSuccess(p0: String?) {
                    // Returns without opening the chat when the fragment has been detached while
                    // connecting.
                    RongIM.getInstance().startConversation(context ?: return, Conversation.ConversationType.PRIVATE, order.helperId, order.helperName)
                }

                override fun onError(p0: RongIMClient.ErrorCode?) {
                }

                override fun onTokenIncorrect() {

                }
            })
        }

        // The order is read after the listeners exist but before refreshUI; a "data" key that
        // holds null makes the !! throw.
        arguments?.let {
            if (it.containsKey("data")) {
                order = it.getParcelable("data")!!
            }
        }
        refreshUI()
    }

    private fun refreshUI() {
        // Order types 1 and 4 get the send labels; every other type is treated as a pickup.
        if (order.orderType == 1 || order.orderType == 4) {
            tvOrderType.text = "帮我送"
            tvStartAddressTag.text = "发"
        } else {
            tvOrderType.text = "帮我取"
            tvStartAddressTag.text = "取"
        }

        tvOrderTime.text = order.parseCreateTime()
        tvOrderState.text = order.stateStr()
        // context!! assumes the fragment is attached, which holds while it is becoming visible.
        tvOrderState.setTextColor(ContextCompat.getColor(context!!, order.stateColor))

        tvAddress.text = order.startAddressStr()
        tvUserInfo.text = order.startTelephoneNumber
        tvEndAddress.text = order.endAddressStr()
        tvEndUserInfo.text = order.endTelephoneNumber

        tvOrderNo1.text = order.outTradeNo
        tv_uphill.text = "¥" + order.isMons?.format("#0.00")
        tv_goUpstairs.text = "¥" + order.isFloor?.format("#0.00")
        // For example, itemType 7 with five goods types is shown as index 4, the last label.
        val goodsType = if (order.itemType < goodsTypeList.size) order.itemType else goodsTypeList.size - 1
        tvGoodsInfo1.text = goodsTypeList[goodsType] + "/" + order.itemValue + "/" + order.itemWeight + "公斤"
        tvOrderRemark1.text = order.orderRemark

        tvBuyTime1.text = order.parseOrderTime()
        tvRiderPrice1.text = "¥" + order.runCost.format("#0.00")
        //优惠金额
        tvCouponPrice1.text = "已优惠" + order.couponMerCost.format("#0.00") + "元"
        tvPayPrice1.text = "¥" + order.paymentPrice.format("#0.00")

        // Cleared here so that statuses without their own message (5 to 8 and unknown ones) leave
        // it empty.
        tvOrderStateInfo.text = ""

        // Resetting first means each view shown below is driven only by this order, even when
        // refreshUI runs on a view that has already been filled.
        defaultAllView()

        // Each timeline row appears only when its time string is non-empty, so the rows grow with
        // the order's progress.
        if (order.payTime.isNotEmpty()) {
            tvPayTime1.text = order.payTime
            visible(tvPayTime)
            visible(tvPayTime1)
        }

        if (order.receiptTime.isNotEmpty()) {
            tvTakeOrderTime1.text = order.receiptTime
            // The helper row, used for calling, appears only once a helper has accepted, marked by
            // receiptTime.
            tvRiderInfo1.text = order.helperName
            visible(ll_RiderInfo)
            visible(tvTakeOrderTime)
            visible(tvTakeOrderTime1)
        }

        if (order.pickTime.isNotEmpty()) {
            visible(tvTakeGoodsTime)
            visible(tvTakeGoodsTime1)
            tvTakeGoodsTime1.text = order.pickTime
        }

        if (order.deliverTime.isNotEmpty()) {
            visible(tvFinishTime)
            visible(tvFinishTime1)
            tvFinishTime1.text = order.deliverTime
        }

        // The expected arrival is estimated from a route request while unpaid, copied from
        // helpeTime for the in-progress statuses listed, and hidden otherwise.
        when (order.orderStatus) {
            0 -> {
                calculateEstimatedDeliveryTime()
            }
            1, 2, 3, 9, 10, 11, 12 -> {
                // substring(10, 16) keeps six characters starting at index 10 and throws if
                // helpeTime is shorter than 16 characters.
                tvFinishTime100.text = order.helpeTime?.substring(10, 16)
                visible(tvFinishTime00)
                visible(tvFinishTime100)
            }
            else -> {
                gone(tvFinishTime00)
                gone(tvFinishTime100)
            }
        }

        when (order.orderStatus) {
            0 -> {
                visible(tvAction1)
                tvAction1.text = "立即支付"
                val pay = "请支付¥" + order.paymentPrice.format("#0.00") + "查看明细>"
                // For an amount "12.50" the text has 14 characters, so the accent color covers 3
                // to 10, grey covers 9 to 14 and size 16 covers 4 to 9, which is the amount
                // itself.
                tvOrderStateInfo.text = SpanBuilder(pay).color(context!!, 3, pay.length - 4, R.color.colorAccent).color(context!!, pay.length - 5, pay.length, R.color.color_99).size(4, pay.length - 5, 16).build()
            }
            1 -> {
                visible(tvAction)
                tvOrderStateInfo.text = "正在为您匹配帮手，请耐心等待"
            }
            // Statuses 2, 3, 4 and 14 share the waiting text; the nested checks then narrow to
            // goods taken (3, 4, 14) and finished (4, 14).
            2, 3, 4, 14 -> {
                if (order.orderStatus == 2 || order.orderStatus == 3) {
                    visible(tvAction1)
                    tvAction1.text = "帮手位置"
                }

                tvOrderStateInfo.text = "帮手正在全力以赴，请稍候～"

                when (order.orderStatus) {
                    3, 4, 14 -> {
                        tvTakeGoodsTime.text = "取货时间"
                        // Send types relabel the goods-time row, matching the labels chosen at the
                        // top of refreshUI.
                        if (order.orderType == 1 || order.orderType == 4) tvTakeGoodsTime.text = "接货时间"

                        when (order.orderStatus) {
                            4, 14 -> {

                                tvOrderStateInfo.text = ""

                                visible(tvAction1)
                                tvAction1.text = "删除订单"

                                // Only status 4 offers an evaluation; status 14 shows the saved
                                // comments instead.
                                if (order.orderStatus == 4) {
                                    visible(tvAction)
                                    tvAction.text = "立即评价"
                                }

                                // Finished orders swap the default button styles: delete becomes
                                // outlined grey and the evaluate button gets the accent outline.
                                tvAction1.setBackgroundResource(R.drawable.shape_33_line_4r)
                                tvAction1.setTextColor(ContextCompat.getColor(context!!, R.color.color_33))

                                tvAction.setBackgroundResource(R.drawable.shape_accent_line_4r)
                                tvAction.setTextColor(ContextCompat.getColor(context!!, R.color.colorAccent))

                                if (order.orderStatus == 14) {
                                    visible(helper_comment_ll)
                                    // Index 1 fills the helper's rating and index 0 fills the
                                    // merchant's rating, text and images.
                                    if (order.comment?.get(1) != null) {
                                        helper_score_rb.rating = order.comment?.get(1)?.score ?: 0.0f
                                        helper_content_tv.text = order.comment?.get(1)?.comtent
                                    }

                                    visible(merchant_comment_ll)
                                    if (order.comment?.get(0) != null) {
                                        merchant_score_rb.rating = order.comment?.get(0)?.score ?: 0.0f
                                        merchant_content_tv.text = order.comment?.get(0)?.comtent
                                        AppMode.addCommentImage(context, merchant_img_ll, order.comment?.get(0)?.images)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            5, 6, 7, 8 -> {
                visible(tvAction1)
                tvAction1.text = "删除订单"
                tvAction1.setBackgroundResource(R.drawable.shape_33_line_4r)
                tvAction1.setTextColor(ContextCompat.getColor(context!!, R.color.color_33))
                visible(rlCancel)
                when (order.orderStatus) {
                    5 -> {
                        tvCancelBy1.text = "客户取消"
                        tvCancelTime1.text = order.userCancelTime
                        // A missing reason becomes -1, which hides the reason row; larger values
                        // clamp to the last label, which is replaced by the free-text description,
                        // so reason 9 with four labels becomes 3 and shows cancelOrderDescription.
                        var reason = order.cancelOrderReason ?: -1
                        if (reason == -1) {
                            gone(tvCancelReason)
                            gone(tvCancelReason1)
                        } else {
                            visible(tvCancelReason)
                            visible(tvCancelReason1)
                            if (reason > cancelReasons.size - 1) {
                                reason = cancelReasons.size - 1
                            }
                            tvCancelReason1.text = if (reason == cancelReasons.size - 1) order.cancelOrderDescription else cancelReasons[reason]
                        }
                    }
                    6 -> {
                        tvCancelBy1.text = "帮手取消"
                        tvCancelTime1.text = order.helperCancelTime
                        var reason = order.cancelOrderReason ?: -1
                        if (reason == -1) {
                            gone(tvCancelReason)
                            gone(tvCancelReason1)
                        } else {
                            visible(tvCancelReason)
                            visible(tvCancelReason1)
                            if (reason > cancelReasons2.size - 1) {
                                reason = cancelReasons2.size - 1
                            }
                            tvCancelReason1.text = if (reason == cancelReasons2.size - 1) order.cancelOrderDescription else cancelReasons2[reason]
                        }
                    }
                    // Merchant and platform cancellations always show the free-text description,
                    // with no label lookup.
                    7 -> {
                        tvCancelBy1.text = "商家取消"
                        tvCancelTime1.text = order.merchantCancelTime
                        tvCancelReason1.text = order.cancelOrderDescription
                        visible(tvCancelReason)
                        visible(tvCancelReason1)
                    }
                    8 -> {
                        tvCancelBy1.text = "平台取消"
                        tvCancelTime1.text = order.platformCancelTime
                        tvCancelReason1.text = order.cancelOrderDescription
                        visible(tvCancelReason)
                        visible(tvCancelReason1)
                    }
                }
            }
        }
    }

    /**
     * Asks the route service for a ride plan between the two ends and shows the arrival time
     * derived from the first path's distance and duration.
     */
    private fun calculateEstimatedDeliveryTime() {
        //计算预计送达时间
        val helpeOptions = String.format(HttpConstant.delivery_time, order.startLongitude, order.startLatitude, order.endLongitude, order.endLatitude)
        // Tagging with this fragment lets the request be found later by OkGo's tag-based
        // cancellation.
        OkGo.get<RidePlanBean>(helpeOptions)
                .tag(this)
                .execute(object : JsonCallback<RidePlanBean>() {
                    override fun onSuccess(response: Response<RidePlanBean>) {
                        // The time is shown only for errcode 0 with at least one path; every other
                        // reply hides the arrival row.
                        if (response.body().errcode == 0) {
                            val data = response.body().data
                            if (data.paths.size > 0) {
                                val deliveryTime = AppMode.calculateHelperOrderDeliveryTime(data.paths[0].distance, data.paths[0].duration)
                                // Same six-character slice as in refreshUI, taken from the string
                                // AppMode builds.
                                tvFinishTime100.text = deliveryTime.substring(10, 16)
                                visible(tvFinishTime00)
                                visible(tvFinishTime100)
                            } else {
                                gone(tvFinishTime00)
                                gone(tvFinishTime100)
                            }
                        } else {
                            gone(tvFinishTime00)
                            gone(tvFinishTime100)
                        }
                    }
                })
    }

    /**
     * Hides every section refreshUI may reveal and restores the default button styles, because the
     * finished and cancelled branches restyle both buttons.
     */
    private fun defaultAllView() {
        gone(ll_RiderInfo)
        gone(tvPayTime)
        gone(tvPayTime1)
        gone(tvTakeOrderTime)
        gone(tvTakeOrderTime1)
        gone(tvTakeGoodsTime)
        gone(tvTakeGoodsTime1)
        gone(tvFinishTime)
        gone(tvFinishTime1)
        gone(rlCancel)
        gone(tvAction1)
        tvAction1.setBackgroundResource(R.drawable.shape_accent_4r)
        tvAction1.setTextColor(ContextCompat.getColor(context!!, R.color.white))
        gone(tvAction)
        tvAction.setBackgroundResource(R.drawable.shape_33_line_4r)
        tvAction.setTextColor(ContextCompat.getColor(context!!, R.color.color_33))
    }

    /**
     * Only a successful return from the evaluation screen, request code 2, asks the host to reload
     * the order.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Activity.RESULT_OK == resultCode) {
            when (requestCode) {
                2 -> {
                    if (activity is OrderDetailActivity) {
                        (activity as OrderDetailActivity).refreshOrder()
                    }
                }
            }
        }
    }

}
