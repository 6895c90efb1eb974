/*
 * Renders shop categories as a grid of names with icons, loading iconPic through GlideUtils into
 * each cell's image view.
 */
package com.torbevo.bl.adapters

import android.widget.ImageView
import android.widget.TextView
import com.torbevo.bl.R
import com.torbevo.bl.beans.ShopType
import com.torbevo.bl.utils.GlideUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

//分类
class ShopTypeGridAdapter(data: ArrayList<ShopType>) : BaseQuickAdapter<ShopType, BaseViewHolder>(R.layout.item_grid_shop_type, data) {
    override fun convert(helper: BaseViewHolder, item: ShopType?) {
        helper.getView<TextView>(R.id.tvText).text =  item?.name
        // The non-null assertion throws on a null item, after the name text has already been set.
        GlideUtils.showImageViewToCircle5(mContext, item!!.iconPic, (helper.getView<ImageView>(R.id.iv_classification)))
    }
}
