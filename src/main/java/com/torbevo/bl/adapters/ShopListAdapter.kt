/*
 * Adds only a stored type value, default 0, to ShopAdapter's binding.
 */
package com.torbevo.bl.adapters

import com.torbevo.bl.beans.Shop

class ShopListAdapter(data: ArrayList<Shop>,val type:Int = 0) : ShopAdapter(data) {
}
