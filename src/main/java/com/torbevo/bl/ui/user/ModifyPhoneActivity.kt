/*
 * Lets the user change their bound phone number in two steps: request an SMS code for the new
 * number, then submit the number with that code. Both input fields feed debounced text-change
 * streams into checkState, which enables the submit button only while both fields hold non-blank
 * text. The get-code button validates the number and calls sendSms. On success, sendSms disables
 * that button and starts a 60-second countdown that re-enables it. Submit validates again and
 * calls updatePhone, which saves the new number locally and closes the screen on success.
 */
package com.torbevo.bl.ui.user

import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone
import com.torbevo.bl.R
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.JsonPrimitive
import com.jakewharton.rxbinding3.widget.TextViewAfterTextChangeEvent
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.tencent.mmkv.MMKV
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class ModifyPhoneActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_phone)

        setTitle(getString(R.string.change_phone))

        // skipInitialValue drops the event emitted at subscription time, so checkState first runs
        // only after an edit. Debounce waits for a 200 ms pause, so a burst of keystrokes leads to
        // a single check.
        val etPhoneVal = findViewById<EditText>(R.id.etPhoneView)
        defaultScheduler(etPhoneVal.afterTextChangeEvents()
                .skipInitialValue()
                .debounce(200, TimeUnit.MILLISECONDS))
                .subscribe(object : Consumer<TextViewAfterTextChangeEvent> {
                    override fun accept(t: TextViewAfterTextChangeEvent) {

                        checkState()

                    }
                })

        // The code field gets the same stream, and checkState reads both fields, so a change to
        // either one re-evaluates the submit button.
        val etCodeVal = findViewById<EditText>(R.id.etCodeView)
        defaultScheduler(etCodeVal.afterTextChangeEvents()
                .skipInitialValue()
                .debounce(200, TimeUnit.MILLISECONDS))
                .subscribe(object : Consumer<TextViewAfterTextChangeEvent> {
                    override fun accept(t: TextViewAfterTextChangeEvent) {

                        checkState()

                    }
                })


        // Checks run in order: a blank trimmed number first, then the isValidPhone format check.
        // Only a number that passes both reaches sendSms; for example "   " trims to empty and
        // stops at the first toast.
        findViewById<TextView>(R.id.tvGetCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val phone = findViewById<EditText>(R.id.etPhoneView).text.toString().trim()
                if (phone.isEmpty()) {
                    val toast = Toast.makeText(this@ModifyPhoneActivity, "手机号不能为空", Toast.LENGTH_SHORT)
                    toast.show()
                } else if (!isValidPhone(phone)) {
                    val toast = Toast.makeText(this@ModifyPhoneActivity, "手机号格式不正确", Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    sendSms(phone)
                }
            }


        })

        // The phone checks are repeated here because the button's enabled state tracks only
        // non-blank text, not number format. The code is sent trimmed but otherwise unchecked.
        findViewById<TextView>(R.id.tvSubmit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val phone = findViewById<EditText>(R.id.etPhoneView).text.toString().trim()
                if (phone.isEmpty()) {
                    val toast = Toast.makeText(this@ModifyPhoneActivity, "手机号不能为空", Toast.LENGTH_SHORT)
                    toast.show()
                } else if (!isValidPhone(phone)) {
                    val toast = Toast.makeText(this@ModifyPhoneActivity, "手机号格式不正确", Toast.LENGTH_SHORT)
                    toast.show()
                } else {
                    val code = findViewById<EditText>(R.id.etCodeView).text.toString().trim()
                    updatePhone(phone, code)
                }

            }


        })
    }

    /**
     * countDownTimer is a property created with the activity, but it touches views only after
     * start() is called here, which happens after setContentView. The get-code button becomes
     * clickable again only in the timer's onFinish.
     */
    private fun sendSms(phone: String) {

        showDialog(null, false)
        defaultScheduler(Api.get().post("user/sendSmsForUpdateTel", mapOf(
                "newTelephoneNumber" to phone
        ))).subscribe(object : RespSubscriber<JsonPrimitive>(this) {
            override fun onSuccess(data: JsonPrimitive?, msg: String?) {
                val toast = Toast.makeText(this@ModifyPhoneActivity, "发送成功", Toast.LENGTH_SHORT)
                toast.show()

                findViewById<TextView>(R.id.tvGetCode).isEnabled = false
                countDownTimer.start()
            }

            override fun showToast(): Boolean {
                return true
            }

            override fun onError(code: Int, errMsg: String) {
                super.onError(code, errMsg)
            }


        })
    }

    /**
     * Enabled only when both trimmed values are non-empty. For example, phone "138" with code ""
     * disables submit, and phone "138" with code "1" enables it. Number format is not checked
     * here.
     */
    private fun checkState() {
        val tvSubmit = findViewById<TextView>(R.id.tvSubmit)
        val phone = findViewById<EditText>(R.id.etPhoneView).text.toString().trim()
        tvSubmit.isEnabled = phone.length > 0 && findViewById<EditText>(R.id.etCodeView).text.toString().trim().isNotEmpty()
    }


    /**
     * The stored userId is read from the default MMKV instance and sent with the number and code.
     * On success, the new number is written under "userPhone" before finish(), so later reads of
     * that key see the updated value.
     */
    private fun updatePhone(phone: String, code: String) {

        showDialog(null, false)

        val userId = MMKV.defaultMMKV().decodeString("userId")

        defaultScheduler(Api.get().post("user/updateTel", mapOf(
                "newTelephoneNumber" to phone,
                "code" to code,
                "userId" to userId
        ))).subscribe(object : RespSubscriber<JsonPrimitive>(this) {

            override fun onSuccess(data: JsonPrimitive?, msg: String?) {
                val toast = Toast.makeText(this@ModifyPhoneActivity, "手机号更换成功", Toast.LENGTH_SHORT)
                toast.show()

                MMKV.defaultMMKV().encode("userPhone", phone)

                finish()
            }

            override fun showToast(): Boolean {
                return true
            }

            override fun onError(code: Int, errMsg: String) {
                super.onError(code, errMsg)
            }


        })

    }

    // 60 s resend cooldown for the verification code button, ticking once per second
    private val countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
        // Restores the resend label and re-enables the button, which sendSms had disabled.
        override fun onFinish() {
            findViewById<TextView>(R.id.tvGetCode).setText("重新发送验证码")
            findViewById<TextView>(R.id.tvGetCode).isEnabled = true
        }

        // millisUntilFinished / 1000 is integer division, so 59 500 ms shows 59. The label
        // therefore counts whole seconds down from about 59.
        override fun onTick(millisUntilFinished: Long) {
            findViewById<TextView>(R.id.tvGetCode).setText(String.format("重新发送验证码(%s)", millisUntilFinished / 1000))
        }
    }


    /**
     * Cancelling stops any pending tick or finish callback from updating views after the activity
     * is destroyed. Any exception is only printed, so teardown continues.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            countDownTimer.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
