/*
 * Each bean's own viewType chooses between the group layout and the option layout. A group row is
 * stretched across every column of a staggered grid. An option row is coloured by its check flag
 * each time it is bound.
 */
package com.torbevo.bl.ui.widget.adapter

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.StaggeredGridLayoutManager
import com.torbevo.bl.R
import com.torbevo.bl.base.BaseAdapter
import com.torbevo.bl.base.BaseHolder
import com.torbevo.bl.beans.SpecificationAllBean

/**
 * The spec picker's rows: a group name across the whole width (viewType 1), then its options as
 * chips, the checked one highlighted (viewType 2).
 */
class SpecificationAllAdapter(context: Context, data: List<SpecificationAllBean>) :
    BaseAdapter<SpecificationAllBean>(context, data) {

    override fun getItemViewType(position: Int) = getItem(position).viewType

    override fun initLayout(viewType: Int) =
        if (viewType == 1) R.layout.item_specification_group else R.layout.item_specification_option

    override fun convert(holder: BaseHolder, item: SpecificationAllBean, position: Int) {
        holder.setText(R.id.tv_specification, item.name)
        // The cast gives null outside a StaggeredGridLayoutManager, and then the row keeps its
        // normal span.
        if (item.viewType == 1) {
            (holder.itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
        } else {
            // Both states are set on every bind, because holders are reused. Without the unchecked
            // branch, a recycled chip would keep the white-on-orange look of an earlier checked
            // option.
            holder.setTextColor(R.id.tv_specification, ContextCompat.getColor(mContext, if (item.check) R.color.white else R.color.gray_6))
                .setBackgroundRes(R.id.tv_specification, if (item.check) R.drawable.find_buy_item_orange else R.drawable.find_buy_item_gray)
        }
    }
}
