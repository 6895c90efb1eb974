/*
 * A named tag whose selection flag stays out of data-class equality.
 */
package com.torbevo.bl.beans

data class EvaluateTag(val name: String? = "") {
    var isSelected: Boolean = false
}
