/*
 * Serializable user address whose id is read from the JSON key userAddressId. locationStr is the
 * text before the first comma of locationAddress, so "A,B" gives "A", and a null locationAddress
 * gives an empty string.
 */
package com.torbevo.bl.beans

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Address(
        @SerializedName("userAddressId")
        val id: String = ""
    ): Serializable{
    var addressType: Int? = 2
    var name: String? = ""
    val locationStr: String get(){
        val list = locationAddress?.split(",")
        return if(list != null && list.isNotEmpty()){
            list[0]
        }else{
            locationAddress ?: ""
        }
    }
    var detailedAddress: String? = ""
    var locationAddress: String? = ""
    var telephoneNumber: String? = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var isChecked: Boolean = false

}
