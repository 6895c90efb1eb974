/*
 * Binds one goods result in a search list. It loads the image into a rounded drawee view and fills
 * the name, sold count and price, and it registers the enter-shop button for child clicks.
 */
package com.torbevo.bl.adapters.provider

import cn.kt.baselib.utils.format

import com.torbevo.bl.R
import com.torbevo.bl.beans.SearchResult
import com.torbevo.bl.utils.GlideUtils
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.facebook.drawee.view.SimpleDraweeView

class ShopGoodsProvider : BaseItemProvider<SearchResult, BaseViewHolder>() {
    override fun layout(): Int = R.layout.item_search_shop_goods

    /**
     * Item type 0 within the adapter that holds SearchResult rows.
     */
    override fun viewType(): Int = 0

    override fun convert(helper: BaseViewHolder, data: SearchResult?, position: Int) {
        val imageView = helper.getView<SimpleDraweeView>(R.id.svImageView)
        GlideUtils.showImageViewToRound5(mContext, data?.image, imageView)

        // The price goes after a yen sign, formatted with the pattern "#0.00", and the sold text
        // appends saleNumber as it is.
        helper.setText(R.id.tvName, data?.goodsName)
                .setText(R.id.tvSellInfo, "已售${data?.saleNumber}")
                .setText(R.id.tvPrice, "¥${format(data?.goodsPrice,"#0.00")}")
                .addOnClickListener(R.id.tvEnterShop)
    }
}
