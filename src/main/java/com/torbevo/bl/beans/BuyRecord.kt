/*
 * Purchase record with a price, a creation time and a selection flag.
 */
package com.torbevo.bl.beans

data class BuyRecord(
    val id: String? = ""
) {
    var isSelected: Boolean = false
    val price: Double? = 0.0
    val createTime:String = ""
}
