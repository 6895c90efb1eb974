/*
 * Binds FindFirstLevelBean items into rows of find_confirm_first_level_item, writing the name into
 * tv_zbs and marking a checked item by painting both the v_zbs view and the name text orange.
 * Unchecked rows get a transparent v_zbs and b_3 text, so only checked entries stand out.
 */
package com.torbevo.bl.ui.find.adapter

import android.content.Context
import android.support.v4.content.ContextCompat

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.find.FindFirstLevelBean

class FindConfirmFirstLevelAdapter(context: Context, data: List<FindFirstLevelBean>) : BaseAdapter<FindFirstLevelBean>(context, data) {

    override fun initLayout(viewType: Int): Int? {
        return initLayoutRes(viewType)
    }

    override fun convert(holder: BaseHolder?, item: FindFirstLevelBean, position: Int) {
        // A null holder leaves the row untouched instead of throwing.
        holder?.let {
            it.setText(R.id.tv_zbs,item.name)
            // Each branch sets both the v_zbs background and the text color, so nothing carries
            // over from what the row showed before.
            if (item.checked){
                it.setBackgroundColor(R.id.v_zbs,ContextCompat.getColor(mContext,R.color.orange))
                    .setTextColor(R.id.tv_zbs,ContextCompat.getColor(mContext,R.color.orange))
            }else{
                it.setBackgroundColor(R.id.v_zbs,ContextCompat.getColor(mContext,R.color.transparent))
                    .setTextColor(R.id.tv_zbs,ContextCompat.getColor(mContext,R.color.b_3))
            }
        }
    }

    protected fun initLayoutRes(viewType: Int): Int {
        return when (viewType) {
            else -> R.layout.find_confirm_first_level_item
        }
    }
}
