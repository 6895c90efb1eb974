/*
 * Stores one city record that Android can pass inside a Parcel. writeToParcel writes the fields in
 * a fixed order, and the Parcel constructor reads them back in that same order. Because this is a
 * data class with only id in its primary constructor, equals and hashCode compare only the id.
 */
package com.torbevo.bl.beans

import android.os.Parcel
import android.os.Parcelable

data class City(
    val id:String?=""
):Parcelable{
    var province:String?=""
    var cityRegionId:String?=""
    var city:String?=""
        get() =field?.replace("市辖区","") ?: ""
    var destCityId:String?=""
    var area:String?=""
    var latitude:Double?=0.0
    var longitude:Double?=0.0
    /**
     * The read order must match writeToParcel exactly, because a Parcel holds values by position
     * and not by name.
     */
    constructor(parcel: Parcel) : this(parcel.readString()) {
        province = parcel.readString()
        cityRegionId = parcel.readString()
        city = parcel.readString()
        destCityId = parcel.readString()
        area = parcel.readString()
        latitude = parcel.readValue(Double::class.java.classLoader) as? Double
        longitude = parcel.readValue(Double::class.java.classLoader) as? Double
    }

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(id)
        dest?.writeString(province)
        dest?.writeString(cityRegionId)
        dest?.writeString(city)
        dest?.writeString(destCityId)
        dest?.writeString(area)
        // writeValue keeps a null coordinate. The reader then turns anything that is not a Double
        // into null.
        dest?.writeValue(latitude)
        dest?.writeValue(longitude)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<City> {
        override fun createFromParcel(parcel: Parcel): City {
            return City(parcel)
        }

        override fun newArray(size: Int): Array<City?> {
            return arrayOfNulls(size)
        }
    }


}
