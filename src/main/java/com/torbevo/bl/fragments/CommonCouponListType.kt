/*
 * Gives Gson the full generic type of a common-coupon list.
 */
package com.torbevo.bl.fragments

import com.torbevo.bl.beans.Coupon
import com.google.gson.reflect.TypeToken

class CommonCouponListType : TypeToken<ArrayList<Coupon>>()
