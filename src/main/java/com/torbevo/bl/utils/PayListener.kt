/*
 * Callback told that a payment succeeded; it carries no result data.
 */
package com.torbevo.bl.utils

interface PayListener {
    fun onPaySuccess()
}
