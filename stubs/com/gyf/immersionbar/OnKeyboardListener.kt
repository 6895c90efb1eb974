// Stand-in for com.gyf.immersionbar.OnKeyboardListener (ImmersionBar 3.x): the keyboard callback interface.
package com.gyf.immersionbar

interface OnKeyboardListener {
    fun onKeyboardChange(isPopup: Boolean, keyboardHeight: Int)
}
