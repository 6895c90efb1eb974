/*
 * Returns the user id stored in default MMKV, or null when unset.
 */
package com.torbevo.bl.ui

import com.tencent.mmkv.MMKV

internal object UserIdProvider : () -> String? {

    override fun invoke() = MMKV.defaultMMKV().decodeString("userId")

}
