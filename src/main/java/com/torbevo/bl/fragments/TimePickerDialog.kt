/*
 * Opens ChooseTimeDialog with type 0 and writes the picked time into the hosting HelpBuyFragment,
 * both on screen and in its order body.
 */
package com.torbevo.bl.fragments

import android.support.v4.app.FragmentManager
import android.widget.TextView
import com.torbevo.bl.R
import com.torbevo.bl.dialogs.ChooseTimeDialog
import org.jetbrains.anko.support.v4.withArguments

/** HelpBuyFragment's time picker (ChooseTimeDialog): data[0] is shown in tvTime, data[1] is the helpeTime sent. */
object TimePickerDialog {
    fun show(fm: FragmentManager) {
        val dialog = ChooseTimeDialog().withArguments("type" to 0)
        dialog.setDialogListener { _, data ->
            val fragment = dialog.parentFragment as? HelpBuyFragment
            // The parent is looked up only when a pick arrives. A null pick, or a dialog not
            // hosted by HelpBuyFragment, changes nothing.
            if (data != null && fragment != null) {
                fragment.requireView().findViewById<TextView>(R.id.tvTime).text = data[0]
                fragment.callOrderBody.helpeTime = data[1]
            }
        }
        dialog.show(fm, "time")
    }
}
