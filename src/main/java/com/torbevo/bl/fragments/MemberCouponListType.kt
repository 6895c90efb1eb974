/*
 * Gives Gson the full generic type of a member-coupon list.
 */
package com.torbevo.bl.fragments

import com.torbevo.bl.beans.Coupon
import com.google.gson.reflect.TypeToken

class MemberCouponListType : TypeToken<java.util.ArrayList<Coupon>>()
