/*
 * Shows or hides a view, hiding with GONE rather than INVISIBLE, as a plain function, extension
 * functions and a property that all read back VISIBLE as shown.
 */
@file:JvmName("VisibilityKt")
package com.torbevo.bl.utils

import android.view.View

/** VISIBLE when true, GONE when false. */
fun setIsvisible(view: View, visible: Boolean) {
    view.visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Renamed because this extension and the plain function would otherwise compile to the same static
 * setIsvisible(View, boolean); the property's accessors below are renamed for the same clash.
 */
@JvmName("setIsvisibleExt")
fun View.setIsvisible(visible: Boolean) = setIsvisible(this, visible)

@JvmName("getIsvisibleExt")
fun View.getIsvisible(): Boolean = visibility == View.VISIBLE

var View.isvisible: Boolean
    @JvmName("isvisibleGet")
    get() = visibility == View.VISIBLE
    @JvmName("isvisibleSet")
    set(value) = setIsvisible(this, value)
