/*
 * Shows each FindBuyTypeBean as a row of the single layout find_buy_type_item, putting its name
 * into a TextView styled by its check flag: white text on the orange drawable when set, gray_6
 * text on the gray drawable otherwise. The base adapter calls initLayout for the layout and
 * convert for each row.
 */
package com.torbevo.bl.ui.find.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.widget.TextView

import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.find.FindBuyTypeBean

class FindBuyTypeAdapter(context: Context, data: List<FindBuyTypeBean>) : BaseAdapter<FindBuyTypeBean>(context, data) {

    override fun initLayout(viewType: Int): Int? {
        return initLayoutRes(viewType)
    }

    override fun convert(holder: BaseHolder?, item: FindBuyTypeBean, position: Int) {
        // The !! throws a NullPointerException if the base adapter ever passes a null holder.
        val tv = holder!!.getView<TextView>(R.id.tv_buyLx)
        tv.text = item.name
        // Both branches set color and background, so the row's look depends only on the current
        // item.
        if (item.check) {
            tv.setTextColor(ContextCompat.getColor(mContext, R.color.white))
            tv.setBackgroundResource(R.drawable.find_buy_item_orange)
        } else {
            tv.setTextColor(ContextCompat.getColor(mContext, R.color.gray_6))
            tv.setBackgroundResource(R.drawable.find_buy_item_gray)
        }
    }
    protected fun initLayoutRes(viewType: Int): Int {
        return when (viewType) {
            else -> R.layout.find_buy_type_item
        }
    }
}
