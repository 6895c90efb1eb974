/*
 * Shows a plain dialog with no title bar and the coupon tip layout on a transparent window, closed
 * by its close view.
 */
package com.torbevo.bl.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import com.torbevo.bl.R

class CouponTipDialog(ctx: Context) : Dialog(ctx) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Transparent background, so only the layout's own drawing is visible.
        window?.setBackgroundDrawable(ColorDrawable(0x00000000))
        setContentView(R.layout.dialog_coupontip)
        findViewById<View>(R.id.close).setOnClickListener { dismiss() }
    }
}
