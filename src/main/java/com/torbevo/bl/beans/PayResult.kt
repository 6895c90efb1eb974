package com.torbevo.bl.beans

/** The pay client's answer: resultStatus "9000" paid, "8000" in progress, "6001" cancelled. */
class PayResult(rawResult: Map<String?, String?>?) {
    /**
     * Null when the map or its resultStatus key is missing.
     */
    val resultStatus: String? = rawResult?.get("resultStatus")
}
