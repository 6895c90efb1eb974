/*
 * Binds each BuyRecord row to a purchase-date line and a price prefixed with ¥. The price is
 * passed through the format extension.
 */
package com.torbevo.bl.adapters

import cn.kt.baselib.utils.format

import com.torbevo.bl.R
import com.torbevo.bl.beans.BuyRecord
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class BuyRecordAdapter(data: ArrayList<BuyRecord>) : BaseQuickAdapter<BuyRecord, BaseViewHolder>(R.layout.item_list_buy_record, data) {

    override fun convert(helper: BaseViewHolder, item: BuyRecord?) {
        helper.setText(R.id.tvTime, "购买日期：${item?.createTime}")
                .setText(R.id.tvTotal, "¥${item?.price.format()}")
    }
}
