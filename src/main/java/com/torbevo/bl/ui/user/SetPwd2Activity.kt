/*
 * Final screen of resetting a password by SMS for the phone number passed in the "phone" extra.
 * Submit becomes enabled once the field holds at least 6 characters. On click, the trimmed
 * password is checked, MD5-hashed and posted to user/updatePwdBySms. On success, the stored login
 * is cleared, the socket and push alias are stopped, and MainActivity opens with "type" set to 1.
 */
package com.torbevo.bl.ui.user

import android.os.Bundle
import cn.jpush.android.api.JPushInterface
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.md5
import cn.velviren.netty.NettyClient
import com.torbevo.bl.R
import com.torbevo.bl.ext.clearLoginInfo
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.MainActivity
import com.google.gson.JsonObject
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import kotlinx.android.synthetic.main.activity_set_pwd2.*
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class SetPwd2Activity : TitleActivity() {
    private val phone by lazy { intent.getStringExtra("phone") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_pwd2)

        etPwdView.afterTextChangeEvents()
                .skipInitialValue()
                .debounce(200, TimeUnit.MILLISECONDS)
                .defaultScheduler()
                .subscribe({
                    // This counts untrimmed text, but the click handler trims first; "  12345 "
                    // enables the button, yet tapping it gives the at-least-6 message.
                    tvSubmit.isEnabled = !it.editable.isNullOrEmpty() && it?.editable?.length!! >= 6
                }).bind(this)

        tvSubmit.setOnClickListener {
            // Leading and trailing spaces are removed before validation, so they never count
            // toward the minimum length or the submitted password.
            val pwd = etPwdView.text.toString().trim()
            when {
                pwd.isEmpty() -> toast("密码不能为空")
                pwd.length < 6 -> toast("请输入至少6位密码")
                else -> submitPwd(pwd)
            }
        }
    }

    private fun submitPwd(pwd: String) {
        showDialog()
        // Only the MD5 hash of the password is sent, never the plain text.
        Api.get().post("user/updatePwdBySms", mapOf(
                "telephoneNumber" to phone,
                "password" to pwd.md5()
        )).defaultScheduler()
                .subscribe(object : RespSubscriber<JsonObject>(this, null) {
                    override fun onSuccess(result: JsonObject?, msg: String) {
                        toast("密码找回成功")
                        //登出删除token相关信息、停止Socket、停止JPush
                        clearLoginInfo()
                        // Failures while stopping the socket or removing the alias are swallowed
                        // so that closeAll and the navigation still run.
                        try {
                            NettyClient.getInstance().stopWebService()
                            JPushInterface.deleteAlias(this@SetPwd2Activity, 1)
                        } catch (e: Exception) {
                        }
                        // closeAll runs first, and MainActivity is started afterwards with the
                        // "type" extra 1.
                        closeAll()
                        startActivity<MainActivity>("type" to 1)
                    }

                    override fun showToast(): Boolean = true
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }
}
