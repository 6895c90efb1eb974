/*
 * Lets the user set a password: the input field enables the submit button once it holds at least
 * six characters, and a tap checks the trimmed text again before posting its MD5 with the stored
 * user id. On success it stores a flag in MMKV, returns RESULT_OK to the caller and closes.
 */
package com.torbevo.bl.ui.user

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.md5
import com.torbevo.bl.R
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.JsonPrimitive
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.tencent.mmkv.MMKV
import java.util.concurrent.TimeUnit

class SetPwdActivity : TitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_pwd)
        setTitle("设置密码")

        val etPwdView = findViewById<EditText>(R.id.etPwdView)
        // skipInitialValue ignores the event for the field's starting text, and the 200 ms
        // debounce updates the button only after typing pauses; bind(this) attaches the
        // subscription to this activity.
        etPwdView.afterTextChangeEvents()
            .skipInitialValue()
            .debounce(200, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe {
                val text = it.editable
                val tvSubmit = findViewById<TextView>(R.id.tvSubmit)
                // This counts raw characters, e.g. "abc12" (5) keeps the button disabled and
                // "abc123" enables it, so spaces also count here.
                tvSubmit.isEnabled = !(text.isNullOrEmpty() || text.length < 6)
            }
            .bind(this)

        findViewById<TextView>(R.id.tvSubmit)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val pwdStr =
                        findViewById<EditText>(R.id.etPwdView).text.toString().trim()
                    // Checked again on the trimmed text because spaces can enable the button, e.g.
                    // "  abc  " passes the length rule above but trims to "abc" and gets the
                    // six-character toast.
                    if (pwdStr.isEmpty()) {
                        Toast.makeText(this@SetPwdActivity, "密码不能为空", Toast.LENGTH_SHORT)
                            .show()
                    } else if (pwdStr.length < 6) {
                        Toast.makeText(this@SetPwdActivity, "请输入至少6位密码", Toast.LENGTH_SHORT)
                            .show()
                    } else {
                        submitPwd(pwdStr)
                    }
                }
            })
    }

    private fun submitPwd(pwd: String) {
        showDialog()
        // The value saved under "userId" is sent as the id of the user to update.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // md5() is applied to the password before it goes into the request body.
        Api.get()
            .post(
                "user/updateUserInfo",
                mapOf("id" to userId, "password" to pwd.md5())
            )
            .defaultScheduler()
            .subscribe(object : RespSubscriber<Any?>(this, JsonPrimitive::class.java) {
                override fun onSuccess(data: Any?, msg: String?) {
                    val json = data as JsonPrimitive
                    Toast.makeText(this@SetPwdActivity, "密码设置成功", Toast.LENGTH_SHORT)
                        .show()
                    // The string "1" under "userSetPwd" records in MMKV that a password has been
                    // set.
                    MMKV.defaultMMKV().encode("userSetPwd", "1")
                    // RESULT_OK tells the activity that started this screen for a result that the
                    // password was saved.
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                // request errors are shown as a toast
                override fun showToast(): Boolean = true
            })
    }
}
