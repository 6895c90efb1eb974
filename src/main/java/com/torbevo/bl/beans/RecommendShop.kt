/*
 * Holds a shop's cover, name and minimum cost; equality compares only merchantId.
 */
package com.torbevo.bl.beans

data class RecommendShop(val merchantId: String? = "") {
    val coverPlan: String? = ""
    val name: String? = ""
    val merchantMinCost: Double? = 0.0
}
