/*
 * Lets the user pick a cancellation reason for an order and posts it to the cancel endpoint.
 * onCreate changes the radio button labels based on the type and data extras and sets isGoShop.
 * submit then uses isGoShop to choose which reason array turns the checked label into a numeric
 * reason code. On success the activity returns RESULT_OK to its caller and closes.
 */
package com.torbevo.bl.ui

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import cn.kt.baselib.activity.TitleActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.beans.Order
import com.torbevo.bl.net.Api
import com.torbevo.bl.net.RespSubscriber
import com.google.gson.JsonPrimitive

class CancelOrderActivity : TitleActivity() {

    /**
     * Set only in onCreate. When true, submit looks up the checked label in reasonsShop instead of
     * reasons.
     */
    private var isGoShop = false

    private val id: String? by lazy { intent.getStringExtra("id") }

    private val reasons: Array<String> by lazy { resources.getStringArray(R.array.cancel_reason) }

    private val reasonsShop: Array<String> by lazy { resources.getStringArray(R.array.cancel_reason_shop) }

    private val type: Int by lazy { intent.getIntExtra("type", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_order)
        setTitle("取消原因")
        if (type == 1) {
            findViewById<RadioButton>(R.id.rb1).text = "计划有变，暂时不需要帮手"
        }
        // Always shown here and hidden again below for in-store orders, so whether it ends up
        // visible depends on the order passed in.
        findViewById<RadioButton>(R.id.rb3).visible()
        if (intent.hasExtra("data")) {
            val order = intent.getParcelableExtra<Order>("data")
            // in-store orders that are not delivered use the shop reasons
            if (order.orderType == 4 && order.isDelivery != "0") {
                isGoShop = true
                findViewById<RadioButton>(R.id.rb3).gone()
                findViewById<RadioButton>(R.id.rb1).text = reasonsShop[0]
                findViewById<RadioButton>(R.id.rb2).text = reasonsShop[1]
            }
        }

        findViewById<TextView>(R.id.tv_submit).setOnClickListener { submit() }
    }

    private fun submit() {
        val rg = findViewById<RadioGroup>(R.id.rg)
        // This local id hides the order id field, which is why the request uses this.id. A value
        // of -1 means no button is checked.
        val id = rg.checkedRadioButtonId
        if (id == -1) {
            Toast.makeText(this, "请选择取消原因", Toast.LENGTH_SHORT).show()
            return
        }
        val content = findViewById<EditText>(R.id.et_content).text.toString().trim()
        // Only the rb5 choice needs a written description; any other reason can be sent with empty
        // content.
        if (findViewById<RadioButton>(R.id.rb5).isChecked && content.isEmpty()) {
            Toast.makeText(this, "请输入具体描述", Toast.LENGTH_SHORT).show()
            return
        }
        val reasonText = (rg.findViewById<RadioButton>(id).text).toString()
        val index = if (isGoShop) reasonsShop.indexOf(reasonText) else reasons.indexOf(reasonText)
        // The code is the label's position in the active array; for example, a label equal to
        // reasons[1] gives 1. A label found in neither array falls back to 3. One case is the rb1
        // text replaced when type is 1, unless the array contains that text.
        val type = if (index < 0) 3 else index

        showDialog()
        Api.get()
                .post("user/orderRecord/cancelOrder", mapOf(
                        "cancelOrderReason" to type.toString(),
                        "cancelOrderDescription" to content,
                        "orderRecordId" to this.id
                ))
                .defaultScheduler()
                .subscribe(object : RespSubscriber<JsonPrimitive>(this) {
                    override fun onSuccess(data: JsonPrimitive?, msg: String?) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    override fun showToast(): Boolean {
                        return true
                    }

                    override fun onError(errCode: Int, msg: String) {
                        super.onError(errCode, msg)
                    }
                })
    }

}
