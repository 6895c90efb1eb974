/*
 * Lets the user choose the end address from UsuallyAddressDialog. A user with no stored userId is
 * sent to LoginActivity under request code 22 instead.
 */
package com.torbevo.bl.fragments

import android.view.View
import com.torbevo.bl.dialogs.UsuallyAddressDialog
import com.torbevo.bl.ui.LoginActivity
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.internals.AnkoInternals

internal class EndAddressClickListener(private val fragment: HelpBuyFragment) : View.OnClickListener{
    override fun onClick(p0: View?) {
        val uid = MMKV.defaultMMKV().decodeString("userId")
        if (uid.isNullOrEmpty()) {
            fragment.startActivityForResult(
                AnkoInternals.createIntent(fragment.requireActivity(), LoginActivity::class.java, emptyArray()),
                22
            )
        } else {
            UsuallyAddressDialog().apply {
                setDialogListener { _, data ->
                    if (data != null) {
                        // Both calls run only for a non-null pick, with the address set before
                        // checkState; a null result leaves the address and the state untouched.
                        fragment.setEndAddressInfo(data)
                        fragment.checkState()
                    }
                }
            }.show(fragment.childFragmentManager, "uad")
        }

    }
}
