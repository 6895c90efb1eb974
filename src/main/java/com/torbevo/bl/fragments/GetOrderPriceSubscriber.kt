/*
 * Applies a price quote for HelpBuyFragment. On success it writes the payable total, coupon
 * discount, rider fee, delivery fee and goods amount into the fragment's views. It then copies
 * each quoted figure into callOrderBody, so later steps use the server's numbers, including the
 * coupon dialog that is handed callOrderBody. Errors go to the base RespSubscriber, which toasts
 * only when errorToast is set.
 */
package com.torbevo.bl.fragments

import android.widget.TextView
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.beans.CalOrderPrice
import com.torbevo.bl.net.RespSubscriber
import java.lang.reflect.Type

class GetOrderPriceSubscriber(
    private val errorToast: Boolean,
    private val helper: RequestHelper,
    private val type: Type,
    requestHelper: RequestHelper,
    responseType: Type,
    private val fragment: HelpBuyFragment
) : RespSubscriber<Any?>(requestHelper, responseType ?: CalOrderPrice::class.java){
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(t: Any?, msg: String?) {
        // A null body is ignored and leaves both the views and callOrderBody as they were.
        val body = t as CalOrderPrice?
        if (body != null) {
            fragment.requireView().findViewById<TextView>(R.id.tvPriceView).text =
                "¥" + format(body.paymentPrice)
            // A null discount counts as 0, so only a positive amount is shown; for example, 3.0 is
            // written as 3.00 inside the fixed label text.
            if ((body.discountAmount ?: 0.0) > 0) {
                fragment.requireView().findViewById<TextView>(R.id.tvCouponPrice1).text =
                    "已优惠" + format(body.discountAmount, "#0.00") + "元"
            } else {
                fragment.requireView().findViewById<TextView>(R.id.tvCouponPrice1).text =
                    "暂无优惠"
            }
            fragment.requireView().findViewById<TextView>(R.id.tvRiderPrice1).text =
                format(body.runCost, "#0.00") + "元"
            // This view shows runBeforeCost, but its visibility below follows merchantMinCost
            // rather than the cost it displays.
            fragment.requireView().findViewById<TextView>(R.id.tvDeliveryPrice2).text =
                format(body.runBeforeCost) + "元"
            if ((body.merchantMinCost ?: 0.0) > 0.0) {
                fragment.requireView().findViewById<TextView>(R.id.tvDeliveryPrice2).visible()
            } else {
                fragment.requireView().findViewById<TextView>(R.id.tvDeliveryPrice2).gone()
            }
            fragment.requireView().findViewById<TextView>(R.id.tvGoodsPrice1).text =
                format(body.goodsAmount, "#0.00") + "元"

            // Each null field falls back to 0.0, or to an empty coupon id, so every field listed
            // here is overwritten even when the quote omits it.
            fragment.callOrderBody.paymentPrice = body.paymentPrice ?: 0.0
            fragment.callOrderBody.discountAmount = body.discountAmount ?: 0.0
            fragment.callOrderBody.runCost = body.runCost ?: 0.0
            fragment.callOrderBody.runBeforeCost = body.runBeforeCost ?: 0.0
            fragment.callOrderBody.weightCost = body.weightCost ?: 0.0
            fragment.callOrderBody.kilometreCost = body.kilometreCost ?: 0.0
            fragment.callOrderBody.totalPrice = body.totalPrice ?: 0.0
            fragment.callOrderBody.distance = body.distance ?: 0.0
            fragment.callOrderBody.merchantMinCost = body.merchantMinCost ?: 0.0
            fragment.callOrderBody.userCouponId = body.userCouponId ?: ""
        }
    }
}
