package com.torbevo.bl.beans

/** One row of the spec picker: a group name (viewType 1) or an option of group parentPos (2). */
class SpecificationAllBean {
    var viewType: Int = 0
    var name: String? = null
    /**
     * Only meaningful for option rows (viewType 2).
     */
    var parentPos: Int = 0
    var check: Boolean = false
    var id: String? = null
    var imgUrl: String? = null
    var num: Int = 0
    var specPrice: Double = 0.0
}
