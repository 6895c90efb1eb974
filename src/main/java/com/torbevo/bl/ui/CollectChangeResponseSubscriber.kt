/*
 * Handles the server reply to a shop favourite toggle. On success it shows a toast and sets the
 * collect button from collectionCode, where "0" means the shop was just collected and any other
 * value means it was removed. Errors go straight to the base subscriber, and showToast reports
 * errorToast.
 */
package com.torbevo.bl.ui

import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.R
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type

class CollectChangeResponseSubscriber(
    val activity: ShopDetailActivity,
    val collectionCode: String,
    // 是否显示 response 中的 msg
    private val errorToast: Boolean,
    private val helper: RequestHelper,
    private val type: Type,
    helper1: RequestHelper,
    type1: Type
) : RespSubscriber<JsonPrimitive>(helper1, type1) {

    override fun showToast() = errorToast

    override fun onSuccess(data: JsonPrimitive?, msg: String?) {
        if (collectionCode == "0") {
            Toast.makeText(activity, "收藏成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(activity, "已取消收藏", Toast.LENGTH_SHORT).show()
        }
        val tvCollect = activity.findViewById<TextView>(R.id.tvCollect)
        // The button is selected only for "0", the same case that shows "收藏成功", so the button
        // state always matches the toast.
        tvCollect.isSelected = collectionCode == "0"
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
