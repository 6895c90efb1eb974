/*
 * Writes the invite count from the server into the tvContent line of InviteFriendActivity, with
 * the number shown in red.
 */
package com.torbevo.bl.ui.user

import android.widget.TextView
import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.SpanBuilder
import com.torbevo.bl.R
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type

class InviteFriendGetDataResponse(val errorToast: Boolean, helper: RequestHelper, type: Type?, val activity: InviteFriendActivity) : RespSubscriber<JsonPrimitive>(helper, type) {
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(errcode: Int, errmsg: String) {
        super.onError(errcode, errmsg)
    }

    override fun onSuccess(respBean: JsonPrimitive?, src: String?) {
        // A null body leaves the placeholder text showing a count of 0.
        if (respBean != null) {
            val number = respBean.asInt
            // The red span covers the digits plus one character: for 12 it runs from 5 to 6 + 2 =
            // 8, the same shape as the 5 to 7 placeholder for 0.
            activity.findViewById<TextView>(R.id.tvContent).text = SpanBuilder("已成功邀请${number}位好友注册，邀请越多，可获得越多优惠券").color(activity, 5, 6 + number.toString().length, R.color.red).build()
        }
    }
}
