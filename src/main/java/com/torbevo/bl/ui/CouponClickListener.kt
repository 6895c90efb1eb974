/*
 * Routes a tap on a coupon row to the activity's getSetDiscount, passing the coupon id and the
 * tapped row.
 */
package com.torbevo.bl.ui

import android.view.View
import com.torbevo.bl.beans.CouponBean

internal class CouponClickListener(
    private val callback: ShopInfoCallback,
    private val d: CouponBean,
    private val child: View
) : View.OnClickListener {

    override fun onClick(view: View?) {
        callback.activity.getSetDiscount(d.id,child)
    }
}
