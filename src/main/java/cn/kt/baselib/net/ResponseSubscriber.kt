package cn.kt.baselib.net

import io.reactivex.subscribers.DisposableSubscriber
import okhttp3.ResponseBody
import java.lang.ref.SoftReference

/**
 * Hands the whole answer, as text, to [onResponseSuccess]; a failure is shown through the
 * helper's errorToast. Either way the helper is told the request ended.
 */
abstract class ResponseSubscriber<T : ResponseBody>(helper: RequestHelper) : DisposableSubscriber<T>() {

    private val reference = SoftReference(helper)

    init {
        helper.onBindHelper(this)
    }

    abstract fun onResponseSuccess(t: String)

    open fun onRequestFinish() {
        reference.get()?.onRequestFinish()
    }

    override fun onNext(body: T) {
        onRequestFinish()
        try {
            onResponseSuccess(body.string())
        } catch (e: Exception) {
            e.printStackTrace()
            reference.get()?.errorToast("数据解析出错！")
        }
    }

    override fun onError(t: Throwable) {
        t.printStackTrace()
        onRequestFinish()
        reference.get()?.errorToast(if (t is java.io.IOException) "网络异常，请检查您的网络状态！" else "请求出错！")
    }

    override fun onComplete() {}
}
