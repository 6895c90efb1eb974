/*
 * Shows the WeChat avatar and name cached in MMKV and lets the user unbind WeChat from their
 * account. onCreate reads the cached "wxHead" and "wxName" values and wires the title bar's
 * right-hand text to a confirmation dialog. Confirming calls cancelBound, which posts the stored
 * "userId" to the server. On success it removes the cached "wxOpenId", sets RESULT_OK for the
 * caller and closes.
 */
package com.torbevo.bl.ui.user

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import com.torbevo.bl.R
import com.torbevo.bl.dialogs.ConfirmDialog
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.JsonObject
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.support.v4.withArguments

class BoundWeChatInfoActivity : TitleActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bound_we_chat_info)
        setTitle("微信绑定")
        tv_right.setText("解绑")
        tv_right.setOnClickListener { v -> showCancelBoundDialog() }
        // Either value is null if it was never stored, and it is passed to the views unchanged.
        val path: String? = MMKV.defaultMMKV().decodeString("wxHead")
        val name: String? = MMKV.defaultMMKV().decodeString("wxName")
        findViewById<SimpleDraweeView>(R.id.headView).setImageURI(path)
        findViewById<TextView>(R.id.tv_name).setText(name)
    }

    private fun showCancelBoundDialog() {
        val dialog = ConfirmDialog().withArguments("title" to "解除绑定", "msg" to "要解除微信的绑定么？解绑后不能再使用微信快捷登录！", "right" to "解除")
        // Only button value 1 starts the unbind request; any other button leaves the binding
        // untouched.
        dialog.setDialogListener { bt, id -> if (bt == 1) cancelBound() }
        dialog.show(supportFragmentManager, "cd")
    }


    private fun cancelBound() {
        // The progress dialog is shown with canCancel = false while the request is in flight.
        showDialog(canCancel = false)
        // A missing userId is still sent, as a null map value.
        val userId: String? = MMKV.defaultMMKV().decodeString("userId")

        Api.get().post("user/removeWeiChatForApp", mapOf("userId" to userId)).defaultScheduler().subscribe(
                object : RespSubscriber<JsonObject>(this) {
                    override fun onSuccess(t: JsonObject?, msg: String?) {
                        val toast = Toast.makeText(this@BoundWeChatInfoActivity, "解绑成功", Toast.LENGTH_SHORT)
                        toast.show()
                        // Only the openId key is cleared; wxHead and wxName stay in MMKV.
                        MMKV.defaultMMKV().removeValueForKey("wxOpenId")
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun showToast() = true
                    override fun onError(errCode: Int, msg:String) {
                        super.onError(errCode, msg)
                    }
                }
        )
    }


}
