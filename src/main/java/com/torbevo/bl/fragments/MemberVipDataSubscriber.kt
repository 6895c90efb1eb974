/*
 * Turns the combined coupon response into the fragment's two coupon lists and refreshes their
 * adapters. Member coupons are replaced on every response. Common coupons replace the list when
 * the page is 1 and are appended otherwise. The fragment's page value also decides whether
 * load-more is ended or marked complete. The payload is parsed as a JsonObject unless another type
 * is passed in.
 */
package com.torbevo.bl.fragments

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.optJsonArray

import com.torbevo.bl.beans.Coupon
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.Gson
import com.google.gson.JsonObject

import java.lang.reflect.Type

class MemberVipDataSubscriber(
    private val errorToast: Boolean,
    private val helper: RequestHelper,
    private val type: Type?,
    helper1: RequestHelper,
    type1: Type?,
    private val fragment : MemberVipFragment
) : RespSubscriber<Any?>(helper1, type1 ?: JsonObject::class.java) {

    override fun onSuccess(data: Any?, msg: String?) {

        // A null payload returns at once and leaves both lists and adapters unchanged.
        val json = data as JsonObject? ?: return
        json.optJsonArray("memberCoupon").apply {
            // Member coupons do not page, so every response rebuilds this list whatever the page
            // is.
            fragment.mVipCoupons.clear()
            val list = Gson().fromJson<ArrayList<Coupon>>(this, MemberCouponListType().type)
            list?.let {
                fragment.mVipCoupons.addAll(it)
            }
            fragment.dayAdapter.notifyDataSetChanged()
        }
        json.optJsonArray("commonCoupon").apply {
            val list = Gson().fromJson<ArrayList<Coupon>>(this, CommonCouponListType().type)
            // Clearing only on page 1 lets a refresh replace the list while later pages append to
            // it.
            if (fragment.page == 1) {
                fragment.mCoupons.clear()
            }
            // An empty later page tells the adapter there is nothing more to load. An empty first
            // page just leaves the list cleared.
            if (list.isNullOrEmpty()) {
                if (fragment.page > 1) {
                    fragment.adapter.loadMoreEnd()
                }

            } else {
                fragment.mCoupons.addAll(list)
                if (fragment.page >1) {
                    // This is only called on pages above 1, because only load-more calls are
                    // waiting for it.
                    fragment.adapter.loadMoreComplete()
                }
            }
            fragment.adapter.notifyDataSetChanged()
        }
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(errCode: Int, msg: String) {
        super.onError(errCode, msg)
    }
}
