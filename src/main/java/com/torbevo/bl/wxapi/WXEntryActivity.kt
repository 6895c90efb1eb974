package com.torbevo.bl.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.torbevo.bl.utils.PayUtil

/**
 * Started by the WeChat SDK with the answer to a request this app sent (e.g. SendAuth); the
 * answer goes to PayUtil's WeChat listeners.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no iwxapi nothing is handled, and the screen still closes.
        PayUtil.iwxapi?.handleIntent(intent, this)
        // This screen has no content of its own and closes at once after passing the answer on.
        finish()
    }

    override fun onReq(req: BaseReq?) {
    }

    override fun onResp(resp: BaseResp?) {
        if (resp == null) return
        // Copied first so a listener that removes itself does not disturb the loop.
        for (listener in ArrayList(PayUtil.wxRespListeners)) {
            listener?.onResp(resp)
        }
    }
}
