/*
 * An activity shown as a dialog displays a notice, with title and message taken from intent
 * extras, and offers to open the related order. The right button posts the "id" extra to the
 * order-detail endpoint. On a non-null Order it opens OrderDetailActivity with the order under
 * "data" and finishes. Without an id it shows a toast and closes instead. The left button only
 * finishes.
 */
package com.torbevo.bl.dialogs

import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.DialogActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.screenWidth
import com.torbevo.bl.R
import com.torbevo.bl.beans.Order
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.user.OrderDetailActivity
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.wrapContent

class NewNoticeDialog : DialogActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_confirm)
        window.setGravity(Gravity.CENTER)
        // Width is 80% of the screen, e.g. 1080 px gives 864; toInt truncates any fraction.
        window.setLayout((screenWidth(this) * 0.8).toInt(), wrapContent)
        setFinishOnTouchOutside(false)

        // The default title is set first and is replaced only when a "title" extra is present.
        findViewById<TextView>(R.id.tvTitle).text = "温馨提示"
        if (intent.hasExtra("title")) {
            val s = intent.getStringExtra("title")
            findViewById<TextView>(R.id.tvTitle).text = s
        }

        // Without a "msg" extra the layout's own content text stays.
        if (intent.hasExtra("msg")) {
            val s = intent.getStringExtra("msg")
            findViewById<TextView>(R.id.tv_content).text = s
        }

        findViewById<TextView>(R.id.tv_left).text = "确定"
        findViewById<TextView>(R.id.tv_right).text = "前往查看"

        findViewById<TextView>(R.id.tv_left).setOnClickListener {
            finish()
        }

        //查看详情
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            if (intent.hasExtra("id")) {
                getOrderDetail(intent.getStringExtra("id"))
            } else {
                Toast.makeText(this, "订单信息错误，无法查看详细信息", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    /**
     * 获取订单详情
     */
    private fun getOrderDetail(id: String) {
        showDialog(null, false)
        // The id is sent under the key "orderRecordId".
        Api.get().post("user/orderRecord/getOrderDetail", mapOf("orderRecordId" to id))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<Order?>(this, null) {
                    override fun showToast(): Boolean = true

                    override fun onSuccess(data: Order?, msg: String) {
                        // A null result does nothing, so the dialog stays open.
                        data?.let {
                            startActivity<OrderDetailActivity>("data" to it)
                            finish()
                        }
                    }

                    // Only the base handling runs, and the activity stays open with the button
                    // still active for another attempt.
                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                    }
                })
    }
}
