/*
 * Switches the settlement screen to delivery mode. It sets isDelivery to "0" on the order body and
 * isUse to 1, and selects the delivery tab over the self-pickup tab. It reveals the address block,
 * the delivery-fee rows and the other footer rows, and resets the coupon label. The goods adapter
 * is attached through a coroutine on the main thread, and the price is recomputed last.
 */
package com.torbevo.bl.ui

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DiscoverSettlementActivityDeliveryClick(private val activity: DiscoverSettlementActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // Only the addrTips lookup uses a safe call, so a missing addrTips view is skipped.
        activity.headerView.findViewById<View>(R.id.addrTips)?.visible()
        activity.callOrderBody.isDelivery = "0"
        activity.isUse = 1

        activity.findViewById<TextView>(R.id.tvDelivery).isSelected = true
        activity.findViewById<TextView>(R.id.tvSelf).isSelected = false

        activity.headerView.findViewById<View>(R.id.rlAddress).visible()
        activity.findViewById<TextView>(R.id.tvPriceDetail).visible()
        activity.footerView.findViewById<View>(R.id.tvDeliveryPrice).visible()
        activity.footerView.findViewById<View>(R.id.tvDeliveryPrice1).visible()
        activity.footerView.findViewById<View>(R.id.tv_bzf).visible()
        activity.footerView.findViewById<View>(R.id.tv_bzf1).visible()
        activity.footerView.findViewById<View>(R.id.v_bzf).visible()
        activity.footerView.findViewById<View>(R.id.tv_bzfPrice).visible()
        activity.footerView.findViewById<View>(R.id.v_bzf).visible()
        // Only the label is reset here, and callOrderBody's discountAmount and userCouponId are
        // not touched in this handler.
        activity.footerView.findViewById<TextView>(R.id.tvCouponPrice1).text = "请选择优惠券"
        // onClick runs on the main thread, so the Main block cannot run until this handler
        // returns. The adapter swap therefore happens after getOrderPrice below has been called.
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                val recyclerView = activity.findViewById<RecyclerView>(R.id.mRecyclerView)
                recyclerView.adapter = activity.goodsAdapter
                recyclerView.visible()
            }
        }
        activity.footerView.findViewById<View>(R.id.tv_yjsdsj).visible()
        activity.footerView.findViewById<View>(R.id.tv_yjsdsj1).visible()
        // It is called after isDelivery and isUse are set, so the price calculation sees delivery
        // mode.
        activity.getOrderPrice()
    }
}
