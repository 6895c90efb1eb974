package com.torbevo.bl.ui.user

/** An open area a rider or merchant can join (user/helper/getAreaList). */
data class AreaBean(val id: String? = "", val name: String? = "")
