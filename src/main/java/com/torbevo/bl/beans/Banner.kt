package com.torbevo.bl.beans

data class Banner(
        val id: String? = ""
    ){

    /** A carousel banner: image, what a tap opens (jumpWay), its H5 page and shop. */
    constructor(icon: String, jumpWay: Int, jumpWayValue: String, h5Url: String, merchantId: String) : this() {
        this.icon = icon
        this.jumpWay = jumpWay
        this.linkAddress = h5Url
        this.merchantId = merchantId
    }

    /** A hot-offer banner: image, link and shop. */
    constructor(image: String, url: String, merchantId: String) : this() {
        this.icon = image
        this.linkAddress = url
        this.merchantId = merchantId
    }

    var icon: String = ""
    val picUrl: String = ""
    var jumpWay: Int? = 0
    var linkAddress: String? = ""
        get() {
            val link = field
            return if (link != null) {
                if(link.startsWith("http")) link else "http://$link"
            } else ""
        }
    val title: String = ""
    var merchantId: String = ""
}
