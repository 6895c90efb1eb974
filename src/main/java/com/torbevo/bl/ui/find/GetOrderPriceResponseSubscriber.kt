/*
 * Applies a price quote from the Api request in FindSendFragment.getOrderPrice to the fragment. On
 * a non-null reply it logs the request map, writes the payment price into the total label and
 * copies each cost field into the fragment's shared callOrderBody. Unlike the OkGo quote callback
 * in the fragment, it leaves canPlaceAnOrder and errorMessage alone, so it never opens or closes
 * the submit gate.
 */
package com.torbevo.bl.ui.find

import android.util.Log
import android.widget.TextView
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.format
import com.torbevo.bl.R
import com.torbevo.bl.beans.CalOrderPrice
import com.torbevo.bl.net.RespSubscriber
import java.lang.reflect.Type

class GetOrderPriceResponseSubscriber(
    private val errorToast: Boolean,
    private val helper: RequestHelper,
    private val type: Type?,
    helper1: RequestHelper,
    type1: Type?,
    private val fragment: FindSendFragment,
    private val map: MutableMap<String, String>
) : RespSubscriber<CalOrderPrice>(helper1, type1) {

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onSuccess(price: CalOrderPrice?, msg: String) {
        price?.let {
            Log.e("---http----", map.toString())
            fragment.view!!.findViewById<TextView>(R.id.tv_sendTotalPrice).text =
                "¥${price.paymentPrice.format()}"
            fragment.view!!.findViewById<TextView>(R.id.tv_sendTotalPrice).performClick()
            // Null fields fall back to 0.0, and a null coupon id to an empty string, so the body
            // never carries nulls into the order.
            fragment.callOrderBody.paymentPrice = price.paymentPrice ?: 0.toDouble()
            fragment.callOrderBody.discountAmount = price.discountAmount ?: 0.toDouble()
            fragment.callOrderBody.runCost = price.runCost ?: 0.toDouble()
            fragment.callOrderBody.weightCost = price.weightCost ?: 0.toDouble()
            fragment.callOrderBody.kilometreCost = price.kilometreCost ?: 0.toDouble()
            fragment.callOrderBody.totalPrice = price.totalPrice ?: 0.toDouble()
            fragment.callOrderBody.userCouponId = price.userCouponId ?: ""
            fragment.callOrderBody.distance = price.distance ?: 0.toDouble()
            // A discount above zero is shown with two decimals, for example 3.5 as 已优惠3.50元; zero
            // or null shows the coupon prompt instead.
            if ((price.discountAmount ?: 0.toDouble()) > 0) {
                fragment.view!!.findViewById<TextView>(R.id.tv_sendYhje).text =
                    "已优惠" + (price.discountAmount.format("#0.00")) + "元"
            } else {
                fragment.view!!.findViewById<TextView>(R.id.tv_sendYhje).text = "请选择优惠券"
            }
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
