/*
 * Binds in-store orders in a multi-type list under view type 5 with its own layout. convert first
 * sets the status text and color, then makes two separate passes over orderStatus. The first pass
 * picks the redeem-code label and whether the code shows, and the second picks which bottom
 * buttons and hint appear. Each pass resets its views before branching, because holders are reused
 * across orders with different statuses. Taps on tv and btn go to the adapter's child-click
 * listener.
 */
package com.torbevo.bl.adapters.provider

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.beans.Order
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.provider.BaseItemProvider

/**
 * 到店订单
 */

class OrderGoShopProvider : BaseItemProvider<Order, BaseViewHolder>() {
    override fun convert(helper: BaseViewHolder, data: Order?, position: Int) {
        helper.getView<TextView>(R.id.tvOrderState).run {
            text = data?.stateStr()
            // Falls back to color_99 when the order or its stateColor is null.
            setTextColor(ContextCompat.getColor(mContext, data?.stateColor ?: R.color.color_99))
        }
        helper.setText(R.id.tvName, data?.name)
                .setText(R.id.tvTicketCode, data?.redeemCode)
                .setText(R.id.tvTime, data?.parseCreateTime())
                .addOnClickListener(R.id.tv, R.id.btn)
        with(helper) {
            val tvTicketState = getView<TextView>(R.id.tvTicketState)
            val tvTicketNote = getView<TextView>(R.id.tvTicketNote)
            val tvTicketCode = getView<TextView>(R.id.tvTicketCode)
            // All three ticket views are shown first, so a reused holder that an order with status
            // 0 hid shows them again.
            tvTicketState.visible()
            tvTicketNote.visible()
            tvTicketCode.visible()
            when (data?.orderStatus) {
                4,14 -> {
                    tvTicketState.text = "兑换码(已核销)"
                }
                0 -> {
                    tvTicketState.text = "兑换码(待核销)"
                    tvTicketState.gone()
                    tvTicketNote.gone()
                    tvTicketCode.gone()
                }
                else -> {
                    tvTicketState.text = "兑换码(待核销)"
                }
            }
            val llBottom = getView<View>(R.id.llBottom)
            // The bottom bar, both buttons and the hint are cleared here, so any status not
            // matched below, such as 4, leaves them all hidden.
            llBottom.gone()
            getView<TextView>(R.id.btn).gone()
            getView<TextView>(R.id.tv).gone()
            getView<TextView>(R.id.tvOrderStateInfo).text = ""
            when (data?.orderStatus) {
                1, 15 -> {
                    getView<TextView>(R.id.tv).text ="联系平台"
                    getView<TextView>(R.id.tv).setTextColor(ContextCompat.getColor(mContext, R.color.color_33))
                    getView<TextView>(R.id.tv).setBackgroundResource(R.drawable.shape_33_line_4r)
                    llBottom.visible()
                    getView<TextView>(R.id.tv).visible()
                    getView<TextView>(R.id.tvOrderStateInfo).text = "正在为您匹配帮手，请耐心等待"
                }
                // Status 0 shows only btn, with an empty hint.
                0 -> {
                    llBottom.visible()
                    getView<TextView>(R.id.btn).visible()
                }
                13,9,12->{
                    llBottom.visible()
                    getView<TextView>(R.id.tvOrderStateInfo).text ="商家准备中，请耐心等待～"
                    getView<TextView>(R.id.tv).text ="联系商家"
                    getView<TextView>(R.id.tv).visible()
                }
            }
        }
    }

    override fun viewType(): Int {
        return 5
    }

    override fun layout(): Int {
        return R.layout.item_order_go_shop
    }
}
