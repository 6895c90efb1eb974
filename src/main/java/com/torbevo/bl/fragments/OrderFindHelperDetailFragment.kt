/*
 * Shows the full detail of one helper order and wires the buttons whose meaning depends on the
 * order status. onFirstVisibleToUser first registers the click listeners, then replaces the
 * default empty Order with the one passed in the "data" argument, then calls refreshUI. refreshUI
 * fills fixed fields and calls defaultAllView to reset every optional row and button. It then
 * reveals rows whose source strings are non-empty and applies per-status labels and styles; status
 * 0 also fires an asynchronous request for an estimated door-step time. Paying, deleting,
 * contacting the platform and reloading after an evaluation are handed to the host only when it is
 * an OrderDetailActivity.
 */
package com.torbevo.bl.fragments

import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.fragment.BaseFragment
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

import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult
import org.jetbrains.anko.support.v4.withArguments

/**
 * Keeps a single Order in the order property and renders it. Listeners read that property at click
 * time, so they always act on the order last loaded, not on the one present when they were
 * registered.
 */
class OrderFindHelperDetailFragment : BaseFragment() {

    /**
     * Customer-side cancel reasons, loaded on first use and read only for status 5. The last entry
     * stands for a free-text reason, so the description field is shown instead of the array text.
     */
    private val cancelReasons by lazy {
        resources.getStringArray(R.array.cancel_reason)
    }
    /**
     * Helper-side cancel reasons, read only for status 6, with the same rule that the last entry
     * means free-text description.
     */
    private val cancelReasons2 by lazy {
        resources.getStringArray(R.array.cancel_reason_helper)
    }
    /**
     * Declared lateinit but assigned an empty Order in init, so listeners and refreshUI never meet
     * an uninitialised property even when no "data" argument is given.
     */
    lateinit var order: Order
    /**
     * Read once from the default MMKV store under "imToken" and cached for the fragment's
     * lifetime; a token written to storage later is not seen by this instance.
     */
    val imToken by lazy {
        MMKV.defaultMMKV().decodeString("imToken")
    }

    /**
     * Gives the fragment a usable default order until onFirstVisibleToUser loads the real one from
     * the arguments.
     */
    init {
        order = Order()
    }

    /**
     * Registers all listeners, loads the order, then renders it. The order must be loaded before
     * refreshUI runs, or the screen shows the empty default Order.
     */
    override fun onFirstVisibleToUser() {
        Log.e("Tag", "OrderFindHelperDetailFragment")
        // Lifts the bottom action bar by 5dp, converted to pixels for the host activity's density.
        ViewCompat.setElevation(view!!.findViewById<LinearLayout>(R.id.rlBottom), requireActivity().dip(5).toFloat())

        // Tapping the state-info line opens the cost breakdown only in statuses 0 and 11, the two
        // statuses that refreshUI labels with the immediate-pay button; other statuses ignore the
        // tap.
        view!!.findViewById<TextView>(R.id.tvOrderStateInfo).setOnClickListener {
            if (order.orderStatus == 0 || order.orderStatus == 11) {
                startActivity<CostDetailActivity>(
                    "data" to order.castCallOrderBody()
                )
            }
        }
        // Primary button. refreshUI sets its label per status, and these branches must stay in
        // step with those labels; statuses where it stays hidden, such as 12, 1 or 15, have no
        // branch here.
        view!!.findViewById<TextView>(R.id.tvAction1).setOnClickListener {
            when (order.orderStatus) {
                // Unpaid order or unpaid balance: the payment dialog is owned by the host
                // activity.
                0, 11 -> {
                    if (activity is OrderDetailActivity) {
                        (activity as OrderDetailActivity).showPayDialog()
                    }
                }
                // Helper on the way: opens the live location screen with both route ends, the
                // helper's id, name and contact number, the order type, and helpeTime passed under
                // the key "sendAtTime".
                2, 10 -> {
                    startActivity<MineHelperLocationActivity>(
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
                }
                // Status 3 opens the same location screen with the same extras as the 2 and 10
                // branch, so a key added to one must be added to the other to keep them equal.
                3 -> {
                    startActivity<MineHelperLocationActivity>(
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
                }
                // Finished or cancelled orders: asks for confirmation before the host deletes the
                // order.
                4, 5, 6, 7, 8, 14 -> {
                    //删除订单
                    val dialog = ConfirmDialog()
                    dialog.withArguments(
                        "msg" to "您确定要删除该订单吗？"
                    )
                    // Only which == 1 deletes; any other value closes the dialog without action.
                    dialog.setDialogListener { which, _ ->
                        if (which == 1) {
                            if (activity is OrderDetailActivity) {
                                (activity as OrderDetailActivity).deleteOrder()
                            }
                        }
                    }
                    // Shown through childFragmentManager so the dialog is tied to this fragment
                    // rather than to the activity.
                    dialog.show(childFragmentManager, "cd")
                }
            }
        }
        // Secondary button: contacts the platform while the order is waiting for a helper (1, 15),
        // or opens evaluation when finished (4). Other statuses do nothing even if the button is
        // visible.
        view!!.findViewById<TextView>(R.id.tvAction).setOnClickListener {
            when (order.orderStatus) {
                1, 15 -> {
                    if (activity is OrderDetailActivity) {
                        (activity as OrderDetailActivity).contactPlatform()
                    }
                }
                // Request code 2 is matched in onActivityResult to reload the order after a
                // successful evaluation.
                4 -> {
                    //评价
                    startActivityForResult<MineEvaluateActivity>(
                        2,
                        "id" to order.id,
                        "helperId" to order.helperId,
                        "ORDER_TYPE" to order.orderType
                    )
                }
            }
        }
        // Tapping the helper's name calls the helper, subject to checks on the contact number and
        // the order status.
        view!!.findViewById<TextView>(R.id.tvRiderInfo1).setOnClickListener {

            // An empty contact number blocks the call in every status and is checked before the
            // status rules.
            if (order.contactNumber.isEmpty()) {
                var toast = Toast.makeText(
                    requireActivity(), "已不能联系帮手", Toast.LENGTH_SHORT
                )
                toast.show()
                return@setOnClickListener
            }
            when (order.orderStatus) {
                // Cancelled statuses never place a call; the toast points the user to the platform
                // instead.
                5, 6, 7, 8 -> {
                    var toast = Toast.makeText(
                        requireActivity(), "订单已取消，不能联系帮手！如有需要请联系平台！", Toast.LENGTH_SHORT
                    )
                    toast.show()
                }
                // Finished orders allow calls for 12 hours after delivery. parserTime values are
                // treated as milliseconds, divided by 1000 and compared with 43200 seconds. For
                // example, sysDate 13h after deliverTime gives 46800 - 43200 = 3600 > 0, so the
                // call is blocked; exactly 12h gives 0, which is not > 0, so the call goes
                // through.
                4, 14 -> {
                    var sysTime = parserTime(order.sysDate)
                    var comTime = parserTime(order.deliverTime)
                    // 完成超过12小时（43200秒）后不能再联系
                    if ((sysTime - comTime) / 1000 - 43200 > 0) {
                        var toast = Toast.makeText(
                            requireActivity(), "订单已完成超过12小时，不能再联系帮手", Toast.LENGTH_SHORT
                        )
                        toast.show()
                    } else {
                        callPhone(order.contactNumber)
                    }
                }
                else -> {
                    callPhone(order.contactNumber)
                }
            }
        }

        // Chat icon: connects to RongIM with the cached token on every tap, then opens a private
        // conversation whose target id is helperId and whose title is helperName. The error and
        // token callbacks are empty, so a failed connect shows nothing.
        view!!.findViewById<ImageView>(R.id.iv_riderChat).setOnClickListener {
            RongIM.connect(imToken, object : RongIMClient.ConnectCallbackEx() {
                override fun onSuccess(s: String) {
                    RongIM.getInstance().startConversation(
                        this@OrderFindHelperDetailFragment.context ?: return,
                        Conversation.ConversationType.PRIVATE,
                        order.helperId,
                        order.helperName
                    )
                }

                override fun onError(errorCode: RongIMClient.ErrorCode) {
                }

                override fun OnDatabaseOpened(databaseOpenStatus: RongIMClient.DatabaseOpenStatus) {
                }

                override fun onTokenIncorrect() {
                }
            })
        }

        // Replaces the default order with the parcelled Order under "data"; without that key the
        // empty Order from init stays in place.
        arguments?.run {
            if (containsKey("data")) {
                this@OrderFindHelperDetailFragment.order = getParcelable<Order>("data") as Order
            }
        }
        // Must come after the arguments are read so the loaded order is what gets drawn.
        refreshUI()
    }

    /**
     * Asks the route service for a trip between the order's start and end, then turns its distance
     * and duration into a door-step time text. Called only from refreshUI for status 0, and the
     * views stay hidden until the response arrives.
     */
    private fun calculateEstimatedDeliveryTime(order: Order) {
        // The URL template receives longitude before latitude for each end: start lng, start lat,
        // end lng, end lat.
        val url = String.format(
            HttpConstant.delivery_time,
            order.startLongitude,
            order.startLatitude,
            order.endLongitude,
            order.endLatitude
        )
        //顾客获取骑手上门时间
        OkGo.get<RidePlanBean>(url).tag(this)
            .execute(object : JsonCallback<RidePlanBean>() {
                // Runs on response; only the first returned path is used.
                override fun onSuccess(response: Response<RidePlanBean>) {
                    view!!.run {
                        // errcode 0 marks success; any other code hides both door-step views.
                        if (response.body().errcode == 0) {
                            val data = response.body().data
                            if (data.paths.size > 0) {
                                val distance = data.paths[0].distance
                                // AppMode converts the path's distance and duration into the
                                // display text shown beside the door-step label.
                                val time = AppMode.calculateHelperOrderDeliveryTime(
                                    distance,
                                    data.paths[0].duration
                                )
                                findViewById<TextView>(R.id.tvDoorStepTime100).text = time
                                findViewById<TextView>(R.id.tvDoorStepTime00).visible()
                                findViewById<TextView>(R.id.tvDoorStepTime100).visible()
                            } else {
                                // A successful reply with no paths is treated like an error: the
                                // door-step estimate stays hidden.
                                view!!.findViewById<TextView>(R.id.tvDoorStepTime00).gone()
                                view!!.findViewById<TextView>(R.id.tvDoorStepTime100).gone()
                            }
                        } else {
                            view!!.findViewById<TextView>(R.id.tvDoorStepTime00).gone()
                            view!!.findViewById<TextView>(R.id.tvDoorStepTime100).gone()
                        }
                    }
                }
            })
    }

    /**
     * Fills static fields first, then calls defaultAllView, then turns on only what the data and
     * status call for. Because defaultAllView hides rows and resets button styles, any visible()
     * call for those views must come after it or it would be undone.
     */
    private fun refreshUI() {
        view!!.run {
            findViewById<TextView>(R.id.tvOrderTime).text = order.parseCreateTime()
            findViewById<TextView>(R.id.tvOrderState).text = order.stateStr()
            // stateColor is a color resource id resolved against the context at render time.
            findViewById<TextView>(R.id.tvOrderState).setTextColor(
                ContextCompat.getColor(context!!, order.stateColor)
            )
            findViewById<TextView>(R.id.tvAddress).text = order.endAddressStr()
            findViewById<TextView>(R.id.tvUserInfo).text = order.endUserInfo()
            findViewById<TextView>(R.id.tvOrderNo1).text = order.outTradeNo
            findViewById<TextView>(R.id.tvBuyType1).text = order.helperTypeName
            findViewById<TextView>(R.id.tvOrderRemark1).text = order.content
            findViewById<TextView>(R.id.tvBuyTime1).text = order.parseOrderTime()
            // Money fields use pattern "#0.00", so 12.5 shows as "¥12.50" and 0.3 as "¥0.30".
            findViewById<TextView>(R.id.tvRiderPrice1).text = "¥" + format(order.estimatedCost, "#0.00")
            findViewById<TextView>(R.id.tvCouponPrice1).text = "已优惠${format(order.couponMerCost, "#0.00")}元"
            findViewById<TextView>(R.id.tvPayPrice1).text = "¥" + format(order.paymentPrice, "#0.00")
            defaultAllView()
            findViewById<TextView>(R.id.tvPayTime1).text = order.payTime
            // Each optional row is a label/value pair shown or hidden together, keyed on whether
            // the value string is empty.
            if (order.payTime.isEmpty()) {
                findViewById<TextView>(R.id.tvPayTime).gone()
                findViewById<TextView>(R.id.tvPayTime1).gone()
            } else {
                findViewById<TextView>(R.id.tvPayTime).visible()
                findViewById<TextView>(R.id.tvPayTime1).visible()
            }
            findViewById<TextView>(R.id.tvRiderInfo1).text = order.helperName
            // The helper row is visible only once a helper name exists, which also hides the call
            // and chat entry points until then.
            if (order.helperName.isEmpty()) {
                findViewById<LinearLayout>(R.id.ll_RiderInfo).gone()
            } else {
                findViewById<LinearLayout>(R.id.ll_RiderInfo).visible()
            }
            findViewById<TextView>(R.id.tvTakeTime1).text = order.receiptTime
            if (order.receiptTime.isEmpty()) {
                findViewById<TextView>(R.id.tvTakeTime).gone()
                findViewById<TextView>(R.id.tvTakeTime1).gone()
            } else {
                findViewById<TextView>(R.id.tvTakeTime).visible()
                findViewById<TextView>(R.id.tvTakeTime1).visible()
            }
            // No else branch is needed: defaultAllView has already hidden both door-time views.
            if (!order.doorTime.isEmpty()) {
                findViewById<TextView>(R.id.tvDoorStepTime).visible()
                findViewById<TextView>(R.id.tvDoorStepTime1).visible()
            }
            findViewById<TextView>(R.id.tvDoorStepTime1).text = order.doorTime
            // Order money is the tail price, with null counted as 0, plus the service cost; for
            // example 20.0 and 5.5 show "¥25.50".
            findViewById<TextView>(R.id.tvFinalPayment1).text = "¥" + format((order.tailPrice), "#0.00")
            findViewById<TextView>(R.id.tvOrderMoney1).text = "¥" + format(
                (order.tailPrice ?: 0.0) + (order.serviceCost),
                "#0.00"
            )
            // Because null is counted as 0, these four views are shown for any null or
            // non-negative tail price and stay hidden only when it is negative.
            if ((order.tailPrice ?: 0.0) >= 0.0) {
                findViewById<TextView>(R.id.tvFinalPayment).visible()
                findViewById<TextView>(R.id.tvFinalPayment1).visible()
                findViewById<TextView>(R.id.tvOrderMoney).visible()
                findViewById<TextView>(R.id.tvOrderMoney1).visible()
            }

            // The tail-payment time fills both the pay-final row and the service-time row, and a
            // single empty check drives both. Status 11 later overrides the pay-final label set
            // here.
            findViewById<TextView>(R.id.tvPayFinal1).text = order.payTailMoneyTime
            findViewById<TextView>(R.id.tvServiceTime1).text = order.payTailMoneyTime
            if (order.payTailMoneyTime.isEmpty()) {
                findViewById<TextView>(R.id.tvPayFinal).gone()
                findViewById<TextView>(R.id.tvPayFinal1).gone()
                findViewById<TextView>(R.id.tvServiceTime).gone()
                findViewById<TextView>(R.id.tvServiceTime1).gone()
            } else {
                findViewById<TextView>(R.id.tvPayFinal).text = "支付尾款"
                findViewById<TextView>(R.id.tvPayFinal).visible()
                findViewById<TextView>(R.id.tvPayFinal1).visible()
                findViewById<TextView>(R.id.tvServiceTime).visible()
                findViewById<TextView>(R.id.tvServiceTime1).visible()
            }
            findViewById<TextView>(R.id.tvFinishTime1).text = order.deliverTime
            if (order.deliverTime.isEmpty()) {
                findViewById<TextView>(R.id.tvFinishTime).gone()
                findViewById<TextView>(R.id.tvFinishTime1).gone()
            } else {
                findViewById<TextView>(R.id.tvFinishTime).visible()
                findViewById<TextView>(R.id.tvFinishTime1).visible()
            }
            // Door-step time per status: 0 fetches an estimate asynchronously, and the callback
            // decides visibility; 1, 2, 3, 9, 10, 11 and 12 show helpeTime. All other statuses
            // show the views without setting text, so they keep whatever text they already hold.
            when (order.orderStatus) {
                0 -> {
                    calculateEstimatedDeliveryTime(order)
                }
                1, 2, 3, 9, 10, 11, 12 -> {
                    findViewById<TextView>(R.id.tvDoorStepTime100).text = order.helpeTime
                    findViewById<TextView>(R.id.tvDoorStepTime00).visible()
                    findViewById<TextView>(R.id.tvDoorStepTime100).visible()
                }
                else -> {
                    findViewById<TextView>(R.id.tvDoorStepTime00).visible()
                    findViewById<TextView>(R.id.tvDoorStepTime100).visible()
                }
            }
            // Sets the state hint, buttons and extra panels. Statuses with no branch, such as 9 or
            // 13, keep the baseline from defaultAllView.
            when (order.orderStatus) {
                //待付款
                0 -> {
                    findViewById<TextView>(R.id.tvAction1).visible()
                    findViewById<TextView>(R.id.tvAction1).text = "立即支付"
                    findViewById<TextView>(R.id.tvOrderStateInfo).text = ""
                }
                //待接单
                1, 15 -> {
                    // tvAction gets an accent outline here, but its label is not set, so it keeps
                    // its layout text.
                    findViewById<TextView>(R.id.tvAction).visible()
                    findViewById<TextView>(R.id.tvOrderStateInfo).text = "正在为您匹配帮手～"
                    findViewById<TextView>(R.id.tvAction).setBackgroundResource(R.drawable.shape_accent_line_4r)
                    findViewById<TextView>(R.id.tvAction).setTextColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.colorAccent
                        )
                    )
                }
                // Active and finished statuses share one branch that splits by exact status below.
                2, 3, 10, 11, 12, 4, 14 -> {
                    if (order.orderStatus == 3) {
                        view!!.findViewById<TextView>(R.id.tvOrderStateInfo).text = "帮手正在上门，请耐心等待～"
                        view!!.findViewById<TextView>(R.id.tvAction1).visible()
                        view!!.findViewById<TextView>(R.id.tvAction1).text = "帮手位置"
                    } else if (order.orderStatus == 2 || order.orderStatus == 10) {
                        view!!.findViewById<TextView>(R.id.tvOrderStateInfo).text = "帮手正在上门，请耐心等待～"
                        view!!.findViewById<TextView>(R.id.tvAction1).visible()
                        view!!.findViewById<TextView>(R.id.tvAction1).text = "帮手位置"
                    } else if (order.orderStatus == 11) {
                        view!!.findViewById<TextView>(R.id.tvAction1).visible()
                        view!!.findViewById<TextView>(R.id.tvAction1).text = "立即支付"
                        view!!.findViewById<TextView>(R.id.tvPayFinal).text = "待付尾款"
                        view!!.findViewById<TextView>(R.id.tvOrderStateInfo).text = ""
                    } else if (order.orderStatus == 12) {
                        view!!.findViewById<TextView>(R.id.tvOrderStateInfo).text = "帮手正在为您服务～"
                    } else if (order.orderStatus == 4 || order.orderStatus == 14) {
                        view!!.findViewById<TextView>(R.id.tvOrderStateInfo).text = ""
                        view!!.findViewById<TextView>(R.id.tvAction1).visible()
                        view!!.findViewById<TextView>(R.id.tvAction1).text = "删除订单"
                        if (order.orderStatus == 4) {
                            view!!.findViewById<TextView>(R.id.tvAction).visible()
                            view!!.findViewById<TextView>(R.id.tvAction).text = "立即评价"
                        }
                        view!!.findViewById<TextView>(R.id.tvAction1).setBackgroundResource(R.drawable.shape_33_line_4r)
                        view!!.findViewById<TextView>(R.id.tvAction1).setTextColor(
                            ContextCompat.getColor(
                                context!!,
                                R.color.color_33
                            )
                        )
                        view!!.findViewById<TextView>(R.id.tvAction).setBackgroundResource(R.drawable.shape_accent_line_4r)
                        view!!.findViewById<TextView>(R.id.tvAction).setTextColor(
                            ContextCompat.getColor(
                                context!!,
                                R.color.colorAccent
                            )
                        )

                        //用户完成评价
                        if (order.orderStatus == 14) {
                            view!!.findViewById<View>(R.id.helper_comment_ll).visible()
                            order.comment?.get(1)?.let {
                                view!!.findViewById<RatingBar>(R.id.helper_score_rb).rating = it.score ?: 0f
                                view!!.findViewById<TextView>(R.id.helper_content_tv).text = it.comtent
                            }
                            view!!.findViewById<View>(R.id.merchant_comment_ll).visible()
                            order.comment?.get(0)?.let {
                                view!!.findViewById<RatingBar>(R.id.merchant_score_rb).rating = it.score ?: 0f
                                view!!.findViewById<TextView>(R.id.merchant_content_tv).text = it.comtent
                                AppMode.addCommentImage(
                                    context,
                                    view!!.findViewById<LinearLayout>(R.id.merchant_img_ll),
                                    it.images
                                )
                            }

                        }
                    }
                }
                //已取消
                5, 6, 7, 8 -> {
                    // Cancelled orders: grey-outlined delete button plus the cancel panel showing
                    // who cancelled, when, and why.
                    view!!.findViewById<TextView>(R.id.tvAction1).visible()
                    view!!.findViewById<TextView>(R.id.tvAction1).text = "删除订单"

                    view!!.findViewById<TextView>(R.id.tvAction1).setBackgroundResource(
                        R.drawable.shape_33_line_4r
                    )
                    view!!.findViewById<TextView>(R.id.tvAction1).setTextColor(
                        ContextCompat.getColor(
                            context!!,
                            R.color.color_33
                        )
                    )

                    view!!.findViewById<RelativeLayout>(R.id.rlCancel).visible()
                    when (order.orderStatus) {
                        5 -> {
                            view!!.findViewById<TextView>(R.id.tvCancelBy1).text = "客户取消"
                            findViewById<TextView>(R.id.tvCancelTime1).text = order.userCancelTime
                            // A null reason index becomes -1 and hides the reason row. Larger
                            // indexes are clamped to the last entry, which shows the free-text
                            // description. Index 0 shows fixed text instead of the array's first
                            // item. For example, with 5 entries, index 7 becomes 4 and shows the
                            // description, while index 2 shows cancelReasons[2].
                            var index = order.cancelOrderReason ?: -1
                            if (index == -1) {
                                findViewById<TextView>(R.id.tvCancelReason).gone()
                                findViewById<TextView>(R.id.tvCancelReason1).gone()
                            } else {
                                findViewById<TextView>(R.id.tvCancelReason).visible()
                                findViewById<TextView>(R.id.tvCancelReason1).visible()
                                if (index > cancelReasons.size - 1) {
                                    index = cancelReasons.size - 1
                                }
                                findViewById<TextView>(R.id.tvCancelReason1).text =
                                    if (index == cancelReasons.size - 1) order.cancelOrderDescription else
                                        if (index == 0) "计划有变，暂时不需要帮手" else cancelReasons[index]
                            }
                        }
                        6 -> {
                            view!!.findViewById<TextView>(R.id.tvCancelBy1).text = "帮手取消"
                            // Same clamping as status 5 but against the helper list, with no
                            // special text for index 0.
                            var index = order.cancelOrderReason ?: -1
                            findViewById<TextView>(R.id.tvCancelTime1).text = order.helperCancelTime
                            if (index == -1) {
                                findViewById<TextView>(R.id.tvCancelReason).gone()
                                findViewById<TextView>(R.id.tvCancelReason1).gone()
                            } else {
                                findViewById<TextView>(R.id.tvCancelReason).visible()
                                findViewById<TextView>(R.id.tvCancelReason1).visible()
                                if (index > cancelReasons2.size - 1) {
                                    index = cancelReasons2.size - 1
                                }
                                findViewById<TextView>(R.id.tvCancelReason1).text =
                                    if (index == cancelReasons2.size - 1) order.cancelOrderDescription else
                                        cancelReasons2[index]
                            }
                        }
                        // Merchant cancellations always show the free-text description and never
                        // look up an index.
                        7 -> {
                            view!!.findViewById<TextView>(R.id.tvCancelBy1).text = "商家取消"
                            findViewById<TextView>(R.id.tvCancelTime1).text = order.merchantCancelTime
                            findViewById<TextView>(R.id.tvCancelReason1).text = order.cancelOrderDescription
                            findViewById<TextView>(R.id.tvCancelReason).visible()
                            findViewById<TextView>(R.id.tvCancelReason1).visible()
                        }
                        else -> {
                            // Status 8 and any other status reaching this inner branch are shown
                            // as platform cancellations, with the platform cancel time.
                            view!!.findViewById<TextView>(R.id.tvCancelBy1).text = "平台取消"
                            findViewById<TextView>(R.id.tvCancelReason1).text = order.cancelOrderDescription
                            findViewById<TextView>(R.id.tvCancelTime1).text = order.platformCancelTime
                            findViewById<TextView>(R.id.tvCancelReason).visible()
                            findViewById<TextView>(R.id.tvCancelReason1).visible()
                        }
                    }
                }
            }
        }
    }
    /**
     * Resets to a baseline: clears the state hint, hides both buttons, restores the primary to a
     * filled accent with white text and the secondary to a grey outline, and hides every optional
     * row. It does not touch the door-step estimate views, the cancel panel, the review panels or
     * the cancel-reason rows.
     */
    private fun defaultAllView() {
        view!!.run {
            findViewById<TextView>(R.id.tvOrderStateInfo).text = ""
            findViewById<TextView>(R.id.tvAction1).gone()
            findViewById<TextView>(R.id.tvAction1).setBackgroundResource(R.drawable.shape_accent_4r)
            findViewById<TextView>(R.id.tvAction1).setTextColor(ContextCompat.getColor(context!!, R.color.white))

            findViewById<TextView>(R.id.tvAction).gone()
            findViewById<TextView>(R.id.tvAction).setBackgroundResource(R.drawable.shape_33_line_4r)
            findViewById<TextView>(R.id.tvAction).setTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.color_33
                )
            )

            findViewById<LinearLayout>(R.id.ll_RiderInfo).gone()
            findViewById<TextView>(R.id.tvPayTime).gone()
            findViewById<TextView>(R.id.tvPayTime1).gone()
            findViewById<TextView>(R.id.tvTakeTime).gone()
            findViewById<TextView>(R.id.tvTakeTime1).gone()
            findViewById<TextView>(R.id.tvDoorStepTime).gone()
            findViewById<TextView>(R.id.tvDoorStepTime1).gone()
            findViewById<TextView>(R.id.tvOrderMoney).gone()
            findViewById<TextView>(R.id.tvOrderMoney1).gone()
            findViewById<TextView>(R.id.tvFinalPayment).gone()
            findViewById<TextView>(R.id.tvFinalPayment1).gone()
            findViewById<TextView>(R.id.tvPayFinal).gone()
            findViewById<TextView>(R.id.tvPayFinal1).gone()
            findViewById<TextView>(R.id.tvServiceTime).gone()
            findViewById<TextView>(R.id.tvServiceTime1).gone()
            findViewById<TextView>(R.id.tvFinishTime).gone()
            findViewById<TextView>(R.id.tvFinishTime1).gone()
        }
    }

    /**
     * Layout inflated for this fragment; every id looked up above must exist in it, or
     * findViewById returns null.
     */
    override fun contentViewId(): Int = R.layout.fragment_order_find_helper_detail
    /**
     * Only a successful evaluation, request code 2 with RESULT_OK, asks the host to reload the
     * order; other results are passed to super only.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2 && activity is OrderDetailActivity) {
                (activity as OrderDetailActivity).refreshOrder()
            }
        }
    }
}
