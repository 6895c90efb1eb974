package cn.kt.baselib.utils

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** The member as text: "" when absent or null, a primitive's own text, other JSON as written. */
fun JsonObject.optString(key: String): String {
    val e = get(key)
    return when {
        e == null || e.isJsonNull -> ""
        e.isJsonPrimitive -> e.asString
        else -> e.toString()
    }
}

fun JsonObject.optInt(key: String): Int = try {
    val e = get(key)
    if (e == null || e.isJsonNull) 0 else e.asNumber.toInt()
} catch (e: RuntimeException) {
    0
}

fun JsonObject.optDouble(key: String): Double = try {
    val e = get(key)
    if (e == null || e.isJsonNull) 0.0 else e.asDouble
} catch (e: RuntimeException) {
    0.0
}

fun JsonObject.optJsonArray(key: String): JsonArray? {
    val e = get(key)
    return if (e != null && e.isJsonArray) e.asJsonArray else null
}
