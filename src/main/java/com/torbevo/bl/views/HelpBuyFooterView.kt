/*
 * Renders the help-buy order detail footer from an Order. update() fills base info, prices and
 * timestamps, and shows or hides each time row depending on whether its timestamp is empty. It
 * shows rating blocks for status 14 and a cancellation block for statuses 5 to 8. For status 0 it
 * starts an asynchronous OkGo request whose callback later fills the estimated finish row. Clicks
 * on the rider-info text and the chat icon go to the listener set through setOnChildClick, and
 * nothing happens while none is set.
 */
package com.torbevo.bl.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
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
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response

class HelpBuyFooterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    /**
     * Labels indexed directly by order.buyType, loaded from resources on first use.
     */
    private val shopCategory: Array<String> by lazy {
        resources.getStringArray(R.array.shop_category)
    }
    /**
     * Reasons for customer cancellation (status 5); the last entry stands for a free-text reason,
     * so choosing it shows cancelOrderDescription instead of the array text.
     */
    private val cancelReasons: Array<String> by lazy {
        resources.getStringArray(R.array.cancel_reason)
    }
    /**
     * Same scheme as cancelReasons, but used for helper cancellation (status 6).
     */
    private val cancelReasons2: Array<String> by lazy {
        resources.getStringArray(R.array.cancel_reason_helper)
    }
    // 点击事件监听
    private var listener: OnClickListener? = null
    
    /**
     * Inflating with attachToRoot true makes the layout's views children of this view, which is
     * what lets the plain findViewById calls in update() find them.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.footer_order_help_buy_detail, this, true)
        
        // The lambdas read listener at click time, so a listener set after construction still
        // receives these clicks.
        findViewById<TextView>(R.id.tvRiderInfo1).setOnClickListener { v -> listener?.onClick(v) }
        findViewById<ImageView>(R.id.iv_riderChat).setOnClickListener { v -> listener?.onClick(v) }
    }
    
    /**
     * Can be called again for a new Order, because most rows get their text and visibility set
     * explicitly on every call.
     */
    fun update(order: Order) {
        val pos: Int
        
        /**--------------------------------Base info ----------------------------------------- */
        pos = order.buyType
        // A buyType equal to or past the array length falls back to a fixed "other" label; with 5
        // categories, buyType 4 shows shopCategory[4] and buyType 5 shows the fallback.
        findViewById<TextView>(R.id.tvBuyType1).text =
                if (pos >= shopCategory.size)
                    "其他"
                else
                    shopCategory[pos]
        
        
        findViewById<TextView>(R.id.tvOrderNo1).text = order.outTradeNo
        
        // Only buyWay 1 selects the "merchant near a chosen place" wording; every other value
        // shows "helper buys nearby".
        findViewById<TextView>(R.id.tvBuyStyle1).text = if (order.buyWay == 1)
            "指定地点附近商家"
        else
            "帮手就近购买"
        
        // An empty payTime shows the awaiting-payment label; otherwise the time passes through
        // order.parseTime before display.
        findViewById<TextView>(R.id.tvBuyTime1).text = if (TextUtils.isEmpty(order.payTime))
            "待支付"
        else
            order.parseTime(order.payTime)
    
        findViewById<TextView>(R.id.tvOrderRemark).text = "具体要求"
        findViewById<TextView>(R.id.tvOrderRemark1).text = order.content
        /**-------------------------------- Price & reward ---------------------------- */
        findViewById<TextView>(R.id.tvGoodsPrice1).text = "¥" + format(order.estimatedCost, "#0.00")
        findViewById<TextView>(R.id.tvRiderPrice1).text = "¥" + format(order.runCost, "#0.00")
        findViewById<TextView>(R.id.tvCouponPrice1).text = "已优惠" + format(order.couponMerCost, "#0.00") + "元"
        
        findViewById<TextView>(R.id.tvPayPrice1).text = "¥" + format(order.paymentPrice, "#0.00")
        findViewById<TextView>(R.id.tv_uphill).text = "¥" + order.isMons?.let { format(it, "#0.00") }
        findViewById<TextView>(R.id.tv_goUpstairs).text = "¥" + order.isFloor?.let { format(it, "#0.00") }
        
        /**------------------------------- Status relative info --------------------------*/
        
        findViewById<TextView>(R.id.tvPayTime1).text = order.payTime
        // The texts are assigned unconditionally; the blocks below decide whether each label and
        // value pair is visible.
        findViewById<TextView>(R.id.tvTakeTime1).text = order.receiptTime
        findViewById<TextView>(R.id.tvFinishTime1).text = order.deliverTime
        
        // 支付时间
        if (order.payTime.isEmpty()) {
            gone(findViewById(R.id.tvPayTime))
            gone(findViewById(R.id.tvPayTime1))
        } else {
            visible(findViewById(R.id.tvPayTime))
            visible(findViewById(R.id.tvPayTime1))
        }
        gone(findViewById(R.id.ll_RiderInfo))
        // A non-empty receiptTime means a helper took the order, so the rider-info row (showing
        // helperName) and the take-time pair appear together.
        if (order.receiptTime.isEmpty()) {
            gone(findViewById(R.id.ll_RiderInfo))
            gone(findViewById(R.id.tvTakeTime))
            gone(findViewById(R.id.tvTakeTime1))
        } else {
            visible(findViewById(R.id.ll_RiderInfo))
            findViewById<TextView>(R.id.tvRiderInfo1).text = order.helperName
            visible(findViewById(R.id.tvTakeTime))
            visible(findViewById(R.id.tvTakeTime1))
        }
        
        // 骑手取货时间
        if (order.pickTime.isEmpty()) {
            // The pick-time value is written only when it is present, and the label and value are
            // hidden as a pair otherwise.
            gone(findViewById(R.id.tvRiderTakeGoodsTime))
            gone(findViewById(R.id.tvRiderTakeGoodsTime1))
        } else {
            visible(findViewById(R.id.tvRiderTakeGoodsTime))
            visible(findViewById(R.id.tvRiderTakeGoodsTime1))
            findViewById<TextView>(R.id.tvRiderTakeGoodsTime1).text = order.pickTime
        }
        
        // 完成时间
        if (order.deliverTime.isEmpty()) {
            gone(findViewById(R.id.tvFinishTime))
            gone(findViewById(R.id.tvFinishTime1))
        } else {
            visible(findViewById(R.id.tvFinishTime))
            visible(findViewById(R.id.tvFinishTime1))
        }
        // At status 14, element 0 of order.comment fills the helper rating and element 1 fills the
        // merchant rating. A null score shows as 0 stars, and merchant images are appended to
        // merchant_img_ll by AppMode.addCommentImage.
        if (order.orderStatus == 14) {
            // 帮手评价信息
            visible(findViewById<View>(R.id.helper_comment_ll))
            val helperComments = order.comment
            if (helperComments != null) {
                val helperBean = helperComments[0]
                if (helperBean != null) {
                    findViewById<RatingBar>(R.id.helper_score_rb).rating = helperBean.score ?: 0f
                    findViewById<TextView>(R.id.helper_content_tv).text = helperBean.comtent
                }
            }
            // 商家评价信息
            visible(findViewById<View>(R.id.merchant_comment_ll))
            val merComments = order.comment
            if (merComments != null) {
                val merBean = merComments[1]
                if (merBean != null) {
                    findViewById<RatingBar>(R.id.merchant_score_rb).rating = merBean.score ?: 0f
                    findViewById<TextView>(R.id.merchant_content_tv).text = merBean.comtent
                    AppMode.addCommentImage(context, findViewById<LinearLayout>(R.id.merchant_img_ll), merBean.images)
                }
            }
        }
        
        /**------------------------------ Cancel reason info ----------------------------- */
        
        gone(findViewById<View>(R.id.rlCancel))
        // rlCancel is hidden first so that only the status 5 to 8 branches below bring it back.
        // For the estimated finish row, statuses 1, 2, 3 and 9 to 12 use the server's helpeTime,
        // status 0 keeps the row's current state until the request answers, and other statuses
        // hide it.
        when (order.orderStatus) {
            1, 2, 3, 9, 10, 11, 12 -> {
                findViewById<TextView>(R.id.tvFinishTime100).text = order.helpeTime
                visible(findViewById(R.id.tvFinishTime00))
                visible(findViewById(R.id.tvFinishTime100))
            }
            0 -> calculateEstimatedDeliveryTime(order)
            else -> {
                gone(findViewById(R.id.tvFinishTime00))
                gone(findViewById(R.id.tvFinishTime100))
            }
        }
        if (order.orderStatus == 5) {
            // 客户已取消
            visible(findViewById<View>(R.id.rlCancel))
            findViewById<TextView>(R.id.tvCancelBy1).text = "客户取消"
            findViewById<TextView>(R.id.tvCancelTime1).text = order.userCancelTime
            // A null reason becomes -1, which hides both reason views.
            var position = order.cancelOrderReason ?: -1
            if (position == -1) {
                gone(findViewById<TextView>(R.id.tvCancelReason))
                gone(findViewById<TextView>(R.id.tvCancelReason1))
            } else {
                visible(findViewById(R.id.tvCancelReason))
                visible(findViewById(R.id.tvCancelReason1))
                // Out-of-range indexes are clamped to the last entry, which selects the free-text
                // description. With 4 reasons, position 7 becomes 3 and shows
                // cancelOrderDescription, while position 1 shows cancelReasons[1].
                if (position > cancelReasons.size - 1) position = cancelReasons.size - 1
                
                // 如果是自定义的原因
                findViewById<TextView>(R.id.tvCancelReason1).text = if (position == cancelReasons.size - 1) order.cancelOrderDescription else cancelReasons[position]
            }
        } else if (order.orderStatus == 6) {
            // 帮手已取消
            visible(findViewById<View>(R.id.rlCancel))
            findViewById<TextView>(R.id.tvCancelBy1).text = "帮手取消"
            findViewById<TextView>(R.id.tvCancelTime1).text = order.helperCancelTime
            var position = order.cancelOrderReason ?: -1
            if (position == -1) {
                gone(findViewById<TextView>(R.id.tvCancelReason))
                gone(findViewById<TextView>(R.id.tvCancelReason1))
            } else {
                visible(findViewById(R.id.tvCancelReason))
                visible(findViewById(R.id.tvCancelReason1))
                // The same clamping as the customer branch, applied to the helper reason list.
                if (position > cancelReasons2.size - 1) position = cancelReasons2.size - 1
                findViewById<TextView>(R.id.tvCancelReason1).text = if (position == cancelReasons2.size - 1) order.cancelOrderDescription else cancelReasons2[position]
            }
        } else if (order.orderStatus == 7) {
            // 商家已取消
            visible(findViewById<View>(R.id.rlCancel))
            // Merchant cancellation has no reason index, so the reason is always
            // cancelOrderDescription and is always shown.
            findViewById<TextView>(R.id.tvCancelTime1).text = order.merchantCancelTime
            findViewById<TextView>(R.id.tvCancelBy1).text = "商家取消"
            findViewById<TextView>(R.id.tvCancelReason1).text = order.cancelOrderDescription
            visible(findViewById(R.id.tvCancelReason))
            visible(findViewById(R.id.tvCancelReason1))
        } else if (order.orderStatus == 8) {
            // Platform cancellation follows the merchant branch but takes its time from
            // platformCancelTime.
            visible(findViewById<View>(R.id.rlCancel))
            findViewById<TextView>(R.id.tvCancelBy1).text = "平台取消"
            findViewById<TextView>(R.id.tvCancelTime1).text = order.platformCancelTime
            findViewById<TextView>(R.id.tvCancelReason1).text = order.cancelOrderDescription
            visible(findViewById(R.id.tvCancelReason))
            visible(findViewById(R.id.tvCancelReason1))
        }
    }
    
    /**
     * The start longitude, start latitude, end longitude and end latitude are substituted, in that
     * order, into the HttpConstant.delivery_time template. Tagging the request with this view lets
     * OkGo requests be cancelled by this tag.
     */
    private fun calculateEstimatedDeliveryTime(order: Order) {
        val url = String.format(
                HttpConstant.delivery_time,
                order.startLongitude,
                order.startLatitude,
                order.endLongitude,
                order.endLatitude
        )
        val request = OkGo.get<RidePlanBean>(url).tag(this)
        request.execute(object : JsonCallback<RidePlanBean>() {
            override fun onSuccess(response: Response<RidePlanBean>) {
                // Only errcode 0 with at least one path shows a time. The first path's distance
                // and duration go to AppMode.calculateHelperOrderDeliveryTime, and any other
                // outcome hides the label and value.
                if (response.body().errcode == 0) {
                    val rideBean: RidePlanBean.DataBean = response.body().data
                    if (rideBean.paths.size > 0) {
                        val distance = rideBean.paths[0].distance
                        val time = AppMode.calculateHelperOrderDeliveryTime(distance, rideBean.paths[0].duration)
                        findViewById<TextView>(R.id.tvFinishTime100).text = time
                        visible(findViewById(R.id.tvFinishTime00))
                        visible(findViewById(R.id.tvFinishTime100))
                    } else {
                        gone(findViewById(R.id.tvFinishTime00))
                        gone(findViewById(R.id.tvFinishTime100))
                    }
                } else {
                    gone(findViewById(R.id.tvFinishTime00))
                    gone(findViewById(R.id.tvFinishTime100))
                }
            }
        })
    }
    
    /**
     * Replaces any earlier listener. Both the rider-info text and the chat icon report through
     * this single listener, which tells them apart by the clicked view's id.
     */
    fun setOnChildClick(listener: OnClickListener) {
        this.listener = listener
    }
}
