/*
 * Holds one search hit, mixing fields of a product and of the shop that sells it. Gson fills id
 * from merchantGoodsId, image from goodsImg and every other field by its own name.
 */
package com.torbevo.bl.beans

import com.google.gson.annotations.SerializedName

data class SearchResult(
    @SerializedName("merchantGoodsId") val id: String? = "",
) {
    var type: Int = 0

    var name: String? = ""
    var goodsName: String? = ""
    @SerializedName("goodsImg") var image: String? = ""
    var saleNumber: Int? = 0
    var category: Int? = 0
    var goodsPrice: Double? = 0.0

    //商店
    var merchantId:String? = ""
    var merchantMinCost:Double? = 0.0

    // Stored in metres, read back in kilometres
    var distance: Double? = 0.0
        get() {
            // A null distance reads back as 0.0. A stored 2500.0 reads back as 2.5.
            return if (field != null) {
                field!!/1000
            }else {
                0.0
            }
        }
}
