/*
 * Renders search results as a mix of shop title rows and goods rows, and each result's type
 * selects one of the two registered item providers.
 */
package com.torbevo.bl.adapters

import com.torbevo.bl.adapters.provider.ShopGoodsProvider
import com.torbevo.bl.adapters.provider.ShopTitleProvider
import com.torbevo.bl.beans.SearchResult
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.MultipleItemRvAdapter

class SearchResultAdapter(data: ArrayList<SearchResult>) : MultipleItemRvAdapter<SearchResult, BaseViewHolder>(data) {
    override fun registerItemProvider() {
        mProviderDelegate.registerProvider(ShopTitleProvider())
        mProviderDelegate.registerProvider(ShopGoodsProvider())
    }

    /**
     * The type is passed through unchanged, so it must equal a registered provider's view type; a
     * null item or null type gives 0.
     */
    override fun getViewType(t: SearchResult?): Int {
        return t?.type ?: 0
    }

    init {
        finishInitialize()
    }
}
