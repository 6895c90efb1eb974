/*
 * Binds helper-type names into a list; each item's isSelected sets the TextView's selected state,
 * and a null item shows no text and stays unselected.
 */
package com.torbevo.bl.adapters

import android.widget.TextView

import com.torbevo.bl.R
import com.torbevo.bl.beans.HelperType
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.util.ArrayList

/**
 * 跑腿类型列表适配器
 */
class HelperTypeAdapter(data: ArrayList<HelperType>) : BaseQuickAdapter<HelperType, BaseViewHolder>(R.layout.item_list_helper_type, data) {

    override fun convert(helper: BaseViewHolder, item: HelperType?) {
        val name = helper.getView<TextView>(R.id.tvContent)
        name.text = item?.name
        name.isSelected = item?.isSelected ?: false
    }
}
