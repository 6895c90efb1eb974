package com.torbevo.bl.net

import cn.kt.baselib.net.RequestHelper
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.torbevo.bl.beans.Config
import com.torbevo.bl.ext.toRequestBody
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The request path of the app's server: Retrofit over OkHttp, JSON bodies built by toRequestBody.
 * The server address comes from the setting that DebugSettingActivity keeps in MMKV "config".
 */
object Api {
    /** The app's own placeholder host, used while no server setting is saved. */
    private const val DEFAULT_URL = "http://api.torbevo.invalid/"

    /** The saved server setting, or null. */
    val config: Config?
        get() = MMKV.defaultMMKV().decodeString("config")
            ?.takeIf { it.isNotEmpty() }
            ?.let { Gson().fromJson(it, Config::class.java) }

    val BASE_URL: String
        get() {
            val c = config
            if (c == null || c.ip.isNullOrEmpty()) return DEFAULT_URL
            val host = if (c.ip!!.startsWith("http")) c.ip!!.trimEnd('/') else "http://${c.ip}"
            return host + (if (c.port.isNullOrEmpty()) "" else ":${c.port}") + "/"
        }

    /** The H5 pages; "%s" picks the page. */
    val HTML_URL: String
        get() = BASE_URL + "h5/index.html?type=%s"

    /** The websocket address: ws://socketIp:socketPort, else the server host. */
    val SOCKET_URL: String
        get() {
            val c = config
            val host = c?.socketIp?.takeIf { it.isNotEmpty() }
                ?: BASE_URL.substringAfter("://").substringBefore('/').substringBefore(':')
            val port = c?.socketPort?.takeIf { it.isNotEmpty() } ?: "80"
            return "ws://$host:$port/"
        }

    interface Service {
        @POST
        fun post(@Url url: String, @Body body: RequestBody): Flowable<ResponseBody>

        @GET
        fun get(@Url url: String): Flowable<ResponseBody>

        @Multipart
        @POST
        fun upload(@Url url: String, @Part file: MultipartBody.Part): Flowable<ResponseBody>
    }

    /** What get() hands to the callers: each map becomes the JSON (or signed) body. */
    class Request(private val service: Service) {
        /**
         * The cast is unchecked, so values that are not strings, such as postDouble's, reach
         * toRequestBody unchanged.
         */
        @Suppress("UNCHECKED_CAST")
        fun post(path: String, params: Map<String, Any?>): Flowable<ResponseBody> =
            service.post(path, (params as Map<String, String>).toRequestBody())

        fun <T> post(path: String): Flowable<ResponseBody> = post(path, emptyMap())

        fun postDouble(path: String, params: Map<String, Double?>): Flowable<ResponseBody> = post(path, params)

        fun get(path: String): Flowable<ResponseBody> = service.get(path)

        fun upload(path: String, part: MultipartBody.Part): Flowable<ResponseBody> = service.upload(path, part)
    }

    private var baseUrl: String? = null
    private var request: Request? = null

    /**
     * Synchronized so concurrent callers never build two clients at once.
     */
    @Synchronized
    fun get(): Request {
        val url = BASE_URL
        // The client is rebuilt whenever BASE_URL changed since the last call, so a new server
        // setting applies to the next request.
        if (request == null || url != baseUrl) {
            val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    // the session the login keeps
                    val kv = MMKV.defaultMMKV()
                    val builder = chain.request().newBuilder()
                    // token and userId are read on every request, so a login or logout applies
                    // without a rebuild. A missing key sends no header.
                    kv.decodeString("token")?.let { builder.header("token", it) }
                    kv.decodeString("userId")?.let { builder.header("userId", it) }
                    chain.proceed(builder.build())
                }
                .build()
            request = Request(
                Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(Service::class.java)
            )
            baseUrl = url
        }
        return request!!
    }

    /**
     * Uploads one file and gives the URL the server keeps it under, delivered on the main thread.
     */
    fun uploadFile(helper: RequestHelper, file: File): Flowable<String> {
        // The server reads the file from the part named "file".
        val part = MultipartBody.Part.createFormData(
            "file", file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file)
        )
        return get().upload("user/upload", part)
            .map {
                val json = JSONObject(it.string())
                val code = json.optInt("code", -1)
                // A non-zero or missing code becomes an ApiException and reaches the subscriber's
                // onError.
                if (code != 0) throw ApiException(code, json.optString("message"))
                // The URL is taken as text; a missing "data" gives "".
                json.optString("data")
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
