/*
 * Handles the user-profile response for MemberVipFragment. It saves the user through saveUserInfo,
 * then writes the VIP expiry into the fragment's header. The response is parsed as User unless
 * another type is passed in. Reading headerView inflates the header if it has not been built yet.
 */
package com.torbevo.bl.fragments

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime

import com.torbevo.bl.beans.User
import com.torbevo.bl.ext.saveUserInfo
import com.torbevo.bl.net.RespSubscriber

import kotlinx.android.synthetic.main.header_vip_member_top.view.*

import java.lang.reflect.Type

class UserInfoSubscriber(
    private val errorToast: Boolean,
    private val helper: RequestHelper,
    private val type: Type?,
    helper1: RequestHelper,
    type1: Type?, private val fragment : MemberVipFragment
) : RespSubscriber<Any?>(helper1, type1 ?: User::class.java) {

    override fun onSuccess(data: Any?, msg: String?) {
        val user = data as User?
        fragment.saveUserInfo(user)
        // vipEndTime is parsed, then formatted as year, month and day after the valid-until label.
        fragment.headerView.tvValidDate.text = "有效期到${user?.vipEndTime.parserTime().toTime("yyyy年MM月dd日")}"
    }

    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(errCode: Int, msg: String) {
        super.onError(errCode, msg)
    }
}
