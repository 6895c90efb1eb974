// Stand-in for Anko's support-v4 helpers (org.jetbrains.anko.support.v4) on android.support.v4.app.Fragment:
// withArguments, startActivity, startActivityForResult (the result comes back to the Fragment), intentFor, toast, dip.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.widget.Toast
import org.jetbrains.anko.dip
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.toast

fun <T : Fragment> T.withArguments(vararg params: Pair<String, Any?>): T {
    arguments = Intent().also { AnkoInternals.fillIntentArguments(it, params) }.extras
    return this
}

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(requireActivity(), T::class.java, params)

inline fun <reified T : Activity> Fragment.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    startActivityForResult(AnkoInternals.createIntent(requireActivity(), T::class.java, params), requestCode)

inline fun <reified T : Any> Fragment.intentFor(vararg params: Pair<String, Any?>): Intent =
    AnkoInternals.createIntent(requireActivity(), T::class.java, params)

fun Fragment.toast(message: CharSequence): Toast? = activity?.toast(message)

fun Fragment.dip(value: Int): Int = requireActivity().dip(value)
