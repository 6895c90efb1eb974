/*
 * Notice item whose id is read from the JSON key tNoticeId. parseTime shows only HH:mm when the
 * createTime text begins with today's yyyy-MM-dd date, and shows the full date with minutes
 * otherwise.
 */
package com.torbevo.bl.beans

import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime
import com.google.gson.annotations.SerializedName
import java.util.Calendar

data class ActivityInfo(
    @SerializedName("tNoticeId")
    val id: String? = ""
){
    val createTime: String? = ""
    val coverPlan: String = ""
    val title: String = ""
    val content: String = ""
    val isRead: Int? = 1
    fun parseTime(): String{
        val today = Calendar.getInstance().timeInMillis.toTime("yyyy-MM-dd")
        val time = createTime.parserTime()
        return if(createTime?.startsWith(today) == true){
            time.toTime("HH:mm")
        } else {
            time.toTime("yyyy-MM-dd HH:mm")
        }
    }
}
