/*
 * Holds four nullable string settings; only ip counts toward data-class equality and copy.
 */
package com.torbevo.bl.beans

data class Config(
        val ip: String? = "") {
    var port: String? = ""
    var socketIp: String? = ""
    var socketPort: String? = ""
}
