/*
 * Image entry with a type code, a remote url and a local file path.
 */
package com.torbevo.bl.beans

data class AddImage(
    val id: String = ""
) {
    var type: Int = 0
    var url: String? = ""
    var filePath: String = ""
}
