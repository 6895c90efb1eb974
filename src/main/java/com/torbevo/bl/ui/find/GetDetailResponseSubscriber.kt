/*
 * Handles the order-detail reply requested by FindSendFragment.getDetail when the pay dialog
 * reports any type other than 1. A non-null Order opens OrderDetailActivity with that order under
 * data and then finishes the fragment's activity; a null Order does nothing. errorToast decides
 * through showToast whether the parent RespSubscriber shows error toasts.
 */
package com.torbevo.bl.ui.find

import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.beans.Order
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.user.OrderDetailActivity
import java.lang.reflect.Type
import org.jetbrains.anko.internals.AnkoInternals

class GetDetailResponseSubscriber(private val errorToast: Boolean,
                                  private val helper: RequestHelper,
                                  private val type: Type?,
                                  helper1: RequestHelper,
                                  type1: Type?,
                                  private val fragment: FindSendFragment) : RespSubscriber<Order>(helper1, type1) {
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onSuccess(order: Order?, msg: String) {
        order?.let {
            AnkoInternals.internalStartActivity(fragment.requireActivity(), OrderDetailActivity::class.java,
                    arrayOf("data" to it))
            fragment.activity?.finish()
        }
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
