/*
 * Holds one helper's identifier, coordinates and distance as plain values.
 */
package com.torbevo.bl.beans

data class LocaltionData(
    val distance: Double,
    val helperId: String,
    val latitude: Double,
    val longitude: Double
)
