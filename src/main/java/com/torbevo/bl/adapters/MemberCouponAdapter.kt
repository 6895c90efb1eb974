/*
 * Binds member-benefit coupons in a grid, showing each coupon's freeKilometer as a distance line
 * and switching the whole cell between two styles by isUse(). A coupon whose isUse() is 1 gets the
 * grey background, grey text and the used label. Any other value, or a null item, gets the normal
 * style.
 */
package com.torbevo.bl.adapters

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView

import cn.kt.baselib.utils.format

import com.torbevo.bl.R
import com.torbevo.bl.beans.Coupon
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.util.ArrayList

/**
 * 会员福利-优惠券列表数据适配器
 */
class MemberCouponAdapter(mData: ArrayList<Coupon>, layoutId: Int = R.layout.item_grid_vip_coupon) : BaseQuickAdapter<Coupon, BaseViewHolder>(layoutId, mData) {

    override fun convert(helper: BaseViewHolder, item: Coupon?) {
        val distance = helper.getView<TextView>(R.id.tvDistance)
        distance.text = "${item?.freeKilometer.format()}公里以内"
        val bg = helper.getView<View>(R.id.rlRoot)
        val title = helper.getView<TextView>(R.id.tvType)
        val flag = helper.getView<TextView>(R.id.tvLimit)
        // Both branches set the background, every colour and the label text, so a reused cell
        // never keeps the previous coupon's style.
        if (null != item && item.isUse() == 1) {
            bg.setBackgroundResource(R.mipmap.coupon_bg_gray)
            distance.setTextColor(ContextCompat.getColor(mContext, R.color.color_99))
            title.setTextColor(ContextCompat.getColor(mContext, R.color.color_99))
            flag.setTextColor(ContextCompat.getColor(mContext, R.color.color_99))
            flag.text = "已使用"
        } else {
            bg.setBackgroundResource(R.mipmap.coupon_g)
            distance.setTextColor(ContextCompat.getColor(mContext, R.color.color_ca9))
            title.setTextColor(ContextCompat.getColor(mContext, R.color.color_7c5))
            flag.setTextColor(ContextCompat.getColor(mContext, R.color.color_7c5))
            flag.text = "今日有效不含商品费"
        }
    }
}
