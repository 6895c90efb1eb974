package com.torbevo.bl.ui

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Address
import com.torbevo.bl.beans.Coupon
import com.torbevo.bl.beans.Order
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.user.OrderDetailActivity
import com.google.gson.Gson
import com.lzy.okgo.model.Response
import android.view.View
import android.widget.TextView
import java.lang.reflect.Type
import org.jetbrains.anko.startActivity
import org.json.JSONObject

/*
 * The listeners and subscribers DiscoverSettlementActivity hands out, each bound to the activity.
 */

internal fun deliveryClickListener(activity: DiscoverSettlementActivity) = DiscoverSettlementActivityDeliveryClick(activity)

internal fun couponClickListener(activity: DiscoverSettlementActivity) = DiscoverSettlementActivityCouponClick(activity)

internal fun scrollTopRunnable(activity: DiscoverSettlementActivity) = DiscoverSettlementActivityScrollTop(activity)

internal fun payDialogListener(activity: DiscoverSettlementActivity, order: Order) = DiscoverSettlementActivityPayDialogListener(activity, order)

/** The created order goes to the pay dialog. */
internal fun createOrderCallback(errorToast: Boolean, helper: RequestHelper, type: Type?, helper1: RequestHelper, type1: Type?,
                                 activity: DiscoverSettlementActivity) = object : RespSubscriber<Order>(helper1, type1) {
    // errorToast decides whether failures are shown as a toast.
    override fun showToast() = errorToast

    override fun onSuccess(order: Order?, msg: String?) {
        // A null order opens no dialog.
        order?.let { activity.showPayDialog(it) }
    }
}

/** An order left unpaid opens in the order detail, and the checkout closes. */
internal fun detailCallback(errorToast: Boolean, helper: RequestHelper, type: Type?, helper1: RequestHelper, type1: Type?,
                            activity: DiscoverSettlementActivity) = object : RespSubscriber<Order>(helper1, type1) {
    override fun showToast() = errorToast

    override fun onSuccess(order: Order?, msg: String?) {
        order?.let {
            // The order is passed under the key "data".
            activity.startActivity<OrderDetailActivity>("data" to it)
            activity.finish()
        }
    }
}

/** The user's coupons; the best usable one is then picked by the activity. */
internal fun couponCallback(errorToast: Boolean, helper: RequestHelper, type: Type?, helper1: RequestHelper, type1: Type?,
                            activity: DiscoverSettlementActivity, owner: DiscoverSettlementActivity) =
    object : RespSubscriber<ArrayList<Coupon>>(helper1, type1) {
        override fun showToast() = errorToast

        override fun onSuccess(data: ArrayList<Coupon>?, msg: String?) {
            // The dialog is dismissed whether or not any coupons came.
            owner.dismissDialog()
            activity.coupons = data ?: mutableListOf()
            // with no coupon there is nothing to pick; picking would re-quote and ask for the list again, without end
            if (activity.coupons.isNotEmpty()) activity.chooseCoupon()
        }
    }

/**
 * The user's saved addresses: the first is offered as the suggested address; with none, the tip
 * leads to adding one.
 */
internal fun addressListCallback(activity: DiscoverSettlementActivity) = object : JsonCallback<String>() {
    override fun onSuccess(response: Response<String>) {
        // The body must be a JSON object; optJSONArray gives null when "data" is missing or not an
        // array.
        val data = JSONObject(response.body()).optJSONArray("data")
        // The tip is gone once an address has been set.
        val addrTips = activity.headerView.findViewById<View>(R.id.addrTips) ?: return
        // With no saved address, newAdderssClick runs, and the tip is still made visible below.
        if (data == null || data.length() == 0) {
            activity.newAdderssClick()
        } else {
            // Only the first address is used. It is kept as the tip's tag for later reading.
            val address = Gson().fromJson(data.getJSONObject(0).toString(), Address::class.java)
            addrTips.tag = address
            // Area and detail are joined with no separator.
            addrTips.findViewById<TextView>(R.id.addr).text = "${address.locationStr}${address.detailedAddress}"
        }
        addrTips.visible()
    }
}
