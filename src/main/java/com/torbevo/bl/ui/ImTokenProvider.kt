/*
 * Supplies the "imToken" string from the default MMKV store, or null when no value is stored.
 */
package com.torbevo.bl.ui

import com.tencent.mmkv.MMKV

internal object ImTokenProvider : () -> String? {
    override fun invoke(): String? = MMKV.defaultMMKV().decodeString("imToken")
}
