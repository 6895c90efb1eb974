/*
 * Binds each EquityListBean into a row of member_tx_item by writing its equity text into
 * tv_txContent; rows with a null holder or item are left unchanged.
 */
package com.torbevo.bl.ui.member.adapter

import android.content.Context

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.member.MemberVipAllBean

class MemberTxAdapter(context: Context, data: List<MemberVipAllBean.DataBean.EquityListBean>) : BaseAdapter<MemberVipAllBean.DataBean.EquityListBean>(context, data) {
    override fun initLayout(viewType: Int): Int? {
        return initLayoutRes(viewType)
    }

    override fun convert(holder: BaseHolder?, item: MemberVipAllBean.DataBean.EquityListBean?, position: Int) {
        if (holder != null && item != null) {
            holder.setText(R.id.tv_txContent, item.equity)
        }
    }

    /**
     * Every viewType reaches the else branch, so all rows share member_tx_item.
     */
    protected fun initLayoutRes(viewType: Int): Int {
        return when (viewType) {
            else -> R.layout.member_tx_item
        }
    }
}
