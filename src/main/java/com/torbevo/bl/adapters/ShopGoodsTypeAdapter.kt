/*
 * Binds each goods category to one text cell; isSelected sets both the view's selected state and
 * fake bold, and a null item shows as unselected in normal weight.
 */
package com.torbevo.bl.adapters

import android.widget.TextView
import com.torbevo.bl.R
import com.torbevo.bl.beans.ShopGoodsType
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 商品分类
 */
class ShopGoodsTypeAdapter(data: ArrayList<ShopGoodsType>) : BaseQuickAdapter<ShopGoodsType, BaseViewHolder>(R.layout.item_list_shop_goods_type, data) {

    override fun convert(helper: BaseViewHolder, item: ShopGoodsType?) {
        helper.getView<TextView>(R.id.tvText).run {
            text=item?.name
            isSelected = item?.isSelected ?: false
            paint.isFakeBoldText = item?.isSelected ?: false
        }
    }
}
