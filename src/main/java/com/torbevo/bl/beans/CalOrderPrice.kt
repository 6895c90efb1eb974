/*
 * Order price breakdown: payable and total, discount, goods, per-kilometre, running, weight and
 * minimum costs, plus distance, a coupon id and a count.
 */
package com.torbevo.bl.beans

class CalOrderPrice {
  val paymentPrice: Double? = 0.0
  val discountAmount: Double? = 0.0
  val kilometreCost: Double? = 0.0
  val runCost: Double? = 0.0
  val runBeforeCost: Double? = 0.0
  val totalPrice: Double? = 0.0
  val weightCost: Double? = 0.0
  val goodsAmount: Double? = 0.0
  val merchantMinCost: Double? = 0.0
  val distance: Double? = 0.0
  val userCouponId: String = ""
  val times: Int? = 0
}
