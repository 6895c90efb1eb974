/*
 * Sign-in screen that swaps between verification-code and password login fragments and runs a
 * WeChat login. Tapping the WeChat button asks PayUtil for authorization, and the auth code
 * arrives in onResp. weChatLogin exchanges that code with the server for a token and keys, and
 * getUserInfo then fetches, stores and announces the user. The activity registers itself as a
 * WeChat response listener in onCreate and removes itself in onDestroy. An unregistered WeChat
 * account is sent to phone binding under request code 2, and an OK result from there finishes this
 * screen with OK.
 */
package com.torbevo.bl.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.net.Uri
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.optString

import com.torbevo.bl.R
import com.torbevo.bl.beans.User
import com.torbevo.bl.ext.clearLoginInfo
import com.torbevo.bl.ext.saveUserInfo
import com.torbevo.bl.ext.sendLoginBroadcast
import com.torbevo.bl.fragments.CodeLoginFragment
import com.torbevo.bl.fragments.PwdLoginFragment
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.utils.PayUtil
import com.torbevo.bl.utils.WXRespListener
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mmkv.MMKV
import cn.jpush.android.api.JPushInterface
import cn.velviren.netty.NettyClient

import io.rong.imkit.RongIM
import io.rong.imlib.model.UserInfo

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class LoginActivity : TitleActivity(), WXRespListener {

    /**
     * Read from the launching intent; false when the extra is absent. It decides whether a
     * successful login opens MainActivity or returns RESULT_OK.
     */
    val isNew by lazy { intent.getBooleanExtra("isNew", false) }
    /**
     * Consecutive quick taps on tv1; lastTime holds the previous tap's timestamp (0 before the
     * first tap).
     */
    private var count = 0
    private var lastTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        tv_right.text = "密码登录"
        // Toggles type and sets the right-hand label to the mode a further tap would switch to,
        // then rebuilds the fragment.
        tv_right.setOnClickListener {
            if (type == 1) {
                type = 0;tv_right.text = "密码登录"
            } else {
                type = 1;tv_right.text = "验证码登录"
            }
            changeFragment()
        }
        findViewById<TextView>(R.id.tv_wechat).setOnClickListener {
            if (!PayUtil.checkSupportWeChat(this)) {
                Toast.makeText(this, "请先安装微信！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The dialog shown here is dismissed in onResp when WeChat replies.
            showDialog()
            PayUtil.wxAuth()
        }
        // Ten quick taps (under 500 ms apart) open the debug settings
        findViewById<TextView>(R.id.tv1).setOnClickListener {
            val currentTime = System.currentTimeMillis()
            // On the first tap the gap is 0, so that tap counts as 1. Ten taps each under 500 ms
            // apart reach 10. A 600 ms gap resets the count to 0.
            if (lastTime == 0L) lastTime = currentTime
                if ((currentTime - lastTime) < 500) {
                    count++
                }else{
                    count = 0
                }
            lastTime = currentTime
            if (count >= 10) {
                count = 0
                startActivity<DebugSettingActivity>()
            }
        }
        PayUtil.initWeChatPay(this, "YOUR_WECHAT_APP_ID")
        PayUtil.addWXRespListener(this)
        changeFragment()
    }

    /**
     * 1 selects PwdLoginFragment and any other value CodeLoginFragment; it starts at 0, matching
     * the initial label.
     */
    private var type = 0

    private fun changeFragment() {
        // A new fragment is created on every switch, so its state is not kept.
        val f = if (type == 1) PwdLoginFragment() else CodeLoginFragment()
        f.userVisibleHint = true
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.container, f, "content")
            .commitAllowingStateLoss()
    }

    private fun weChatLogin(code: String) {
        showDialog()

        Api.get().post("user/loginByWeiChatForApp", mapOf("code" to code))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<JsonObject?>(this, null) {
                override fun onSuccess(t: JsonObject?, msg: String?) {
                    if (t != null) {
                        // Existing login data, the socket service and the push alias are cleared
                        // before the new session's values are stored. Failures while stopping the
                        // service or deleting the alias are ignored, so login continues.
                        clearLoginInfo()
                        try {
                            NettyClient.getInstance().stopWebService()
                            JPushInterface.deleteAlias(this@LoginActivity, 1)
                        } catch (e: Exception) {
                        }
                        val userId = t.optString("id")
                        val randomKey = t.optString("randomKey")
                        val token = t.optString("token")
                        // randomKey and token are saved before getUserInfo is called.
                        MMKV.defaultMMKV().encode("randomKey", randomKey)
                        MMKV.defaultMMKV().encode("token", token)
                        getUserInfo(userId)
                    }
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(e: Int, msg: String) {
                    super.onError(e, msg)
                    // Only error code 1 whose message contains the unregistered text opens phone
                    // binding, passing the same WeChat code.
                    if (e == 1 && msg.contains("未注册")) {
                        startActivityForResult<WxBindPhoneActivity>(2, "wxCode" to code)
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 2 (WeChat phone binding) with RESULT_OK finishes this screen.
        if (RESULT_OK == resultCode && requestCode == 2) {
            setResult(RESULT_OK)
            finish()
        }
    }

    fun getUserInfo(userId: String?){
        showDialog()
        Api.get().post("user/getById",mapOf("userId" to userId))
            .defaultScheduler()
            .subscribe(object : RespSubscriber<User?>(this, null) {
                override fun onSuccess(t: User?, msg: String?) {
                    // A null body ends here with nothing stored and the screen left open.
                    if (t == null) return
                    Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                    MMKV.defaultMMKV().encode("userId", userId)
                    MMKV.defaultMMKV().encode("imToken", t.IMToken)
                    // A user with no alias is given an empty display name.
                    val userInfo = UserInfo(t.id,t.alias ?: "",Uri.parse(t.headPic))
                    RongIM.getInstance().currentUserInfo = userInfo
                    this@LoginActivity.sendLoginBroadcast()
                    this@LoginActivity.saveUserInfo(t)
                    // finish runs in both branches, so the screen closes after a successful login.
                    if (isNew) this@LoginActivity.startActivity<MainActivity>()
                    else this@LoginActivity.setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(e: Int, msg: String) {
                    super.onError(e, msg)
                }
            })
    }

    override fun onResp(resp: BaseResp) {
        dismissDialog()
        // Responses other than SendAuth.Resp only dismiss the dialog.
        if (resp is SendAuth.Resp) {
            val code = resp.code
            weChatLogin(code)
        }
    }

    override fun onDestroy() {
        PayUtil.removeWXRespListener(this)
        PayUtil.unregisterApp()
        super.onDestroy()
    }
}
