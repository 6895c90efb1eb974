/*
 * Verifies an SMS code for the phone number passed in the intent, and the intent's type value
 * decides what the code is used for: SMS login (0), WeChat login binding (2), or a code check
 * before setting a password (other values, with only 1 acting on success). Completing the entry in
 * codeView fires the request for the current type. Both login paths clear the old session, store
 * randomKey and token in MMKV, then call getUserInfo, which saves the user and finishes with
 * RESULT_OK. The countdown timer locks the resend button for 60 seconds on open and after each
 * successful resend, and is cancelled in onDestroy.
 */
package com.torbevo.bl.ui.user

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Toast
import cn.jpush.android.api.JPushInterface
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.optString
import cn.kt.baselib.view.PasswordInputEdt
import cn.velviren.netty.NettyClient
import com.torbevo.bl.R
import com.torbevo.bl.beans.User
import com.torbevo.bl.ext.clearLoginInfo
import com.torbevo.bl.ext.saveUserInfo
import com.torbevo.bl.ext.sendLoginBroadcast
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.tencent.mmkv.MMKV
import io.rong.imkit.RongIM
import io.rong.imlib.model.UserInfo
import kotlinx.android.synthetic.main.activity_valid_code.*
import org.jetbrains.anko.startActivityForResult

class ValidCodeActivity : TitleActivity() {

    /**
     * Read lazily from the "phone" extra and null if it is absent; sent as telephoneNumber by
     * every request here.
     */
    val phone: String? by lazy { intent.getStringExtra("phone") }
    /**
     * Defaults to 0, the SMS login path, when the extra is missing; it chooses both the request
     * made on code entry and the endpoint used for resending.
     */
    val type: Int by lazy { intent.getIntExtra("type", 0) }


    /**
     * Runs for 60 s with a 1 s tick; onTick shows whole seconds left, e.g. 59500 ms / 1000 = 59.
     * onFinish is the only place the button is re-enabled.
     */
    val countDownTimer = object : CountDownTimer(60 * 1000L, 1000L) {
        override fun onFinish() {
            tvSendCodeView.text = "重新获取验证码"
            tvSendCodeView.isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            tvSendCodeView.text = String.format("%ss后可重新获取验证码", millisUntilFinished / 1000)

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_valid_code)

        tv_tip2.text = "验证码已发送至$phone"

        // Called when the input view reports the full code; the same type value used in sendSms
        // picks which request handles it.
        codeView.setOnInputOverListener(object : PasswordInputEdt.onInputOverListener {
            override fun onInputOver(code: String?) {
                when (type) {
                    0 -> {
                        smsLogin(code.toString())

                    }
                    2 -> {
                        wxLoginBind(code.toString())
                    }
                    else -> {
                        checkSms(code.toString())
                    }
                }


            }

            override fun onInputChange(input: String?) {
            }

        })

        tvSendCodeView.setOnClickListener {
            sendSms()
        }

        // The button starts locked and the countdown starts right away, since the tip line states
        // that a code has already been sent to phone.
        tvSendCodeView.isEnabled = false
        countDownTimer.start()
    }

    private fun sendSms() {
        showDialog(null, false)
        // Type 1 requests a password-update code; every other type, including 0 and 2, requests a
        // login code.
        val url = when (type) {
            1 -> {
                "user/sendSmsForUpdatePwd"
            }
            else -> {
                "user/sendSmsForLogin"
            }
        }

        Api.get().post(url, mapOf("telephoneNumber" to phone))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Any?>(this@ValidCodeActivity, JsonPrimitive::class.java) {
                    // Only a successful send locks the button and restarts the 60 s countdown.
                    override fun onSuccess(data: Any?, msg: String?) {
                        val resultData = data as JsonPrimitive?
                        Toast.makeText(this@ValidCodeActivity, "发送成功", Toast.LENGTH_SHORT).show()
                        tvSendCodeView.isEnabled = false
                        countDownTimer.start()
                    }

                    override fun showToast(): Boolean = true
                })
    }

    /**
     * Checks the code without logging in; its outcome is used only for type 1.
     */
    private fun checkSms(code: String) {
        showDialog(null, false)
        Api.get().post("user/checkCode",
                mapOf("telephoneNumber" to phone, "code" to code))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Any?>(this@ValidCodeActivity, JsonObject::class.java) {
                    override fun onSuccess(data: Any?, msg: String?) {
                        val resultData = data as JsonObject?
                        when (type) {
                            // Request code 1 is the value onActivityResult checks to pass
                            // SetPwd2Activity's result back to the caller.
                            1 -> {
                                startActivityForResult<SetPwd2Activity>(1, "phone" to phone)
                            }
                        }

                    }

                    override fun showToast(): Boolean = true
                })
    }

    /**
     * On success, replaces any existing session with the one returned for this phone and code.
     */
    private fun smsLogin(code: String) {
        showDialog(null, false)
        Api.get().post("user/loginBySms", mapOf("telephoneNumber" to phone, "code" to code))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Any?>(this@ValidCodeActivity, JsonObject::class.java) {
                    override fun onSuccess(data: Any?, msg: String?) {
                        val resultData = data as JsonObject?
                        if (resultData != null) {

                            this@ValidCodeActivity.clearLoginInfo()

                            // Teardown errors are swallowed so the new credentials are still
                            // stored and getUserInfo still runs.
                            try {
                                NettyClient.getInstance().stopWebService()
                                JPushInterface.deleteAlias(this@ValidCodeActivity, 1)
                            } catch (e: Exception) {
                            }

                            val userId = resultData.optString("id")
                            val randomKey = resultData.optString("randomKey")
                            val token = resultData.optString("token")

                            // randomKey and token are written before getUserInfo is called; a
                            // missing field is passed as whatever optString returns.
                            MMKV.defaultMMKV().encode("randomKey", randomKey)
                            MMKV.defaultMMKV().encode("token", token)

                            getUserInfo(userId)
                        }
                    }

                    override fun showToast(): Boolean = true
                })
    }

    /**
     * The wxCode extra goes out as "code" and the typed SMS code as "smsCode"; success handling
     * matches smsLogin step for step.
     */
    private fun wxLoginBind(code: String) {
        val wxcode = intent.getStringExtra("wxCode")
        showDialog(null, false)
        Api.get().post("user/registAndLoginByWeiChatForApp",
                mapOf("telephoneNumber" to phone, "smsCode" to code,
                        "code" to wxcode
                )).defaultScheduler()
                .subscribe(object : RespSubscriber<Any?>(this@ValidCodeActivity, JsonObject::class.java) {
                    override fun onSuccess(data: Any?, msg: String?) {
                        val resultData = data as JsonObject?
                        if (resultData != null) {

                            this@ValidCodeActivity.clearLoginInfo()

                            try {
                                NettyClient.getInstance().stopWebService()
                                JPushInterface.deleteAlias(this@ValidCodeActivity, 1)
                            } catch (e: Exception) {
                            }

                            val userId = resultData.optString("id")
                            val randomKey = resultData.optString("randomKey")
                            val token = resultData.optString("token")

                            MMKV.defaultMMKV().encode("randomKey", randomKey)
                            MMKV.defaultMMKV().encode("token", token)

                            getUserInfo(userId)
                        }
                    }

                    override fun showToast(): Boolean = true
                })
    }

    /**
     * Final step of both login paths. A null user returns early with no result set and the
     * activity left open.
     */
    fun getUserInfo(userId: String?) {

        showDialog(null, false)

        Api.get().post("user/getById", mapOf("userId" to userId))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Any?>(this@ValidCodeActivity, User::class.java) {
                    override fun onSuccess(data: Any?, msg: String?) {
                        val user = data as User? ?: return
                        Toast.makeText(this@ValidCodeActivity, "登录成功", Toast.LENGTH_SHORT).show()

                        // userId is the value passed in, not user.id from the response.
                        MMKV.defaultMMKV().encode("userId", userId)
                        MMKV.defaultMMKV().encode("imToken", user.IMToken)

                        // A null alias is replaced by an empty string; headPic is parsed as given.
                        val userInfo = UserInfo(user.id, user.alias ?: "", Uri.parse(user.headPic))
                        RongIM.getInstance().currentUserInfo = userInfo

                        sendLoginBroadcast()
                        saveUserInfo(user)
                        // RESULT_OK followed by finish ends the flow for whichever activity
                        // started this one.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun showToast(): Boolean = true
                })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the password screen launched with request code 1 closes
        // this screen with RESULT_OK.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further ticks from writing to tvSendCodeView after the activity is
        // destroyed; any exception is printed and ignored.
        try {
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

}
