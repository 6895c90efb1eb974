/*
 * Handles the reply to the user lookup. It saves the returned User through saveUserInfo, then
 * calls refreshState so the WeChat label matches the stored flag.
 */
package com.torbevo.bl.ui.user

import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.beans.User
import com.torbevo.bl.ext.saveUserInfo
import com.torbevo.bl.net.RespSubscriber
import java.lang.reflect.Type

class UserInfoSubscriber(
        /**
         * 是否显示错误toast
         */
        val errorToast: Boolean,
        helper: RequestHelper,
        mType: Type?,
        private val activity: AccountSafeActivity) : RespSubscriber<Any>(helper, mType ?: User::class.java) {

    override fun onSuccess(respData: Any, resMsg: String?) {
        respData.let { data ->
            val data = data as User
            activity.saveUserInfo(data)
            activity.refreshState()
        }
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(errcode: Int, errmsg: String) {
        super.onError(errcode, errmsg)
    }

}
