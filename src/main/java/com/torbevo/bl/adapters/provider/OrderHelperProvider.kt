/*
 * Binds one find-helper order into a reused list row. convert writes the state label, time, end
 * address, user info and helper type name. It then hides the bottom bar, both actions and the
 * hint, and orderStatus decides which of them to reveal, so nothing from the previous row carries
 * over. The start-address field shows the end address here.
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

class OrderHelperProvider : BaseItemProvider<Order, BaseViewHolder>() {
    override fun layout(): Int = R.layout.item_order_find_helper

    /**
     * Item type 1 routes orders to this layout in the adapter.
     */
    override fun viewType(): Int = 1

    override fun convert(helper: BaseViewHolder, data: Order?, position: Int) {
        helper.getView<TextView>(R.id.tvOrderState).run {
            text = data?.stateStr()
            setTextColor(ContextCompat.getColor(mContext, data?.stateColor ?: R.color.color_99))
        }
        helper.setText(R.id.tvTime, data?.parseCreateTime())
                .setText(R.id.tvStartAddress, data?.endAddressStr())
                .setText(R.id.tvUserInfo, data?.endUserInfo())
                .setText(R.id.tvHelperType, data?.helperTypeName)
                .addOnClickListener(R.id.tvAction, R.id.tvSecondAction)
        val llBottom = helper.getView<View>(R.id.llBottom).apply { gone() }
        val btnSecond = helper.getView<View>(R.id.tvSecondAction).apply { gone() }
        val tvAction = helper.getView<TextView>(R.id.tvAction).apply { gone() }
        val tvOrderStateInfo = helper.getView<TextView>(R.id.tvOrderStateInfo).apply {
            text = ""
        }
        // Statuses are grouped: 0 and 11 show only the second action, 1 and 15 show the contact
        // action with a waiting hint, 4 shows the rating action, and 2, 3, 10 and 12 show only the
        // bar with a progress hint. Any other status stays hidden.
        when (data?.orderStatus) {
            0, 11 -> {
                llBottom.visible()
                btnSecond.visible()
            }
            1,
            15 -> {
                llBottom.visible()
                llBottom.visible()
                tvAction.visible()
                tvAction.text = "联系平台"
                tvAction.run {
                    setTextColor(ContextCompat.getColor(mContext, R.color.color_33))
                    setBackgroundResource(R.drawable.shape_33_line_4r)
                }
                // Both matched statuses give the same hint, and the else arm cannot be reached
                // inside this branch.
                tvOrderStateInfo.text = when (data.orderStatus) {
                    1 -> "正在为您匹配帮手，请耐心等待"
                    15 -> "正在为您匹配帮手，请耐心等待"
                    else -> ""
                }
            }
            4 -> {
                llBottom.visible()
                tvAction.visible()
                tvAction.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                tvAction.text = "立即评价"
                tvAction.setBackgroundResource(R.drawable.shape_accent_line_4r)
            }
            // These statuses show the bar and the hint but no button, so tvAction stays gone from
            // the reset above.
            2, 3,
            10, 12 -> {
                llBottom.visible()
                tvOrderStateInfo.text = "帮手正在全力以赴，请稍候～"
            }
            else -> {

            }
        }
    }
}
