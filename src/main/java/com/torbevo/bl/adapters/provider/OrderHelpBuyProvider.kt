/*
 * Binds one help-buy order into a reused list row. convert first sets the header from buyWay: the
 * one-letter badge, the title, the start-address text, the tag and the width cap. It then fills
 * the state, time, address and user fields. Next it hides the bottom bar, both actions and the
 * hint, and the orderStatus branch shows only what that status needs. The reset has to come before
 * the branch because holders are reused, so a view left visible by an earlier order would
 * otherwise show through.
 */
package com.torbevo.bl.adapters.provider

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.screenWidth
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.beans.Order
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.provider.BaseItemProvider

import org.jetbrains.anko.dip
import org.jetbrains.anko.setBackgroundResource
import org.jetbrains.anko.setTextColor

class OrderHelpBuyProvider : BaseItemProvider<Order, BaseViewHolder>() {
    override fun layout(): Int = R.layout.item_order_help_buy

    /**
     * Item type that routes orders to this layout in the adapter; the other two order providers
     * return 0 and 1.
     */
    override fun viewType(): Int = 3

    override fun convert(helper: BaseViewHolder, data: Order?, position: Int) {
        val startLocation = helper.getView<TextView>(R.id.tvStartAddress)
        val tvBuyWay = helper.getView<TextView>(R.id.tvOrderType)
        val tvBuyWayTag = helper.getView<TextView>(R.id.tvBuyWayTag)
        // Only buyWay 0 gets the first letter. A value of 1, any other value and a null order all
        // get the second.
        tvBuyWay.text = if (data?.buyWay == 0) "商" else "买"

        // With the tag shown, the start address gives up 115dp of width instead of 45dp. For
        // example, on a 720px screen at density 2 the cap is 720 - 230 = 490px rather than 720 -
        // 90 = 630px.
        if (data?.buyWay == 1) {
            tvBuyWayTag.visible()
            startLocation.maxWidth = screenWidth(startLocation.context) - startLocation.context.dip(115)
        } else {
            startLocation.maxWidth = screenWidth(startLocation.context) - startLocation.context.dip(45)
            tvBuyWayTag.gone()
        }

        // buyWay 0 shows the order name and 1 shows the formatted start address. Any other value,
        // including a null order, falls to the fixed text.
        helper.setText(R.id.tvStartAddress, when (data?.buyWay) {
            0 -> data.name
            1 -> data.startAddressStr()
            else -> "帮手就近购买"
        })
                .setText(R.id.tvOrderTypeTitle, if (data?.buyWay == 0) "商家订单" else "帮我买")

        helper.getView<TextView>(R.id.tvOrderState).run {
            text = data?.stateStr()
            // Falls back to color_99 when the order or its stateColor is null.
            setTextColor(ContextCompat.getColor(mContext, data?.stateColor ?: R.color.color_99))
        }
        helper.setText(R.id.tvTime, data?.parseCreateTime())
                .setText(R.id.tvDestinationAddress, data?.endAddressStr())
                .setText(R.id.tvSomebodyInfo, data?.endUserInfo())
                .addOnClickListener(R.id.tvAction, R.id.tvSecondAction)

        val llBottom = helper.getView<View>(R.id.llBottom).apply { gone() }
        val tvSecondAction = helper.getView<TextView>(R.id.tvSecondAction).apply { gone() }
        val tvAction = helper.getView<TextView>(R.id.tvAction).apply { gone() }
        val tvOrderStateInfo = helper.getView<TextView>(R.id.tvOrderStateInfo).apply {
            text = ""
        }
        // Statuses 9 and 20 share one branch. Any status not listed, or a null order, leaves the
        // whole bottom bar hidden and the hint empty.
        when (data?.orderStatus) {
            0 -> {
                // Status 0 shows only the second action, with no hint, and tvAction stays hidden.
                llBottom.visible()
                tvSecondAction.visible()
            }
            9, 20 -> {
                tvAction.text = "联系商家"
                tvAction.run {
                    setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                    setBackgroundResource(R.drawable.shape_accent_line_4r)
                }
                llBottom.visible()
                tvAction.visible()
                tvOrderStateInfo.text = "正在通知商家，请耐心等待"
            }
            2, 3 -> {
                listOf(tvAction).forEach { textView ->
                    textView.apply {
                        text = "联系商家"
                        setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                    }.setBackgroundResource(R.drawable.shape_accent_line_4r)
                }

                listOf(llBottom, tvAction).forEach {
                    it.visible()
                }
                tvOrderStateInfo.text = "帮手正在全力以赴，请稍候~"
            }
            1 -> {
                tvAction.text = "联系平台"
                tvAction.setTextColor(ContextCompat.getColor(mContext, R.color.color_33))
                tvAction.setBackgroundResource(R.drawable.shape_33_line_4r)
                llBottom.visible()
                tvAction.visible()
                tvOrderStateInfo.text = "正在为您匹配帮手，请耐心等待"
            }
            16 -> {
                llBottom.visible()
                // data is non-null here because orderStatus matched 16. isHaveGoods is compared as
                // the string "0", so any other value, null included, picks the second hint, and no
                // button is shown.
                if (data.isHaveGoods == "0") {
                    tvOrderStateInfo.text = "商家已备货，等待帮手上门取货～"
                } else
                    tvOrderStateInfo.text = "商家备货中，请耐心等待～"
            }
            // Colour, text and background are all set wherever tvAction is shown, because a reused
            // view keeps the style an earlier row gave it.
            4 -> {
                llBottom.visible()
                tvAction.visible()
                tvAction.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent))
                tvAction.text = "立即评价"
                tvAction.setBackgroundResource(R.drawable.shape_accent_line_4r)
            }
            else -> {

            }
        }
    }

}
