/*
 * A RelativeLayout footer that inflates an order-detail layout and fills it from an Order each
 * time update is called: price and discount rows, a timeline of order events, review scores,
 * cancellation details and an estimated arrival time. update first resets the timeline rows and
 * the cancel block to gone, then shows each one only when its data is present, so the same view
 * can be refilled for another order. For status 0 the arrival time comes from an asynchronous OkGo
 * route request whose callback writes into the same views later. Clicks on two child views go to
 * one listener set through setOnChildClick.
 */
package com.torbevo.bl.views

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.TextView
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.base.AppMode
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Order
import com.torbevo.bl.beans.discover.RidePlanBean
import com.torbevo.bl.constant.HttpConstant
import com.torbevo.bl.utils.setIsvisible
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import kotlinx.android.synthetic.main.footer_order_help_buy_detail2.view.*

class HelpBuyFooterView2 constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    // Lazily loaded reason arrays: the first is indexed by cancelOrderReason when the customer
    // cancels (status 5), the second when the helper cancels (status 6); in both, the last entry
    // stands for a free-text reason.
    private val cancelReasons by lazy { resources.getStringArray(R.array.cancel_reason) }
    private val cancelReasons2 by lazy { resources.getStringArray(R.array.cancel_reason_helper) }
    // Stays null until setOnChildClick is called, so earlier clicks on tvSeeAll or tvRiderInfo1
    // are dropped by the safe call.
    private var listener: OnClickListener? = null

    init {
        // Attaching to this view makes the synthetic accessors used in update, such as tvOrderNo1,
        // resolve to these inflated children.
        LayoutInflater.from(context).inflate(R.layout.footer_order_help_buy_detail2, this, true)
        (findViewById<TextView>(R.id.tvSeeAll)).setOnClickListener {
            listener?.onClick(it)
        }
        (findViewById<TextView>(R.id.tvRiderInfo1)).setOnClickListener {
            listener?.onClick(it)
        }
        // Assigning flags replaces the whole paint flag set, dropping anti-aliasing, so the next
        // line turns it back on.
        findViewById<TextView>(R.id.tvDeliveryPrice2).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        findViewById<TextView>(R.id.tvDeliveryPrice2).paint.isAntiAlias = true//抗锯齿
    }

    fun update(order: Order) {

        // The elvis binds tighter than the comparison, so a null list counts as 0; the see-all
        // link shows only from three goods up.
        if (order.goodsList?.size ?: 0 > 2) {
            visible(findViewById(R.id.tvSeeAll))
        } else {
            gone(findViewById(R.id.tvSeeAll))
        }

        // The subtraction is shown negated, e.g. fullSub 5.0 gives "-5.0元"; when it is zero the
        // row and its divider are hidden.
        findViewById<TextView>(R.id.discount_tv).text = String.format("%s元", -1 * order.fullSub)

        if (-1 * order.fullSub == 0.0) {
            gone(findViewById(R.id.discount_ll))
            gone(findViewById(R.id.line1))
        }

        // A null isMons prints "0元" but does not equal 0.0, so in that case the row stays visible.
        findViewById<TextView>(R.id.helper_discount_tv1).text =
            String.format("%s元", order.isMons?.let { -1 * it } ?: 0)
        if (order.isMons == 0.0) {
            gone(findViewById<View>(R.id.helper_discount_ll1))
            gone(findViewById<View>(R.id.line2))
        }

        // The amount is truncated to Int before negating, e.g. 3.5 shows "-3元", and 0.5 truncates
        // to 0, which hides the row.
        findViewById<TextView>(R.id.helper_discount_tv).text =
            String.format("%s元", -1 * order.freeShipCosst.toInt())
        if (-1 * order.freeShipCosst.toInt() == 0) {
            gone(findViewById(R.id.helper_discount_ll))
            gone(findViewById(R.id.line3))
        }

        tvOrderNo1.text = order.outTradeNo

        tvBuyStyle1.text = "指定平台商家"

        // An empty or null payTime shows the pending-payment text instead of a parsed time.
        tvBuyTime1.text = if (TextUtils.isEmpty(order.payTime)) "待支付" else order.parseTime(order.payTime)

        tvRiderInfo1.text = order.helperName

        tvGoodsPrice1.text = "¥${format(order.goodsAmount, "#0.00")}"

        // Only an exact 0.0 run cost shows the free-run-fee text; any other value is formatted
        // with two decimals.
        tvRiderPrice1.text =
            if (order.runCost == 0.0) "免跑腿费" else "¥${format(order.runCost, "#0.00")}"

        tvDeliveryPrice2.text = "¥${format(order.runBeforeCost, "#0.00")}"

        tv_bzf.text = "¥${format(order.packingPrice, "#0.00")}"

        // The struck-through original delivery fee appears only when merchantMinCost is above
        // zero; null counts as 0.0.
        tvDeliveryPrice2.visibility =
            if ((order.merchantMinCost ?: 0.0) > 0.0) View.VISIBLE else View.GONE

        tvCouponPrice1.text = "已优惠${format(order.couponMerCost, "#0.00")}元"

        tvPayPrice1.text = "¥${format(order.paymentPrice, "#0.00")}"

        tvPayTime1.text = order.payTime

        tvTakeTime1.text = order.merchantReceiptTime

        tvRiderTakeOrderTime1.text = order.receiptTime

        tvRiderTakeGoodsTime1.text = order.pickTime

        tvFinishTime1.text = order.deliverTime

        if (order.orderRemark.isNullOrEmpty()) {
            gone(findViewById(R.id.tvOrderRemark))
            gone(findViewById(R.id.tvOrderRemark1))

        } else {
            visible(findViewById(R.id.tvOrderRemark))
            visible(findViewById(R.id.tvOrderRemark1))
            tvOrderRemark1.text = order.orderRemark
        }

        // Hide every timeline row and the cancel block first so nothing from a previous order
        // survives; the checks below reopen only rows whose time is set.
        gone(findViewById(R.id.tvPayTime))
        gone(findViewById(R.id.tvPayTime1))
        gone(findViewById(R.id.tvTakeTime))
        gone(findViewById(R.id.tvTakeTime1))
        gone(findViewById(R.id.tvRiderTakeOrderTime))
        gone(findViewById(R.id.tvRiderTakeOrderTime1))
        gone(findViewById(R.id.tvGoodsReadyTime))
        gone(findViewById(R.id.tvGoodsReadyTime1))
        gone(findViewById(R.id.tvRiderTakeGoodsTime))
        gone(findViewById(R.id.tvRiderTakeGoodsTime1))
        gone(findViewById(R.id.tvFinishTime))
        gone(findViewById(R.id.tvFinishTime1))
        gone(findViewById(R.id.rlCancel))

//        payTime (支付时间)
//        receiptTime (接单时间)
//        merchantReceiptTime (商品备货中时间，商家接单时间)
//        haveGoodsTime (商品备货好时间)
//        pickTime (取货时间)
//        deliverTime (送达时间)

        if (order.payTime.isNullOrEmpty()) {
            gone(findViewById(R.id.tvPayTime))
            gone(findViewById(R.id.tvPayTime1))
        } else {
            visible(findViewById(R.id.tvPayTime))
            visible(findViewById(R.id.tvPayTime1))
        }

        if (order.merchantReceiptTime.isNullOrEmpty()) {
            gone(findViewById(R.id.tvTakeTime))
            gone(findViewById(R.id.tvTakeTime1))
        } else {
            visible(findViewById(R.id.tvTakeTime))
            visible(findViewById(R.id.tvTakeTime1))
        }

        if (order.receiptTime.isNullOrEmpty()) {
            gone(findViewById(R.id.tvRiderTakeOrderTime))
            gone(findViewById(R.id.tvRiderTakeOrderTime1))
        } else {
            visible(findViewById(R.id.tvRiderTakeOrderTime))
            visible(findViewById(R.id.tvRiderTakeOrderTime1))
        }

        // This row is only ever shown here, never hidden, so it relies on the reset above, and its
        // text is set only in this branch.
        if (!order.haveGoodsTime.isNullOrEmpty()) {
            visible(findViewById(R.id.tvGoodsReadyTime))
            visible(findViewById(R.id.tvGoodsReadyTime1))
            tvGoodsReadyTime1.text = order.haveGoodsTime
        }

        if (order.pickTime.isNullOrEmpty()) {
            gone(findViewById(R.id.tvRiderTakeGoodsTime))
            gone(findViewById(R.id.tvRiderTakeGoodsTime1))
        } else {
            visible(findViewById(R.id.tvRiderTakeGoodsTime))
            visible(findViewById(R.id.tvRiderTakeGoodsTime1))
        }

        if (order.deliverTime.isNullOrEmpty()) {
            gone(findViewById(R.id.tvFinishTime))
            gone(findViewById(R.id.tvFinishTime1))
        } else {
            visible(findViewById(R.id.tvFinishTime))
            visible(findViewById(R.id.tvFinishTime1))
        }

        // For status 14 the first comment entry fills the helper rating and text, the second the
        // merchant rating, text and images.
        if (order.orderStatus == 14) {
            visible(findViewById(R.id.helper_comment_ll))
            order.comment?.get(0)?.let { evaluate ->
                findViewById<RatingBar>(R.id.helper_score_rb).rating = evaluate.score ?: 0f
                findViewById<TextView>(R.id.helper_content_tv).text = evaluate.comtent
            }
            visible(findViewById(R.id.merchant_comment_ll))
            order.comment?.get(1)?.let { evaluate ->
                findViewById<RatingBar>(R.id.merchant_score_rb).rating = evaluate.score ?: 0f
                findViewById<TextView>(R.id.merchant_content_tv).text = evaluate.comtent
                AppMode.addCommentImage(context, findViewById<LinearLayout>(R.id.merchant_img_ll), evaluate.images)
            }
        }

        // Status 0 fetches an estimate asynchronously; statuses 1, 2, 3 and 9 to 12 take
        // characters 10 through 15 of helpeTime and wrap them in the about/delivered wording;
        // other statuses hide the estimate.
        when (order.orderStatus) {
            0 -> {
                calculateEstimatedDeliveryTime(order)
            }

            1, 2, 3, 9, 10, 11, 12 -> {
                visible(tvFinishTime00)
                visible(tvFinishTime100)
                tvFinishTime100.text = "大约" + order.helpeTime?.substring(10, 16) + "送达"
            }

            else -> {
                gone(findViewById<TextView>(R.id.tvFinishTime00))
                gone(findViewById<TextView>(R.id.tvFinishTime100))
            }
        }

        when (order.orderStatus) {
            5 -> {

                visible(findViewById(R.id.rlCancel))

                tvCancelBy1.text = "客户取消"

                tvCancelTime1.text = order.userCancelTime

                // A null reason becomes -1 and hides the reason rows. Otherwise an index past the
                // array is clamped to the last entry, and the last entry shows
                // cancelOrderDescription; with five reasons, index 7 clamps to 4 and shows the
                // description, while index 2 shows cancelReasons[2].
                var index = order.cancelOrderReason ?: -1

                if (index == -1) {
                    gone(findViewById<TextView>(R.id.tvCancelReason))
                    gone(findViewById<TextView>(R.id.tvCancelReason1))
                } else {
                    visible(findViewById<TextView>(R.id.tvCancelReason))
                    visible(findViewById<TextView>(R.id.tvCancelReason1))
                    if (index > cancelReasons.size - 1) index = cancelReasons.size - 1
                    tvCancelReason1.text =
                            if (index == cancelReasons.size - 1) order.cancelOrderDescription else cancelReasons[index]
                }
            }

            6 -> {

                visible(findViewById(R.id.rlCancel))

                tvCancelBy1.text = "帮手取消"

                tvCancelTime1.text = order.helperCancelTime

                var index = order.cancelOrderReason ?: -1

                if (index == -1) {
                    gone(findViewById<TextView>(R.id.tvCancelReason))
                    gone(findViewById<TextView>(R.id.tvCancelReason1))
                } else {
                    visible(findViewById<TextView>(R.id.tvCancelReason))
                    visible(findViewById<TextView>(R.id.tvCancelReason1))
                    // Same clamping as the customer case, but against the helper reason array.
                    if (index > cancelReasons2.size - 1) index = cancelReasons2.size - 1
                    tvCancelReason1.text =
                            if (index == cancelReasons2.size - 1) order.cancelOrderDescription else cancelReasons2[index]
                }
            }

            // Merchant and platform cancellations ignore cancelOrderReason and always show the
            // free-text description.
            7 -> {

                visible(findViewById(R.id.rlCancel))

                tvCancelBy1.text = "商家取消"

                tvCancelTime1.text = order.merchantCancelTime

                tvCancelReason1.text = order.cancelOrderDescription

                visible(tvCancelReason)
                visible(tvCancelReason1)
            }

            8 -> {

                visible(findViewById(R.id.rlCancel))

                tvCancelBy1.text = "平台取消"

                tvCancelTime1.text = order.platformCancelTime

                tvCancelReason1.text = order.cancelOrderDescription

                visible(tvCancelReason)
                visible(tvCancelReason1)
            }

        }

        // The new-user subtraction row is shown only when the amount is greater than zero.
        newUserSub.text = "-" + format(order.newUserSub) + "元"
        setIsvisible(findViewById<LinearLayout>(R.id.helper_discount_ll0), order.newUserSub > 0)
    }

    // Fills the status-0 arrival estimate from a route lookup; the result lands in the view some
    // time after update returns.
    private fun calculateEstimatedDeliveryTime(order: Order) {

        // Arguments follow the template's order: start longitude, start latitude, end longitude,
        // end latitude.
        val url = String.format(
            HttpConstant.delivery_time,
            order.startLongitude,
            order.startLatitude,
            order.endLongitude,
            order.endLatitude
        )

        // Tagging the request with this view lets OkGo cancel it by that tag.
        OkGo.get<RidePlanBean>(url)
                .tag(this)
                .execute(object : JsonCallback<RidePlanBean>() {
                    override fun onSuccess(response: Response<RidePlanBean>) {


                        // A non-zero errcode hides the estimate rows and stops.
                        if (response.body().errcode != 0) {
                            gone(findViewById<TextView>(R.id.tvFinishTime00))
                            gone(findViewById<TextView>(R.id.tvFinishTime100))
                            return
                        }

                        val data = response.body().data

                        // Only the first path's distance and duration feed the estimate; with no
                        // paths the estimate rows are hidden.
                        if (data.paths.size > 0) {
                            val distance = response.body().data.paths[0].distance

                            val duration = response.body().data.paths[0].duration

                            val time =
                                AppMode.calculateHelperOrderDeliveryTime(
                                    distance,
                                    duration
                                )

                            // Characters 10 through 15 of the computed time are shown bare,
                            // without the about/delivered wording used for the other statuses.
                            val finalTime = time.substring(10, 16)
                            findViewById<TextView>(R.id.tvFinishTime100).text = finalTime
                            visible(findViewById(R.id.tvFinishTime00))
                            visible(findViewById(R.id.tvFinishTime100))
                        } else {
                            gone(findViewById<TextView>(R.id.tvFinishTime00))
                            gone(findViewById<TextView>(R.id.tvFinishTime100))
                        }
                    }
                })
    }

    // Replaces any earlier listener; the one listener receives both tvSeeAll and tvRiderInfo1
    // clicks and can tell them apart by the view passed in.
    fun setOnChildClick(listener: OnClickListener) {
        this.listener = listener
    }
}
