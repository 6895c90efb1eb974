/*
 * Handles the reply to the reset-SMS request. On success it shows a toast and opens
 * ValidCodeActivity for a result with request code 0, passing the phone and type 1, so the outcome
 * reaches ForgetPwdActivity.onActivityResult; errorToast decides whether failures are toasted.
 */
package com.torbevo.bl.ui.user

import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.JsonPrimitive
import java.lang.reflect.Type
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class ForgetPwdSendSmsResponse(val errorToast: Boolean, helper: RequestHelper, type: Type?, val activity: ForgetPwdActivity, val phone: String) : RespSubscriber<JsonPrimitive>(helper, type) {
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(errcode: Int, errmsg: String) {
        super.onError(errcode, errmsg)
    }

    override fun onSuccess(respBean: JsonPrimitive?, src: String?) {
        activity.toast("发送成功")
        activity.startActivityForResult<ValidCodeActivity>(0, "phone" to phone, "type" to 1)
    }
}
