/*
 * Shows a mixed list of orders in one RecyclerView: getViewType turns each order into a view type,
 * and that number selects one of four registered item providers, which bind the row.
 */
package com.torbevo.bl.adapters

import com.torbevo.bl.adapters.provider.OrderGoShopProvider
import com.torbevo.bl.adapters.provider.OrderHelpBuyProvider
import com.torbevo.bl.adapters.provider.OrderHelperProvider
import com.torbevo.bl.adapters.provider.OrderStandardProvider
import com.torbevo.bl.beans.Order
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.MultipleItemRvAdapter

class OrderListAdapter(data: ArrayList<Order>) : MultipleItemRvAdapter<Order, BaseViewHolder>(data) {


    override fun registerItemProvider() {
        mProviderDelegate.registerProvider(OrderStandardProvider())
        mProviderDelegate.registerProvider(OrderGoShopProvider())
        mProviderDelegate.registerProvider(OrderHelpBuyProvider())
        mProviderDelegate.registerProvider(OrderHelperProvider())
    }

    /**
     * Each number returned must match a registered provider's view type; for example, orderType 4
     * with isDelivery "1" gives 5, and a null order or an unlisted orderType such as 1 gives 0.
     */
    override fun getViewType(t: Order?): Int {
        return when (t?.orderType) {
            0 -> 1
            2 -> 3
            4 -> {
                // Delivery flag "0" shares the view type of order type 2
                when (t?.isDelivery) {
                    "0" -> 3
                    else -> 5
                }
            }
            else -> 0
        }
    }

    /**
     * finishInitialize must run once the adapter is built, so the providers registered in
     * registerItemProvider are in place before any row is bound.
     */
    init {
        finishInitialize()
    }
}
