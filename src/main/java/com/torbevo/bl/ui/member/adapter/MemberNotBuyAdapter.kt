/*
 * Binds VIP plan rows of member_not_buy_item: the buy button label depends on orderType, the
 * discount price is always shown, the original price appears struck through only when it is
 * higher, the remark is hidden when empty, and backgrounds alternate by position. Taps on
 * tv_buyNow go through the base adapter's child-click mechanism.
 */
package com.torbevo.bl.ui.member.adapter

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.widget.TextView

import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.member.MemberVipAllBean

class MemberNotBuyAdapter(context: Context, data: List<MemberVipAllBean.DataBean.VipListBean>) : BaseAdapter<MemberVipAllBean.DataBean.VipListBean>(context, data) {

    override fun initLayout(viewType: Int): Int? {
        return initLayoutRes(viewType)
    }

    override fun convert(holder: BaseHolder, item: MemberVipAllBean.DataBean.VipListBean, position: Int) {
        val tv_buyNow = holder.getView<TextView>(R.id.tv_buyNow)
        val tv_vipOldPrice = holder.getView<TextView>(R.id.tv_vipOldPrice)
        val tv_vipRemark = holder.getView<TextView>(R.id.tv_vipRemark)

        if (6 == item.orderType) {
            tv_buyNow.text = "立即购买"
        } else {
            tv_buyNow.text = "续购"
        }
        holder.setText(R.id.tv_vipNowPrice, "¥" + item.discountPrice.format("#0.00"))
        val tv = tv_vipOldPrice.paint
        // Assignment replaces the paint's flags, leaving strike-through as the only one set.
        tv.flags = Paint.STRIKE_THRU_TEXT_FLAG
        // No old price is shown unless it is above the current one: discount 30 with original 30
        // shows blank, while original 50 shows ¥50.00.
        if (item.discountPrice >= item.originalPrice) {
            tv_vipOldPrice.text = ""
        } else {
            tv_vipOldPrice.text = "¥" + item.originalPrice.format("#0.00")
        }
        tv_vipRemark.text = item.remark
        if (TextUtils.isEmpty(item.remark)) tv_vipRemark.gone() else tv_vipRemark.visible()
        // Odd positions get member_type_second and even ones member_type_one, e.g. positions 0 and
        // 2 give one and position 1 gives second.
        holder.setBackgroundRes(R.id.ll_memberBg, if (position%2>0) R.mipmap.member_type_second else R.mipmap.member_type_one)
            .addOnChildClickListener(R.id.tv_buyNow)
    }

    protected fun initLayoutRes(viewType: Int): Int {
        return when (viewType) {
            else -> R.layout.member_not_buy_item
        }
    }
}
