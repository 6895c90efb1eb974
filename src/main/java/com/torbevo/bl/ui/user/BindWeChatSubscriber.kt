/*
 * Handles the server reply to the WeChat bind request. On success it shows a toast, stores "0"
 * under "wxOpenId" as the bound flag and asks the activity to reload user info.
 */
package com.torbevo.bl.ui.user

import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.net.RespSubscriber
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.toast
import java.lang.reflect.Type

class BindWeChatSubscriber(
        /**
         * 是否显示错误toast
         */
        val errorToast: Boolean,
        helper: RequestHelper,
        mType: Type?,
        private val activity: AccountSafeActivity) : RespSubscriber<Any>(helper, mType) {

    override fun onSuccess(respData: Any, resMsg: String?) {
        respData.let { data ->
            activity.toast("绑定成功")
            MMKV.defaultMMKV().encode("wxOpenId", "0")
            activity.getUserInfo()
        }
    }

    override fun showToast(): Boolean {
        // Returns errorToast unchanged; AccountSafeActivity passes true.
        return errorToast
    }

    override fun onError(errcode: Int, errmsg: String) {
        super.onError(errcode, errmsg)
    }

}
