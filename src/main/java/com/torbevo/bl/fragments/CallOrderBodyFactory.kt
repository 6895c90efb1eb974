/*
 * Supplies a new, empty CallOrderBody on every invoke call.
 */
package com.torbevo.bl.fragments

import com.torbevo.bl.beans.CallOrderBody

internal object CallOrderBodyFactory  : Function0<CallOrderBody> {
    override fun invoke(): CallOrderBody = CallOrderBody()
}
