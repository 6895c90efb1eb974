/*
 * Passes an address picked in UsuallyAddressDialog to its parent HelpBuyFragment, then has that
 * fragment recheck its state.
 */
package com.torbevo.bl.fragments

import android.support.v4.app.FragmentManager
import com.torbevo.bl.dialogs.UsuallyAddressDialog

/** HelpBuyFragment's usual addresses (UsuallyAddressDialog): the one chosen becomes the delivery address. */
object ChooseUsualAddressDialog {
    fun show(fm: FragmentManager) {
        val dialog = UsuallyAddressDialog()
        dialog.setDialogListener { _, data ->
            val fragment = dialog.parentFragment as? HelpBuyFragment
            if (data != null && fragment != null) {
                fragment.setEndAddressInfo(data)
                fragment.checkState()
            }
        }
        dialog.show(fm, "uad")
    }
}
