/*
 * Lets the user request a password-reset SMS code for a phone number, then hands off to the
 * code-entry screen. Typing in the phone field enables the send button once it is non-empty.
 * Tapping the button checks the trimmed number and posts it, and ForgetPwdSendSmsResponse opens
 * ValidCodeActivity on success. When that screen returns RESULT_OK, this screen passes RESULT_OK
 * to its own caller and closes.
 */
package com.torbevo.bl.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone
import com.torbevo.bl.R
import com.torbevo.bl.net.Api
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_forget_pwd.*
import org.jetbrains.anko.toast

class ForgetPwdActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)

        // skipInitialValue leaves the button in its layout state until the first edit, and the 200
        // ms debounce waits for typing to pause before it checks the text again.
        etPhoneView.afterTextChangeEvents().skipInitialValue().debounce(200, TimeUnit.MILLISECONDS)
                .defaultScheduler().subscribe {
                    var text = it.editable
                    tvSendCodeView.isEnabled = !(text == null || text.isEmpty())
                }.bind(this)

        tvSendCodeView.setOnClickListener {
            var phone = etPhoneView.text.toString().trim()
            if (phone.isEmpty()) {
                toast("手机号不能为空")
                return@setOnClickListener
            }
            if (!isValidPhone(phone)) {
                toast("手机号格式不正确")
                return@setOnClickListener
            }
            sendSms(phone)
        }
    }

    /**
     * 发送短信验证码
     */
    private fun sendSms(phone: String) {
        showDialog()
        Api.get().post("user/sendSmsForUpdatePwd", mapOf("telephoneNumber" to phone))
                .defaultScheduler()
                .subscribe(ForgetPwdSendSmsResponse(true, this, null, this, phone))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so an OK from ValidCodeActivity (started with code 0)
        // closes the whole reset flow.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
