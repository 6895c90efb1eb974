/*
 * Serializable shop type; isSelected and icon live in the body, so equals and copy ignore them.
 */
package com.torbevo.bl.beans

import java.io.Serializable

data class ShopType(
        val id: String = "",
        val name: String,
        val iconPic: String,
        val isEarly: Int) : Serializable {
    //当前商家类型是否被选中
    var isSelected: Boolean = false

    var icon: Int? = 0
}
