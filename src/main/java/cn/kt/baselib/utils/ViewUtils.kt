package cn.kt.baselib.utils

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

@JvmName("visibleOf")
fun visible(view: View?) {
    view?.visible()
}

@JvmName("goneOf")
fun gone(view: View?) {
    view?.gone()
}

/** Width of the screen in pixels. */
fun Context.screenWidth(): Int = resources.displayMetrics.widthPixels

fun Context.screenHeight(): Int = resources.displayMetrics.heightPixels

fun Fragment.screenWidth(): Int = resources.displayMetrics.widthPixels

fun Fragment.screenHeight(): Int = resources.displayMetrics.heightPixels

@JvmName("screenWidthOf")
fun screenWidth(context: Context): Int = context.screenWidth()

/** Opens the dialer with the number filled in; an empty number does nothing. */
fun Context.callPhone(phone: String?) {
    if (phone.isNullOrEmpty()) return
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
    if (this !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent)
}

fun Fragment.callPhone(phone: String?) {
    context?.callPhone(phone)
}

@JvmName("callPhoneWith")
fun callPhone(context: Context, phone: String?) = context.callPhone(phone)

fun Context.alertDialog(title: String?, msg: String?, cancelable: Boolean,
                        positive: String, negative: String,
                        onPositive: DialogInterface.OnClickListener?,
                        onNegative: DialogInterface.OnClickListener?): AlertDialog =
        AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setPositiveButton(positive, onPositive)
                .setNegativeButton(negative, onNegative)
                .show()
