/*
 * Holds one shop found by a search, with the matching goods collected in goodsList and its
 * distance given in metres.
 */
package com.torbevo.bl.beans

import cn.kt.baselib.utils.format

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class SearchShop (
    @SerializedName("merchantId") val id: String = "",
) : Serializable {
    val name: String = ""
    val category: Int? = 0
    val distance: Double? = 0.0

    val goodsList = ArrayList<SearchResult>()

    fun getKm():String{
        // A null distance counts as 0. Metres are divided by 1000, so 1234 passes 1.234 to format
        // with pattern #0.#.
        return "${format((distance ?: 0.0)/1000.0f,"#0.#")}km"
    }
}
