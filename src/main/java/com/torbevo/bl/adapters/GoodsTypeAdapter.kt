/*
 * Binds goods-type names into a list and copies each item's isSelected onto the TextView, so its
 * selected state follows the data; a null item shows no text and is unselected.
 */
package com.torbevo.bl.adapters

import android.widget.TextView

import com.torbevo.bl.R
import com.torbevo.bl.beans.GoodsType
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.util.ArrayList

/**
 * 物品类型列表适配器
 */
class GoodsTypeAdapter(data: ArrayList<GoodsType>) : BaseQuickAdapter<GoodsType, BaseViewHolder>(R.layout.item_list_delivery_goods_type, data) {

    override fun convert(helper: BaseViewHolder, item: GoodsType?) {
        val tvName = helper.getView<TextView>(R.id.tvContent)
        tvName.text = item?.name
        tvName.isSelected = item?.isSelected ?: false
    }
}
