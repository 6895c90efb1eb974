/*
 * A full-width sheet pinned to the bottom lets the user pick a gender. It reports the choice
 * through dialogListener as 0 with "男" or 1 with "女", then dismisses. Cancel dismisses without any
 * callback. An optional "sex" argument preselects one option through setUI.
 */
package com.torbevo.bl.dialogs

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import com.torbevo.bl.R
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class SelectGenderDialog : BaseDialogFragment<String>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.setLayout(matchParent, wrapContent)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        // Outside taps do not dismiss, so one of the three buttons is expected to close the sheet.
        dialog?.setCanceledOnTouchOutside(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_select_gender, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //默认选中的性别
        if (arguments != null && arguments!!.containsKey("sex")) {
            // This runs in onViewCreated because setUI uses requireView, which throws before the
            // view exists.
            val sex = arguments?.getString("sex") ?: ""
            setUI(sex)
        }

        requireView().findViewById<TextView>(R.id.tvMale).setOnClickListener {
            // When no listener is set, the choice is dropped and the sheet still closes.
            dialogListener?.onClick(0, "男")
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tvFemale).setOnClickListener {
            dialogListener?.onClick(1, "女")
            dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.tvCancel).setOnClickListener {

            dismissAllowingStateLoss()
        }
    }

    //设置性别的选中状态
    private fun setUI(sex: String) {
        // An empty value leaves the layout's default selection untouched.
        if (sex.isEmpty()) {
            return
        }
        try {
            //男生
            if (sex.toInt() == 0) {
                requireView().findViewById<TextView>(R.id.tvMale).isSelected = true
                requireView().findViewById<TextView>(R.id.tvFemale).isSelected = false
            } else {
                requireView().findViewById<TextView>(R.id.tvMale).isSelected = false
                requireView().findViewById<TextView>(R.id.tvFemale).isSelected = true
            }
        } catch (e: Exception) {
        }


    }
}
