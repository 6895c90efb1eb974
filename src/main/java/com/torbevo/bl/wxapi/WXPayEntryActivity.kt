/*
 * Receives the payment result that the WeChat SDK delivers through PayUtil's API object, shows a
 * toast for success, cancel or failure, tells the pay listeners only on success, and then closes.
 */
package com.torbevo.bl.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.torbevo.bl.utils.PayUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * WeChat starts this screen with the result of a payment; a paid order is told to PayUtil's pay
 * listeners, and the screen closes.
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no API object, or an intent that handleIntent does not take, onResp will never run
        // to call finish, so the screen closes here.
        if (PayUtil.iwxapi?.handleIntent(intent, this) != true) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later getIntent calls see the newest result instead of the one that first
        // started the screen.
        setIntent(intent)
        PayUtil.iwxapi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
                    // A copy is iterated so a listener can remove itself during the call; null
                    // entries are skipped.
                    ArrayList(PayUtil.payListeners).forEach { it?.onPaySuccess() }
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> Toast.makeText(this, "支付取消", Toast.LENGTH_SHORT).show()
                else -> Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
            }
        }
        // Closes after every response, including ones that are not payments.
        finish()
    }
}
