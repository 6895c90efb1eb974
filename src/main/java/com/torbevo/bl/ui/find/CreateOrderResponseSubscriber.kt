/*
 * Handles the server reply to the order-creation request sent by FindSendFragment.createOrder. The
 * second helper and type arguments go to RespSubscriber, and errorToast decides through showToast
 * whether the parent shows error toasts. A non-null Order opens the fragment's pay dialog; a null
 * Order does nothing.
 */
package com.torbevo.bl.ui.find

import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.beans.Order
import com.torbevo.bl.net.RespSubscriber
import java.lang.reflect.Type

class CreateOrderResponseSubscriber(private val errorToast: Boolean,
                                    private val helper: RequestHelper,
                                    private val type: Type?,
                                    helper1: RequestHelper,
                                    type1: Type?,
                                    private val fragment: FindSendFragment) : RespSubscriber<Order>(helper1, type1) {
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onSuccess(order: Order?, msg: String) {
       order?.let { fragment.showPayDialog(it) }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
