package com.torbevo.bl.beans

import com.google.gson.annotations.SerializedName

/** A WeChat pay request as the pay endpoints send it. */
class PayInfo {
    var appId: String? = null
    var partnerId: String? = null
    var prepayId: String? = null
    var nonceStr: String? = null
    var timeStamp: String? = null
    /**
     * "package" is a Kotlin keyword, so the field is renamed and mapped back to the JSON key.
     */
    @SerializedName("package")
    var packageString: String? = null
    var sign: String? = null
}
