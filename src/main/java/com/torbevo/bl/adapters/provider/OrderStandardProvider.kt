/*
 * Binds one send or fetch order into a reused list row. orderType picks the one-letter badge and
 * the title: types 1 and 4 are sends, and any other value or a null order is a fetch. It also
 * decides whether the start field shows the order name or the start address. The bottom bar is
 * reset to hidden and then reopened per orderStatus, and this must follow the reset because
 * holders are reused.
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

import org.jetbrains.anko.setBackgroundResource
import org.jetbrains.anko.setTextColor

class OrderStandardProvider : BaseItemProvider<Order, BaseViewHolder>() {
    override fun layout(): Int = R.layout.item_order_standard

    /**
     * Item type 0; the find-helper and help-buy providers use 1 and 3.
     */
    override fun viewType(): Int = 0

    override fun convert(helper: BaseViewHolder, data: Order?, position: Int) {
        val tvOrderType = if (data?.orderType == 1 || data?.orderType == 4) "发" else "取"
        val tvOrderTypeTitle = if (data?.orderType == 1 || data?.orderType == 4) {
            "帮我送"
        } else "帮我取"

        helper.setText(R.id.tvOrderType, tvOrderType)
        // Only type 4 shows the name in the start field, though its badge and title match type 1.
        // data is smart-cast to non-null because the comparison matched.
        if (data?.orderType == 4) {
            helper.setText(R.id.tvStartAddress, data.name)
        } else
            helper.setText(R.id.tvStartAddress, data?.startAddressStr())
        helper.getView<TextView>(R.id.tvOrderState).run {
            text = data?.stateStr()
            setTextColor(ContextCompat.getColor(mContext, data?.stateColor ?: R.color.color_99))
        }
        // The user fields take the raw start and end phone numbers rather than a combined
        // user-info string.
        helper.setText(R.id.tvOrderTypeTitle, tvOrderTypeTitle)
                .setText(R.id.tvTime, data?.parseCreateTime())
                .setText(R.id.tvUserInfo, data?.startTelephoneNumber)
                .setText(R.id.tvDestinationAddress, data?.endAddressStr())
                .setText(R.id.tvSomebodyInfo, data?.endTelephoneNumber)
                .addOnClickListener(R.id.tvAction, R.id.tvSecondAction)
        val llBottom = helper.getView<View>(R.id.llBottom).apply { gone() }
        val btnSecond = helper.getView<View>(R.id.tvSecondAction).apply { gone() }
        val tvAction = helper.getView<TextView>(R.id.tvAction).apply { gone() }
        val tvOrderStateInfo = helper.getView<TextView>(R.id.tvOrderStateInfo).apply {
            text = ""
        }
        // Status 0 shows only the second action, 1 the contact action with a hint, 4 the rating
        // action, and 2 and 3 only the bar and the hint. Other statuses, or a null order, leave
        // the bar hidden.
        when (data?.orderStatus) {
            0 -> {
                llBottom.visible()
                btnSecond.visible()
            }
            1 -> {
                tvAction.text = "联系平台"
                tvAction.run {
                    setTextColor(ContextCompat.getColor(mContext, R.color.color_33))
                    setBackgroundResource(R.drawable.shape_33_line_4r)
                }

                llBottom.visible()
                tvAction.visible()
                tvOrderStateInfo.text = "正在为您匹配帮手，请耐心等待"
            }
            // Text, colour and background are set together so that a row reused from status 1 does
            // not keep its grey style.
            4 -> {
                llBottom.visible()
                tvAction.visible()
                tvAction.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                tvAction.text = "立即评价"
                tvAction.setBackgroundResource(R.drawable.shape_accent_line_4r)
            }
            2,
            3 -> {
                llBottom.visible()
                tvOrderStateInfo.text = "帮手正在全力以赴，请稍候～"
            }
            else -> {

            }
        }
    }
}
