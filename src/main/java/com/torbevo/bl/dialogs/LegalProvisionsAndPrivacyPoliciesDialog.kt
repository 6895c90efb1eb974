/*
 * Shows a centred consent dialog that neither the back key nor an outside touch can dismiss, so
 * only its buttons close it. Accepting stores the "privacyPolicies" flag in the default MMKV store
 * and then calls the listener. Closing or cancelling removes every task of the app. The legal link
 * opens the policy page in WebViewActivity while the dialog stays up.
 */
package com.torbevo.bl.dialogs

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.kt.baselib.activity.WebViewActivity
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.screenWidth
import com.torbevo.bl.R
import com.torbevo.bl.net.Api
import com.tencent.mmkv.MMKV
import kotlinx.android.synthetic.main.dialog_legal_provisions_privacy_policies.*
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.wrapContent

class LegalProvisionsAndPrivacyPoliciesDialog : BaseDialogFragment<String>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The factor here is a Double, which gives the same 85% width a Float would.
        dialog?.window?.setLayout((screenWidth() * 0.85).toInt(), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_legal_provisions_privacy_policies, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // declining the policy closes every task of the app
        tv_close.setOnClickListener {
            dismissAllowingStateLoss()
            val manager = context?.applicationContext?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // finishAndRemoveTask also drops each task from the recents list, so declining leaves
            // no activity behind.
            for (task in manager.appTasks) task.finishAndRemoveTask()
        }

        tv_cancel.setOnClickListener {
            dismissAllowingStateLoss()
            val manager = context?.applicationContext?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (task in manager.appTasks) task.finishAndRemoveTask()
        }

        tv_legal.setOnClickListener {
            // The dialog stays open underneath, so returning from the page brings the choice back.
            startActivity<WebViewActivity>("url" to Api.HTML_URL.format("0"), "title" to "用户协议与隐私政策")
        }

        tv_ok.setOnClickListener {
            // The flag is written before the listener runs, so code reached from onClick already
            // sees it stored.
            MMKV.defaultMMKV().encode("privacyPolicies", true)
            dialogListener?.onClick(1, "")
            dismissAllowingStateLoss()
        }
    }

}
