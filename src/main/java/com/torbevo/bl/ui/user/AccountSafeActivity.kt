/*
 * Runs the account-security screen. Taps on the phone, password and WeChat rows open other screens
 * or start WeChat authorization, depending on flags read from MMKV. WeChat binding is a chain:
 * getWeChatAuthInfo starts authorization, and onResp receives the result because the activity is a
 * registered WXRespListener. bindWeChat then posts the code, BindWeChatSubscriber stores the bound
 * flag and calls getUserInfo, and UserInfoSubscriber saves the user and calls refreshState. The
 * listener is added in onCreate and removed in onDestroy.
 */
package com.torbevo.bl.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import com.torbevo.bl.R
import com.torbevo.bl.net.Api
import com.torbevo.bl.utils.PayUtil
import com.torbevo.bl.utils.WXRespListener
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mmkv.MMKV
import com.umeng.socialize.UMShareAPI
import kotlinx.android.synthetic.main.activity_account_safe.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class AccountSafeActivity : TitleActivity(), WXRespListener {

    private val shareApi: UMShareAPI by lazy {
        UMShareAPI.get(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_safe)
        setTitle(getString(R.string.account_safe))

        changePhoneView.setOnClickListener {
            startActivityForResult<ModifyPhoneActivity>(0)
        }
        modifyPwdView.setOnClickListener {
            val pwd = MMKV.defaultMMKV().decodeString("userSetPwd")
            // A password counts as set only when "userSetPwd" holds exactly "1". A null, empty or
            // any other value opens SetPwdActivity with request code 1.
            if (pwd.isNullOrEmpty() || pwd != "1") {//未设置密码
                startActivityForResult<SetPwdActivity>(1)
            } else {
                startActivityForResult<ModifyPwdActivity>(2)
            }
        }
        weChatView.setOnClickListener {
            val wxOpenId = MMKV.defaultMMKV().decodeString("wxOpenId")
            // WeChat counts as bound only when "wxOpenId" holds exactly "0", the value
            // BindWeChatSubscriber writes. Any other value starts authorization instead of opening
            // BoundWeChatInfoActivity.
            if (wxOpenId.isNullOrEmpty() || wxOpenId != "0") {//未绑定微信
                getWeChatAuthInfo()
            } else {
                startActivityForResult<BoundWeChatInfoActivity>(9)
            }
        }

        // The password label is set only here, since onResume refreshes only the WeChat label. A
        // successful result for code 1 closes this screen anyway.
        val pwd = MMKV.defaultMMKV().decodeString("userSetPwd")
        if (pwd.isNullOrEmpty() || pwd != "1") {//未设置密码
            modifyPwdView.text = "设置密码"
        } else {
            modifyPwdView.text = "修改密码"
        }

        PayUtil.addWXRespListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        shareApi.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // Only a successful password setup (code 1) ends this screen with RESULT_OK.
                // Results for codes 0, 2 and 9 are ignored here.
                1 -> {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-reading the flag on each resume picks up any change to "wxOpenId" made while this
        // screen was hidden.
        refreshState()
    }

    fun refreshState() {
        val wxOpenId = MMKV.defaultMMKV().decodeString("wxOpenId")
        if (wxOpenId.isNullOrEmpty() || wxOpenId != "0") {//未绑定微信
            weChatStateView.text = "未绑定"
        } else {
            weChatStateView.text = "已绑定"
        }
    }

    /**
     * 向微信注册、发起授权获取code
     */
    private fun getWeChatAuthInfo() {
        PayUtil.initWeChatPay(this, "WECHAT_APP_ID")
        // If WeChat is unsupported, the method returns before showing the dialog, so no dialog
        // waits for an onResp that never comes.
        if (!PayUtil.checkSupportWeChat(this)) {//不支持微信
            toast("请先安装微信！")
            return
        }
        showDialog("授权中...", false)
        PayUtil.wxAuth()
    }

    private fun bindWeChat(code: String) {
        showDialog(canCancel = false)
        val userId = MMKV.defaultMMKV().decodeString("userId")

        Api.get().post("user/bindWeiChatForApp", mapOf("code" to code, "userId" to userId))
                .defaultScheduler()
                .subscribe(BindWeChatSubscriber(true, this, null, this))
    }

    fun getUserInfo() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        Api.get().post("user/getById", mapOf("userId" to userId))
                .defaultScheduler()
                .subscribe(UserInfoSubscriber(true, this, null, this))
    }

    override fun onResp(resp: BaseResp) {
        // The dialog is dismissed for any response, but only an authorization response leads to
        // binding.
        dismissDialog()
        if (resp is SendAuth.Resp) {
            val code = resp.code
            bindWeChat(code)
        }
    }

    override fun onDestroy() {
        // The listener is removed first, so a WeChat response arriving during teardown is not
        // delivered to this activity.
        PayUtil.removeWXRespListener(this)
        super.onDestroy()
        PayUtil.unregisterApp()
    }
}
