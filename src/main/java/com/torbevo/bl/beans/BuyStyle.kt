/*
 * Named option whose isSelected is declared outside the constructor, so equals ignores it.
 */
package com.torbevo.bl.beans

data class BuyStyle(
    val id: String = "",
    val name:String
){
    var isSelected: Boolean = false
}
