/*
 * Holds a helper category; isSelected is not part of equals or copy.
 */
package com.torbevo.bl.beans

data class HelperType(
    val id: Int = 0,
    val name: String
){
    var isSelected = false

}
