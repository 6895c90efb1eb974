/*
 * Holds a goods category; isSelected is not part of equals or copy.
 */
package com.torbevo.bl.beans

data class GoodsType(
    val id: String = "",
    val name: String? = "",
    val pos: Int,
){
    var isSelected = false
}
