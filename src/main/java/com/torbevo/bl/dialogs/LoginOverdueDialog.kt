/*
 * Shows a fixed-width, centered notice that the login has expired, and on confirmation logs the
 * user out and returns to the main screen. onActivityCreated raises an application-wide
 * should-login flag while the dialog is up, and both the confirm button and onDestroyView lower it
 * again. The confirm handler stops the socket service and push alias inside a try that swallows
 * failures. It then clears the stored login info, closes the host's activities when the host is a
 * BaseActivity, opens MainActivity and dismisses.
 */
package com.torbevo.bl.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.gone
import cn.velviren.netty.NettyClient
import com.torbevo.bl.R
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.ext.clearLoginInfo
import com.torbevo.bl.ui.MainActivity
import org.jetbrains.anko.dip
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.wrapContent

class LoginOverdueDialog : BaseDialogFragment<String>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        MApplication.setShowShouldLogin(true)
        // Sizing happens here because the dialog window exists only after the fragment's dialog is
        // created: 300dp converted to pixels, height wrapping the content.
        dialog?.window?.setLayout(requireActivity().dip(300), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        // Outside taps and back presses are both disabled, so the right button is the user's only
        // way to close the dialog.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The left button is hidden so a single action remains.
        requireView().findViewById<TextView>(R.id.tv_left).gone()

        // A "msg" argument replaces the default text even when its value is null, which then shows
        // an empty string.
        if (arguments != null && arguments!!.containsKey("msg")) {
            requireView().findViewById<TextView>(R.id.tv_content).text = arguments?.getString("msg") ?: ""
        } else {
            requireView().findViewById<TextView>(R.id.tv_content).text = "登录信息已过期，请重新登录"
        }
        requireView().findViewById<TextView>(R.id.tv_right).setOnClickListener {
            MApplication.setShowShouldLogin(false)
            //停止长连接服务，取消极光推送别名与用户的绑定
            try {
                NettyClient.getInstance().stopWebService()
                // If the fragment is detached, context!! throws, and the catch absorbs that too,
                // so logout continues regardless.
                JPushInterface.deleteAlias(context!!, 1)
            } catch (e: Exception) {
            }
            //清空登录信息
            clearLoginInfo()

            // Activities are closed only when the host extends BaseActivity; otherwise
            // MainActivity is started over the existing stack.
            if (activity is BaseActivity) {
                (activity as BaseActivity).closeAll()
            }

            startActivity<MainActivity>()
            // The state-loss variant avoids an IllegalStateException if the host has already saved
            // its state.
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        // Resetting here as well lowers the flag however the dialog goes away, not just through
        // the button.
        MApplication.setShowShouldLogin(false)
        super.onDestroyView()
    }

}
