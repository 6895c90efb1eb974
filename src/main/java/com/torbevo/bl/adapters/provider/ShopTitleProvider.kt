/*
 * Binds one search result to the shop title row of a multi-type list. It shows the name with a
 * small category icon, the distance in km, and a tag whose visibility follows the minimum cost.
 * The category names array is loaded lazily from resources on first bind, and only its size is
 * used, as the bound for indexing the icon table.
 */
package com.torbevo.bl.adapters.provider

import android.view.View
import android.widget.TextView
import cn.kt.baselib.utils.format
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.beans.SearchResult
import com.torbevo.bl.utils.Const
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.provider.BaseItemProvider

class ShopTitleProvider : BaseItemProvider<SearchResult, BaseViewHolder>() {
    private val shopCategory by lazy { mContext.resources.getStringArray(R.array.shop_category) }

    override fun convert(helper: BaseViewHolder, data: SearchResult?, position: Int) {
        helper.let {
            val tvName = it.getView<TextView>(R.id.tvName)
            tvName.text = data?.name
            val category = data?.category?:0
            // A missing category counts as 0; a value at or past the array's length clears the
            // left drawable instead of indexing the icon table.
            if(category >= shopCategory.size){
                tvName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }else{
                tvName.setCompoundDrawablesWithIntrinsicBounds(Const.categorySmallIcons[category], 0, 0, 0)
            }
            it.setText(R.id.tvDistance, "${format(data?.distance,"#0.0")}km")
            val tvTag = it.getView<View>(R.id.tvTag)
            val merchantMinCost = data?.merchantMinCost ?: 0.0
            // Null counts as 0.0, so the tag appears only for a positive minimum cost.
            if(merchantMinCost > 0){
                tvTag.visible()
            }else {
                tvTag.gone()
            }
        }
    }

    override fun layout(): Int = R.layout.item_search_shop_title

    override fun viewType(): Int = 1

}
