/*
 * Parses OkGo HTTP responses into the type argument that a concrete subclass binds, read once by
 * reflection from the generic superclass. convertResponse reads and closes the body, returns the
 * raw text for String or Any, and otherwise hands it to Gson. The companion's reified execute
 * extension builds an anonymous subclass so that reflection sees a concrete type, and it forwards
 * only successful responses to the lambda.
 */
package com.torbevo.bl.base.http

import com.google.gson.Gson
import com.lzy.okgo.callback.AbsCallback
import com.lzy.okgo.request.base.Request
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Response

abstract class JsonCallback<T> : AbsCallback<T>() {
    // Generic type argument of the concrete subclass, used as the parse target
    private var type: Type? = (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0)

    @Suppress("UNCHECKED_CAST")
    override fun convertResponse(response: Response?): T {
        response?.body().use {
            val json = it?.string()
            // String and Any get the body text as it came
            if (type == String::class.java || type == Any::class.java) return json as T
            return Gson().fromJson(json, type)
        }
    }

    companion object{
        inline fun <reified T,R: Request<*,*>> Request<T, R>.execute(noinline block:(com.lzy.okgo.model.Response<T>) -> Unit){
            this.execute(object :JsonCallback<T>() {
                override fun onSuccess(response: com.lzy.okgo.model.Response<T>) {
                   block(response)
                }
            })
        }
    }
}
