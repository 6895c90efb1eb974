/*
 * Handles the reply to a coupon-claim request started from one coupon row. On success it shows a
 * toast and marks that row as claimed: the row is deselected and its line tint, amount text and
 * button text turn grey. This is the same claimed style that ShopInfoCallback and
 * GetDataResponseSubscriber apply. Errors go to the base subscriber, and showToast reports
 * errorToast.
 */
package com.torbevo.bl.ui

import android.graphics.Color
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.View
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.R
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type

class GetSetDiscountResponseSubscriber(
    val activity: ShopDetailActivity,
    val child: View,
    // 是否显示 response 中的 msg
    private val errorToast: Boolean,
    private val helper: RequestHelper,
    private val type: Type,
    helper1: RequestHelper,
    type1: Type
) : RespSubscriber<JsonPrimitive?>(helper1, type1) {

    override fun showToast() = errorToast

    override fun onSuccess(data: JsonPrimitive?, msg: String?) {
        Toast.makeText(activity, "领取成功", Toast.LENGTH_SHORT).show()
        child.isSelected = false
        val line = child.findViewById<View>(R.id.line)
        DrawableCompat.setTint(line.background, Color.parseColor("#F3F3F3"))
        child.findViewById<TextView>(R.id.mBondMoneyTv).setTextColor(Color.parseColor("#A5A5A5"))
        child.findViewById<TextView>(R.id.btn).setTextColor(Color.parseColor("#A5A5A5"))
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
