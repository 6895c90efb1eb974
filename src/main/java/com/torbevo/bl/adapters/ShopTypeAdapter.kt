/*
 * Shows shop types as selectable text cells sized so three fit per row. The width is set once when
 * each holder is created, while convert only refreshes the text and selection when a holder is
 * reused.
 */
package com.torbevo.bl.adapters

import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.utils.screenWidth
import com.torbevo.bl.R
import com.torbevo.bl.beans.ShopType
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import org.jetbrains.anko.dip

class ShopTypeAdapter(data: ArrayList<ShopType>) : BaseQuickAdapter<ShopType, BaseViewHolder>(R.layout.item_list_shop_type, data) {
    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return super.onCreateDefViewHolder(parent, viewType).apply {
            // three columns across the screen
            getView<TextView>(R.id.tvText)?.run {
                // Subtracts 16dp margins on both sides and 12dp for six cell edges, then divides
                // by three; at 1080px and 3x density, (1080-96-216)/3 = 256px.
                layoutParams.width = (mContext.screenWidth()-mContext.dip(16)*2-mContext.dip(12)*6)/3
                requestLayout()
            }
        }
    }
    override fun convert(helper: BaseViewHolder, item: ShopType?) {
        helper.getView<TextView>(R.id.tvText).run {
            text=item?.name
            isSelected = item?.isSelected ?: false
        }
    }
}
