/*
 * Describes one notice read by Gson, with tNoticeId mapped to id, and turns its createTime into
 * display text.
 */
package com.torbevo.bl.beans

import cn.kt.baselib.utils.parserTime
import cn.kt.baselib.utils.toTime

import com.google.gson.annotations.SerializedName

import java.util.Calendar

class Message(@field:SerializedName("tNoticeId") val id: String = "") {


    val title: String? = ""
    val content: String? = ""

    val image: String? = ""
    val createTime: String? = ""
    val count: Int? = 0
    var isRead: Int? = -1

    fun parseTime(): String {
        val format = "yyyy-MM-dd"
        val calendar = Calendar.getInstance()
        val curTime = calendar.timeInMillis.toTime(format)
        val time = createTime.parserTime()
        // When createTime begins with the current date formatted as yyyy-MM-dd, only the HH:mm
        // pattern is used; otherwise the full date and time pattern.
        return when {
            createTime?.startsWith(curTime) == true -> time.toTime("HH:mm")
            else -> time.toTime("yyyy-MM-dd HH:mm")
        }
    }
}
