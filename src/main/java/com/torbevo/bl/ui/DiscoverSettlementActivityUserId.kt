/*
 * Reads the stored userId from the default MMKV store, or returns null.
 */
package com.torbevo.bl.ui

import com.tencent.mmkv.MMKV

class DiscoverSettlementActivityUserId : () -> String? {
    override fun invoke(): String? = MMKV.defaultMMKV().decodeString("userId")
}
