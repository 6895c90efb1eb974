/*
 * Lets a signed-in user change their password: both fields are checked, md5-hashed and posted with
 * the stored user id, and success finishes the screen with RESULT_OK. Text changes in either
 * field, debounced by 200 ms, turn the submit button on only while both fields hold text. The
 * click handler then rejects trimmed values that are empty or shorter than 6 characters. Going
 * through the forgot-password screen also ends here with RESULT_OK when that screen returns OK, so
 * the caller sees one success path either way.
 */
package com.torbevo.bl.ui.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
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
import kotlinx.android.synthetic.main.activity_modify_pwd.*
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast
import java.util.concurrent.TimeUnit

class ModifyPwdActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modify_pwd)
        setTitle(getString(R.string.modify_pwd))
        // skipInitialValue drops the event sent on subscribe, so the button state only changes
        // after typing; bind(this) ties the subscription to this activity.
        etOldPwdView.afterTextChangeEvents().skipInitialValue().debounce(200L, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe {
                checkState()
            }
            .bind(this)
        etPwdView.afterTextChangeEvents().skipInitialValue().debounce(200L, TimeUnit.MILLISECONDS)
            .defaultScheduler()
            .subscribe {
                checkState()
            }
            .bind(this)
        // The label's selected flag tracks visibility: selected means the new password is shown as
        // plain text, so a tap masks it again and clears the flag.
        tvStateView.setOnClickListener {
            val isSelected = it.isSelected
            if (isSelected) {
                etPwdView.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                etPwdView.transformationMethod = HideReturnsTransformationMethod.getInstance()
            }
            // Changing the transformation method moves the cursor, so it is put back at the end of
            // the text.
            etPwdView.setSelection(etPwdView.text.length)
            it.isSelected = !isSelected
        }

        tvForgetPwdView.setOnClickListener {
            startActivityForResult<ForgetPwdActivity>(1)
        }
        tvSubmit.setOnClickListener {
            // The trimmed value is checked, so "  abc  " counts as 3 characters and is rejected,
            // even though the untrimmed text enabled the button.
            val oldPwd = etOldPwdView.text.toString().trim()
            if (oldPwd.isEmpty()) {
                toast("密码不能为空")
                return@setOnClickListener
            }
            if (oldPwd.length < 6) {
                toast("请输入至少6位密码")
                return@setOnClickListener
            }
            val pwd = etPwdView.text.toString().trim()
            if (pwd.isEmpty()) {
                toast("密码不能为空")
                return@setOnClickListener
            }
            if (pwd.length < 6) {
                toast("请输入至少6位密码")
                return@setOnClickListener
            }
            modifyPwd(oldPwd, pwd)
        }
    }

    private fun checkState() {
        // Uses the untrimmed text, so fields holding only spaces still enable the button.
        tvSubmit.isEnabled = etOldPwdView.text.isNotEmpty() && etPwdView.text.isNotEmpty()
    }

    private fun modifyPwd(oldPwd: String, pwd: String) {
        showDialog()
        // decodeString returns null when nothing is stored under this key, and that value is sent
        // as is.
        val userId = MMKV.defaultMMKV().decodeString("userId")
        // Both passwords are sent only as md5 hashes of the trimmed text.
        Api.get().post(
            "user/updatePwd",
            mapOf("userId" to userId, "oldPassword" to oldPwd.md5(), "newPassword" to pwd.md5())
        )
            .defaultScheduler().subscribe(object : RespSubscriber<JsonPrimitive>(this, null) {
                override fun onSuccess(t: JsonPrimitive?, msg: String?) {
                    toast("密码修改成功")
                    setResult(Activity.RESULT_OK)
                    finish()
                }

                override fun showToast(): Boolean {
                    return true
                }

                override fun onError(code: Int, message: String) {
                    super.onError(code, message)
                }

            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the forgot-password screen started above, and its success counts as a
        // finished change here.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
