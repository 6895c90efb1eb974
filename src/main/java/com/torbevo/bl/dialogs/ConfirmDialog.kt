/*
 * Shows a fixed-width confirmation dialog that cannot be cancelled, with optional title, message
 * and button labels from arguments, and reports which of its two buttons was pressed. onCreate
 * sets the frameless style, onActivityCreated sizes the window once the dialog exists, and
 * onViewCreated fills in texts and wires the buttons.
 */
package com.torbevo.bl.dialogs

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.kt.baselib.fragment.BaseDialogFragment
import cn.kt.baselib.utils.gone
import com.torbevo.bl.R
import org.jetbrains.anko.dip
import org.jetbrains.anko.wrapContent

class ConfirmDialog : BaseDialogFragment<String>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.FadeDialog)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Width is 300 dp converted to pixels for this device; height follows the content.
        dialog?.window?.setLayout(requireActivity().dip(300), wrapContent)
        dialog?.window?.setGravity(Gravity.CENTER)
        // With outside touches and cancel both disabled, the buttons are the only way the shown
        // code closes the dialog.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_confirm, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each key is applied only when present, so the layout's text stays otherwise; the
        // fallback after ?: applies only when the key maps to null.
        if (arguments != null && arguments?.containsKey("msg") == true) {
            view.findViewById<TextView>(R.id.tv_content).text = arguments?.getString("msg") ?: ""
        }
        if (arguments != null && arguments?.containsKey("title") == true) {
            view.findViewById<TextView>(R.id.tvTitle).text = arguments?.getString("title") ?: "提示"
        }
        if (arguments != null && arguments?.containsKey("left") == true) {
            view.findViewById<TextView>(R.id.tv_left).text = arguments?.getString("left") ?: "取消"
        }
        if (arguments != null && arguments?.containsKey("right") == true) {
            view.findViewById<TextView>(R.id.tv_right).text = arguments?.getString("right") ?: "确定"
        }
        if (arguments != null && arguments?.containsKey("hideLeft") == true) {
            if (arguments?.getBoolean("hideLeft") ?: false) {
                view.findViewById<TextView>(R.id.tv_left).gone()
            }
        }
        // Left reports 0 and right reports 1, both with an empty payload, to any set listener,
        // then dismisses even after state is saved.
        view.findViewById<TextView>(R.id.tv_left).setOnClickListener {
            dialogListener?.onClick(0, "")
            dismissAllowingStateLoss()
        }
        view.findViewById<TextView>(R.id.tv_right).setOnClickListener {
            dialogListener?.onClick(1, "")
            dismissAllowingStateLoss()
        }
    }
}
