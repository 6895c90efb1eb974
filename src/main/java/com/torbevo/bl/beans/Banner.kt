package com.torbevo.bl.beans

data class Banner(
        val id: String? = ""
    ){

    val picUrl: String = ""
    val jumpWay: Int? = 0
    val linkAddress: String? = ""
        get() {
            val link = field
            return if (link != null) {
                if(link.startsWith("http")) link else "http://$link"
            } else ""
        }
    val title: String = ""
    val merchantId: String = ""
}
