// Stand-in for Anko Commons' and Anko SDK's small UI helpers (org.jetbrains.anko): toast, dip, the layout size
// constants, and the view properties the app sets (textColor, backgroundColor, backgroundResource, imageResource,
// singleLine).
package org.jetbrains.anko

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.toast(message: CharSequence): Toast =
    Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()

/**
 * Anko's getters for these view properties throw. These stub getters return a value instead.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

var TextView.singleLine: Boolean
    get() = maxLines == 1
    set(v) = setSingleLine(v)

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(v) = setBackgroundColor(v)

var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("backgroundResource can only be set")
    set(v) = setBackgroundResource(v)

var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource can only be set")
    set(v) = setImageResource(v)

// The app imports these two names; its one-argument calls reach the views' own members, which take precedence.
@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
@JvmName("setTextColorOf")
fun TextView.setTextColor(color: Int) = setTextColor(color)

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
@JvmName("setBackgroundResourceOf")
fun View.setBackgroundResource(resId: Int) = setBackgroundResource(resId)
