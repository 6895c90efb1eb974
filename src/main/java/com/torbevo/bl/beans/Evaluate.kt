/*
 * A serializable, mutable holder of a nullable score and three nullable strings.
 */
package com.torbevo.bl.beans

import java.io.Serializable

class Evaluate : Serializable {
    var score: Float? = 0f
    var comtent: String? = ""
    var images: String? = ""
    var commentLable: String? = ""
}
