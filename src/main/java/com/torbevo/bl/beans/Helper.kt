/*
 * Gson fills dataBean from either a "data" or a "dataBean" key; data-class equality compares only
 * id.
 */
package com.torbevo.bl.beans

import com.google.gson.annotations.SerializedName

data class Helper(val id: String? = "") : BaseBean() {
    @SerializedName("data", alternate = ["dataBean"])
    var dataBean: ArrayList<DataBean> = ArrayList()

    class DataBean {
        var longitude: Double? = 0.0
        var latitude: Double? = 0.0
        var distance: Double? = 0.0
        var helperId: String? = ""
    }
}
