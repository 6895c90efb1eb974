/*
 * Lists AMap PoiItem search results, one row per place, with the place title in tvTitle and its
 * snippet text in tvDetail.
 */
package com.torbevo.bl.adapters

import com.amap.api.services.core.PoiItem
import com.torbevo.bl.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class PoiAdapter(data: ArrayList<PoiItem>) : BaseQuickAdapter<PoiItem, BaseViewHolder>(R.layout.item_list_poi_address, data) {
    override fun convert(helper: BaseViewHolder, item: PoiItem?) {
        helper.setText(R.id.tvTitle, item?.title)
                .setText(R.id.tvDetail, item?.snippet)
    }
}
