package cn.kt.baselib.utils

import android.util.Log
import java.math.RoundingMode
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val DEFAULT_PATTERN = "#0.##"

/** A number written with a DecimalFormat pattern, rounded half up; null is 0. */
fun Number?.format(pattern: String = DEFAULT_PATTERN): String {
    val format = DecimalFormat(pattern)
    format.roundingMode = RoundingMode.HALF_UP
    return format.format(this?.toDouble() ?: 0.0)
}

/** Numbers, numeric strings (a blank or unreadable string is 0) and null. */
fun format(value: Any?, pattern: String = DEFAULT_PATTERN): String = when (value) {
    is Number -> value.format(pattern)
    is String -> value.trim().toDoubleOrNull().format(pattern)
    else -> (null as Number?).format(pattern)
}

fun Long.toTime(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(this))

@JvmName("toTimeOf")
fun toTime(time: Long, pattern: String): String = time.toTime(pattern)

fun Long.toDefaultTime(): String = toTime("yyyy-MM-dd HH:mm:ss")

private val TIME_PATTERNS = arrayOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")

/** Milliseconds of a "yyyy-MM-dd[ HH:mm[:ss]]" time; 0 when null or unreadable. */
fun String?.parserTime(): Long {
    if (this.isNullOrBlank()) return 0L
    val text = trim()
    for (pattern in TIME_PATTERNS) {
        try {
            return SimpleDateFormat(pattern, Locale.getDefault()).parse(text)!!.time
        } catch (e: ParseException) {
        }
    }
    return 0L
}

@JvmName("parserTimeOf")
fun parserTime(time: String?): Long = time.parserTime()

fun log(msg: Any?) {
    Log.d("baselib", msg.toString())
}

fun log(tag: Any?, msg: Any?) {
    val name = if (tag is String) tag else tag?.javaClass?.simpleName ?: "baselib"
    Log.d(name, msg.toString())
}

/** Lower-case hex MD5 of the UTF-8 bytes. */
fun String.md5(): String = MessageDigest.getInstance("MD5").digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { String.format("%02x", it.toInt() and 0xff) }

/** A mainland mobile number: 11 digits starting with 1 and 3-9. */
fun String?.isValidPhone(): Boolean = this != null && Regex("^1[3-9]\\d{9}$").matches(this)

@JvmName("isValidPhoneOf")
fun isValidPhone(phone: String?): Boolean = phone.isValidPhone()

/** 13812345678 -> 138****5678; numbers shorter than 7 characters are shown as they are. */
fun String?.hidePhone(): String {
    if (this == null) return ""
    if (length < 7) return this
    return substring(0, 3) + "*".repeat(length - 7) + substring(length - 4)
}

@JvmName("hidePhoneOf")
fun hidePhone(phone: String?): String = phone.hidePhone()
