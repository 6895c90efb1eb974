/*
 * Wraps a code, a message and a list of helper positions.
 */
package com.torbevo.bl.beans

data class HelperLocaltion(
    val code: Int,
    val `data`: List<LocaltionData>,
    val message: String
)
