/*
 * Fills a grid cell for each recommended shop with a rounded cover image, the shop name and a tag
 * view whose visibility depends on the minimum cost.
 */
package com.torbevo.bl.adapters

import android.view.View

import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible

import com.torbevo.bl.R
import com.torbevo.bl.beans.RecommendShop
import com.torbevo.bl.utils.GlideUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.view.SimpleDraweeView

class RecommendShopAdapter(data: ArrayList<RecommendShop>) : BaseQuickAdapter<RecommendShop, BaseViewHolder>(R.layout.item_grid_shop, data) {
    override fun convert(helper: BaseViewHolder, item: RecommendShop?) {
        val image = helper.getView<SimpleDraweeView>(R.id.image)
        GlideUtils.showImageViewToRound5(mContext, item?.coverPlan,image)
        helper.setText(R.id.tvName, item?.name)
        val tvTag = helper.getView<View>(R.id.tvTag)
        // A null item or null merchantMinCost falls back to 0.0 and hides the tag; both branches
        // set the visibility, so a recycled cell never keeps an old state.
        if ((item?.merchantMinCost ?: 0.0) > 0.0) {
            visible(tvTag)
        } else {
            gone(tvTag)
        }
    }

}
