/*
 * Binds each City to the open-city row layout, writing its area into tvOpenCity; a null item
 * leaves the text null.
 */
package com.torbevo.bl.adapters

import com.torbevo.bl.R
import com.torbevo.bl.beans.City
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class OpenCityAdapter(data: ArrayList<City>) : BaseQuickAdapter<City, BaseViewHolder>(R.layout.item_list_open_city, data) {

    override fun convert(helper: BaseViewHolder, item: City?) {
        helper.setText(R.id.tvOpenCity, item?.area)
    }

}
