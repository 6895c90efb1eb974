/*
 * Fills each coupon row of item_list_coupon_gray from a MemberCouponItemBean, choosing the title
 * and the texts of tv_date, tv_doing and tv_cnt by item.code. Codes 9, 11, 12 and 13 get fixed
 * titles with a distance or merchant line and an expiry date, and every other code gets a money
 * title. Each row registers ll_bg as a child click target, so the base adapter's child-click
 * listener fires for it.
 */
package com.torbevo.bl.ui.member.adapter

import android.content.Context
import android.view.View

import cn.kt.baselib.utils.SpanBuilder
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.member.MemberCouponItemBean

class MemberCouponAdapter(context: Context, data: List<MemberCouponItemBean>)
    : BaseAdapter<MemberCouponItemBean>(context, data) {
    override fun initLayout(viewType: Int): Int? = initLayoutRes(viewType)
    override fun convert(holder: BaseHolder?, item: MemberCouponItemBean?, position: Int) {
        if (null == holder || null == item) return
        // Hidden first on every bind, so only code 10 rows, which show it again further down,
        // display iv_tsz.
        holder.setVisibility(R.id.iv_tsz, View.GONE)
        holder.addOnChildClickListener(R.id.ll_bg)
        // Every branch sets tv_cnt visibility itself; code 9 hides it, while the others show the
        // count, e.g. code 11 with count 3 shows x3.
        if (9 == item.code) {
            //免费券
            holder.setText(R.id.tv_title, "免费券")
                .setText(R.id.tv_date, "${item.freeKilometer}公里以内")
                .setText(R.id.tv_doing, "${item.date.parserTime().toTime("yyyy-MM-dd")}到期")
                .setVisibility(R.id.tv_cnt, View.GONE)
        } else if (11 == item.code) {
            //配送券
            holder.setText(R.id.tv_title, "配送券")
                .setVisibility(R.id.tv_cnt, View.VISIBLE)
                .setText(R.id.tv_date, "${item.freeKilometer}公里以内")
                .setText(R.id.tv_doing, "${item.date.parserTime().toTime("yyyy-MM-dd")}到期")
                .setText(R.id.tv_cnt, "x${item.count}")
        } else if (12 == item.code) {
            //跑腿券
            holder.setText(R.id.tv_title, "跑腿券")
                .setVisibility(R.id.tv_cnt, View.VISIBLE)
                .setText(R.id.tv_date, "${item.freeKilometer}公里以内")
                .setText(R.id.tv_doing, "${item.date.parserTime().toTime("yyyy-MM-dd")}到期")
                .setText(R.id.tv_cnt, "x${item.count}")
        } else if (13 == item.code) {
            holder.setText(R.id.tv_title, "指定商家券")
                .setVisibility(R.id.tv_cnt, View.VISIBLE)
                .setText(R.id.tv_date, item.merchantName.toString())
                .setText(R.id.tv_doing, "${item.date.parserTime().toTime("yyyy-MM-dd")}到期")
                .setText(R.id.tv_cnt, "x${item.count}")
        } else {
            if (10 == item.code) {
                holder.setVisibility(R.id.iv_tsz, View.VISIBLE)
            }
            holder.setVisibility(R.id.tv_cnt, View.VISIBLE)
            // The span range 0..1 covers only the leading ¥; tv_date and tv_doing are cleared so
            // no distance or expiry text remains from the other branches.
            holder.setText(R.id.tv_title, SpanBuilder("¥${String.format(item.money, *emptyArray())}").size(0, 1, 14).build())
                .setText(R.id.tv_date, "")
                .setText(R.id.tv_doing, "")
                .setText(R.id.tv_cnt, item.typeStr())
        }

    }

    protected fun initLayoutRes(viewType: Int): Int {
        return R.layout.item_list_coupon_gray
    }
}
