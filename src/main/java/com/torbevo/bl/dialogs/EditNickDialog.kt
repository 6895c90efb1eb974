/*
 * Shows a centred dialog for editing one line of text, optionally prefilled from the "content"
 * argument, and hands the trimmed result to dialogListener on submit. A debounced text watcher
 * shows or hides the clear button as the field empties or fills. The close button dismisses
 * without notifying anyone.
 */
package com.torbevo.bl.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.bind
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.screenWidth
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.dialog_edit_nick.*
import org.jetbrains.anko.wrapContent

class EditNickDialog : BaseDialogFragment<String>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect if it is called before the dialog is built, so it sits in
        // onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The window is 80% of screen width with content height, so a 1080 px screen gives 864 px.
        dialog?.window?.setLayout((screenWidth() * 0.8f).toInt(), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_edit_nick, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This is subscribed before the prefill below, so setText there emits too and reveals
        // tvClear about 200 ms later. skipInitialValue drops only the state present at
        // subscription.
        etContent.afterTextChangeEvents().skipInitialValue()
                .debounce(200, TimeUnit.MILLISECONDS)
                .defaultScheduler()
                .subscribe {
                    if (it.editable.isNullOrEmpty()) {
                        tvClear.gone()
                    } else {
                        tvClear.visible()
                    }
                }.bind(activity as BaseActivity)

        tvClose.setOnClickListener { dismissAllowingStateLoss() }
        tvClear.setOnClickListener { etContent.text.clear() }

        if (arguments?.containsKey("content") == true) {
            val content = arguments?.getString("content")
            etContent.setText(content)
            // Moves the cursor after the prefilled text, for example to index 3 for "abc".
            etContent.setSelection(etContent.text.length)
        }

        tvSubmit.setOnClickListener {
            // Whitespace-only input trims to empty and is rejected, so the listener never receives
            // a blank value.
            val content = etContent.text.toString().trim()
            if (content.isNullOrEmpty()) {
                Toast.makeText(requireActivity(), "昵称不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The listener receives 1 and the trimmed text before the dialog closes.
            dialogListener?.onClick(1, content)
            dismissAllowingStateLoss()
        }

    }

}
