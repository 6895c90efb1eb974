/*
 * Callback that receives a WeChat open SDK BaseResp through onResp.
 */
package com.torbevo.bl.utils

import com.tencent.mm.opensdk.modelbase.BaseResp

interface WXRespListener {
    fun onResp(resp: BaseResp)
}
