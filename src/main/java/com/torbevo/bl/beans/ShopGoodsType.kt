/*
 * Goods category bean read by Gson; data-class equals and hashCode use only id, not name or
 * isSelected.
 */
package com.torbevo.bl.beans

import com.google.gson.annotations.SerializedName

data class ShopGoodsType(
        @SerializedName("merchantGoodsTypeId")
        val id: String = "") {
    @SerializedName("goodsType")
    var name: String? = ""
    var isSelected: Boolean = false
}
