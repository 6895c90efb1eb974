/*
 * Bottom-sheet share panel offering two WeChat targets and a cancel button. Each target calls
 * share, which builds an invite link carrying the stored userId, a fixed title and the app name as
 * content, and hands them to ShareUtils with a UMShareListener. The dialog closes on the share
 * result, an error or cancellation, but stays open when sharing starts.
 */
package com.torbevo.bl.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import cn.kt.baselib.fragment.BaseDialogFragment

import com.torbevo.bl.R
import com.share.utils.ShareUtils
import com.tencent.mmkv.MMKV
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * 分享
 */
class ShareDialog : BaseDialogFragment<String>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_share, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both rows go through share and differ only in the SHARE_MEDIA target passed.
        requireView().findViewById<LinearLayout>(R.id.fl_wechat).setOnClickListener {
            share(SHARE_MEDIA.WEIXIN)
        }
        requireView().findViewById<LinearLayout>(R.id.fl_wx_circle).setOnClickListener {
            share(SHARE_MEDIA.WEIXIN_CIRCLE)
        }


        requireView().findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    private fun share(target: SHARE_MEDIA) {
        // The inviter id is read from the default MMKV store under "userId" each time share runs,
        // so it reflects whatever is stored at that moment.
        val url = "http://share.sample-app.example/share/h1.html?inviteUserId=${MMKV.defaultMMKV().decodeString("userId")}"
        val title = "百0帮手好!快来加入我们吧！！"
        val content = getString(R.string.app_name)
        ShareUtils.share(activity, target, title, content, url
                , object : UMShareListener {
            // Result, error and cancel all dismiss, so the panel closes however the share ends;
            // onStart leaves it open.
            override fun onResult(ta: SHARE_MEDIA?) {
                dismissAllowingStateLoss()
            }

            override fun onStart(ta: SHARE_MEDIA?) {

            }

            override fun onError(ta: SHARE_MEDIA?, t: Throwable?) {
                dismissAllowingStateLoss()
            }

            override fun onCancel(ta: SHARE_MEDIA?) {
                dismissAllowingStateLoss()
            }
        })
    }
}
