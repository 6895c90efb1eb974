package com.torbevo.bl.fragments

import android.support.v4.app.Fragment
import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.net.RespSubscriber
import okhttp3.ResponseBody
import org.json.JSONObject
import java.lang.reflect.ParameterizedType

/**
 * HelpBuyFragment's request callback: [onResponseSuccess] gets the whole answer text when [T] is
 * String, else its parsed "data"; a failed answer goes to [onResponseFail] (and a toast when
 * [showErrorToast]). Answers that arrive after [owner] left its activity are dropped.
 */
abstract class RequestCallback<T>(
    private val showErrorToast: Boolean,
    helper: RequestHelper,
    private val owner: Fragment
) : RespSubscriber<T>(helper) {

    /**
     * Read from the subclass's declared type argument, so only a subclass that names String itself
     * gets the whole text. Anything else goes through the base parsing.
     */
    private val wholeText =
        (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0) == String::class.java

    abstract fun onResponseSuccess(result: T)

    abstract fun onResponseFail(code: Int, errMsg: String)

    override fun onNext(body: ResponseBody) {
        if (!wholeText) return super.onNext(body)
        if (check()) reference.get()?.onRequestFinish()
        try {
            val text = body.string()
            val json = JSONObject(text)
            // An answer without "code" reads as -1 and counts as a failure.
            val code = json.optInt("code", -1)
            @Suppress("UNCHECKED_CAST")
            if (code == 0) {
                // A success reaching a fragment that is no longer added is dropped.
                if (owner.isAdded) onResponseSuccess(text as T)
            } else {
                onError(code, json.optString("message"))
            }
        } catch (e: Exception) {
            // A body that cannot be read or is not JSON is reported as an error.
            onError(e)
        }
    }

    override fun onSuccess(data: T, msg: String?) {
        if (owner.isAdded) onResponseSuccess(data)
    }

    override fun onError(code: Int, msg: String) {
        // The base handling, including any toast, runs before the owner hears of the failure.
        super.onError(code, msg)
        if (owner.isAdded) onResponseFail(code, msg)
    }

    override fun showToast(): Boolean = showErrorToast
}
