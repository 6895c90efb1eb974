/*
 * Opens ChooseTimeDialog in type 0 mode. When a time is chosen, it shows the first string in
 * tvTime1 and stores the second as callOrderBody.helpeTime.
 */
package com.torbevo.bl.fragments

import android.view.View
import android.widget.TextView
import com.torbevo.bl.R
import com.torbevo.bl.dialogs.ChooseTimeDialog
import org.jetbrains.anko.support.v4.withArguments

internal class HelpTimeClickListener(private val fragment: HelpBuyFragment) : View.OnClickListener{
    override fun onClick(p0: View?) {
        ChooseTimeDialog().withArguments("type" to 0).apply {
            // Unlike the address and coupon listeners, this needs no login, and data must hold at
            // least two entries.
            setDialogListener { b, data ->
                if (data != null) {
                    fragment.requireView().findViewById<TextView>(R.id.tvTime1).text =
                        data[0]
                    fragment.callOrderBody.helpeTime = data[1]
                }
            }
        }.show(fragment.childFragmentManager, "time")
    }
}
