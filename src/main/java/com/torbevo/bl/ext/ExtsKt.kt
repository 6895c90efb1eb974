/*
 * Shared Kotlin extensions. Response Flowables are subscribed on defaultScheduler through
 * anonymous RespSubscriber objects that pass results to caller lambdas. Map parameters become JSON
 * request bodies, which are Base64-wrapped and signed with the stored randomKey when
 * MApplication.authOpen is set. Login state lives in the default MMKV instance: checkLogin reads
 * userId, saveUserInfo writes profile keys, and clearLoginInfo removes userId, randomKey and
 * token, among others. The remaining helpers validate input with toasts, debounce text changes and
 * gate work on the main process.
 */
package com.torbevo.bl.ext

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.text.Editable
import android.text.TextUtils
import android.util.Base64
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import cn.kt.baselib.net.RequestHelper
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.isValidPhone
import cn.kt.baselib.utils.log
import cn.kt.baselib.utils.md5

import com.torbevo.bl.application.MApplication
import com.torbevo.bl.beans.User
import com.torbevo.bl.net.RespSubscriber
import com.torbevo.bl.ui.LoginActivity
import com.jakewharton.rxbinding3.widget.afterTextChangeEvents
import com.tencent.mmkv.MMKV

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

import java.lang.reflect.Type
import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.support.v4.startActivityForResult
import org.json.JSONObject

/**
 * Reified T lets the anonymous RespSubscriber<T> carry the caller's type. The success lambda
 * receives (msg, data), the reverse of onSuccess's parameter order, and errorToast is what
 * showToast answers.
 */
inline fun <reified T> Flowable<ResponseBody>.response(
    helper: RequestHelper,
    errorToast: Boolean = true,
    type: Type? = null,
    noinline success: (msg: String, data: T) -> Unit,
    noinline error: ((code: Int, msg: String) -> Unit)
) {
    this.defaultScheduler()
        .subscribe(object :
            RespSubscriber<T>(helper, type) {

            override fun onSuccess(data: T, msg: String) {
                success(msg, data)
            }

            override fun showToast() = errorToast

            override fun onError(code: Int, msg: String) {
                // Base error handling runs first, then the caller's error callback.
                super.onError(code, msg)
                error(code, msg)
            }
        })
}

/**
 * Overload with no error callback, so a single trailing lambda resolves here and errors only reach
 * the base onError.
 */
inline fun <reified T> Flowable<ResponseBody>.response(
    helper: RequestHelper,
    errorToast: Boolean = true,
    type: Type? = null,
    noinline success: (msg: String, data: T) -> Unit
) {
    this.defaultScheduler()
        .subscribe(object :
            RespSubscriber<T>(helper, type) {

            override fun onSuccess(data: T, msg: String) {
                success(msg, data)
            }

            override fun showToast() = errorToast

            override fun onError(code: Int, msg: String) {
                super.onError(code, msg)
            }
        })
}

/**
 * When authOpen is off, the map is sent as plain JSON.
 */
fun Map<String, String>?.toRequestBody(): RequestBody {
    if (!MApplication.authOpen) {
        return RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            JSONObject(this).toString()
        )
    } else {
        // A null map is treated as empty, so the encoded object is then "{}".
        val params = this ?: HashMap<String, String>()
        val body = mutableMapOf<String, String>()

        log(this, "--http->$params")
        // NO_WRAP keeps line breaks out of the Base64 text, so the signed string is exactly what
        // is sent. For example, {"a":"1"} encodes to eyJhIjoiMSJ9.
        body["object"] = Base64.encodeToString(
            JSONObject(params).toString().toByteArray(),
            Base64.NO_WRAP
        )
        // sign is md5 of the Base64 object followed by the randomKey read from MMKV, in that
        // order.
        body["sign"] =
            (body["object"] + MMKV.defaultMMKV().decodeString("randomKey")).md5()
        return RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            JSONObject(body).toString()
        )
    }
}

/**
 * next runs only when this process's name equals the package name. If runningAppProcesses is null
 * or has no entry for this pid, the name is "" and next is skipped.
 */
fun Application.isMainProcess(next: () -> Unit) {
    val pid = android.os.Process.myPid()
    val activityManager =
        getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val processName: String = activityManager.runningAppProcesses?.find { it.pid == pid }
        ?.processName ?: ""
    if (TextUtils.equals(processName, packageName)) {
        next()
    }
}

/**
 * next runs only when the receiver is itself the MApplication instance; null or Activity contexts
 * do nothing.
 */
fun Context?.isMApp(next: (MApplication) -> Unit) {
    if (this is MApplication)
        next(this)
}

/**
 * Reads only the first row and returns [displayName, number], with a null column becoming "". It
 * returns null for a null context or uri, or for a missing or empty cursor, and the cursor is
 * closed on both paths.
 */
fun Context?.getPhoneContacts(uri: Uri?)
        : Array<String>? {
    if (this == null || uri == null) {
        return null
    }
    val contact = arrayOf("", "")

    //得到ContentResolver对象
    val cursor = this.contentResolver
        .query(uri, null, null, null, null)

    //取得电话本中开始一项的光标
    if (cursor != null && cursor.moveToFirst()) {
        //取得联系人姓名
        contact[0] =
            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                ?: ""
        //取得电话号码
        contact[1] =
            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                ?: ""
        cursor.close()
        return contact
    }
    cursor?.close()
    return null
}

/**
 * "+86" is matched as a whole before single non-digits are stripped, so "+86 138-0013-8000"
 * becomes "13800138000" rather than keeping the 86.
 */
fun String?.formatPhoneNum(): String {
    return if (this == null)
        ""
    else
        Pattern.compile("(\\+86)|[^0-9]").matcher(this).replaceAll("")
}

/**
 * Null or empty input and input rejected by isValidPhone each show a toast instead of calling
 * next. With a null context the failure is silent.
 */
fun String?.checkPhone(context: Context?, next: (phone: String) -> Unit) {
    when {
        isNullOrEmpty() -> context?.let { Toast.makeText(it, "手机号不能为空", Toast.LENGTH_SHORT).show() }
        !isValidPhone(this) -> context?.let { Toast.makeText(it, "手机号格式不正确", Toast.LENGTH_SHORT).show() }
        else -> next(this)
    }
}

fun String?.checkCode(context: Context?, next: (phone: String) -> Unit) {
    when {
        isNullOrEmpty() -> context?.let { Toast.makeText(it, "验证码不能为空", Toast.LENGTH_SHORT).show() }
        // The first branch has already excluded null. Lengths below 4 are rejected, and 4 or more
        // passes.
        this!!.length < 4 -> context?.let { Toast.makeText(it, "请输入4位验证码", Toast.LENGTH_SHORT).show() }
        else -> next(this)
    }
}

fun String?.checkPWD(context: Context?, next: (phone: String) -> Unit) {
    when {
        isNullOrEmpty() -> context?.let { Toast.makeText(it, "密码不能为空", Toast.LENGTH_SHORT).show() }
        // Requires at least 6 characters; a 5-character password gets the toast.
        this!!.length < 6 -> context?.let { Toast.makeText(it, "请输入至少6位密码", Toast.LENGTH_SHORT).show() }
        else -> next(this)
    }
}

fun TextView.textChange(
    timeout: Long = 200,
    changed: (Editable?) -> Unit
): Disposable {

    // skipInitialValue drops the current text emitted on subscribe, and debounce delivers only
    // after timeout ms without further edits. The caller must dispose the returned Disposable.
    return this.afterTextChangeEvents()
        .skipInitialValue()
        .debounce(timeout, TimeUnit.MILLISECONDS)
        .defaultScheduler()
        .subscribe { changed(it.editable) }
}

/**
 * A missing or empty userId opens LoginActivity with request code 22, and next does not run. A
 * non-Activity context does nothing in that case.
 */
fun Context.checkLogin(next: () -> Unit) {
    if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
        if (this is Activity)
            startActivityForResult<LoginActivity>(22)
    } else {
        next()
    }
}

/**
 * Fragment variant that always opens LoginActivity with request code 22 when userId is missing or
 * empty.
 */
fun Fragment.checkLogin(next: () -> Unit) {
    if (MMKV.defaultMMKV().decodeString("userId").isNullOrEmpty()) {
        startActivityForResult<LoginActivity>(22)
    } else {
        next()
    }
}

fun Any.saveUserInfo(data: User?) {
    // A null user leaves every stored value untouched.
    if (data != null) {
        MMKV.defaultMMKV().encode("userIsVip", data.isVIP)
        MMKV.defaultMMKV().encode("userPhone", data.telephoneNumber)
        MMKV.defaultMMKV().encode("userSetPwd", data.isSetPwd)
        MMKV.defaultMMKV().encode("wxHead", data.headPicWachat)
        MMKV.defaultMMKV().encode("wxName", data.aliasWachat)
        MMKV.defaultMMKV().encode("wxOpenId", data.isAuthorization)
    }
}

fun EditText.hideSoftInput() {
    (this.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(
            this.windowToken,
            0
        )
}

/**
 * Sent through LocalBroadcastManager, so only receivers registered in this app for
 * "action_login_success" get it. A null context sends nothing.
 */
fun Context?.sendLoginBroadcast() {
    if (this != null) {
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("action_login_success"))
    }
}

fun Any.clearLoginInfo() {
    // With userId gone, checkLogin routes to LoginActivity until it is stored again.
    MMKV.defaultMMKV().removeValueForKey("userId")
    MMKV.defaultMMKV().removeValueForKey("randomKey")
    MMKV.defaultMMKV().removeValueForKey("token")
    MMKV.defaultMMKV().removeValueForKey("userPhone")
    MMKV.defaultMMKV().removeValueForKey("userIsVip")
    MMKV.defaultMMKV().removeValueForKey("userSetPwd")
}
