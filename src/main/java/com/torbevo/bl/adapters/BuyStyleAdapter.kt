/*
 * Binds each BuyStyle row to a single text view. The view shows the item's name and its selected
 * state.
 */
package com.torbevo.bl.adapters

import android.widget.TextView

import com.torbevo.bl.R
import com.torbevo.bl.beans.BuyStyle
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class BuyStyleAdapter(data: ArrayList<BuyStyle>) : BaseQuickAdapter<BuyStyle, BaseViewHolder>(R.layout.item_list_buy_style, data) {

    override fun convert(helper: BaseViewHolder, item: BuyStyle?) {
        val contentView=helper.getView<TextView>(R.id.tvContent)
        contentView.text=item?.name
        // A null item or a null isSelected leaves the view unselected.
        contentView.isSelected=item?.isSelected?:false


    }
}
