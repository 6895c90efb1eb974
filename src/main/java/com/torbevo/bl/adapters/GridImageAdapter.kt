/*
 * Shows image strings in a grid by handing each one, together with the row's SimpleDraweeView, to
 * GlideUtils.showImageViewToRound5; the adapter keeps no state of its own.
 */
package com.torbevo.bl.adapters

import com.torbevo.bl.R
import com.torbevo.bl.utils.GlideUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView

import java.util.ArrayList

/**
 * 图片单元格数据适配器
 */
class GridImageAdapter(mData: ArrayList<String>) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_grid_shop_image, mData) {

    override fun convert(helper: BaseViewHolder, item: String?) {
        val image = helper.getView<SimpleDraweeView>(R.id.ivImage)
        GlideUtils.showImageViewToRound5(mContext, item, image)
    }
}
