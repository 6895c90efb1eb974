package com.torbevo.bl.net

import android.util.Base64
import cn.kt.baselib.activity.BaseActivity
import cn.kt.baselib.utils.defaultScheduler
import cn.kt.baselib.utils.md5
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.tencent.mmkv.MMKV
import com.torbevo.bl.application.MApplication
import com.torbevo.bl.base.http.JsonCallback
import com.torbevo.bl.beans.Address
import com.torbevo.bl.beans.Config
import com.torbevo.bl.beans.User
import com.torbevo.bl.beans.mine.MineMessageBean
import com.torbevo.bl.start.Harness
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The request and response rules every job rests on: the envelope, the caller's data type, the signed body. */
@RunWith(RobolectricTestRunner::class)
class RequestRulesTest {
    class Host : BaseActivity()

    private val web = MockWebServer()
    private lateinit var host: Host
    private val results = mutableListOf<String>()

    @Before
    fun setUp() {
        web.start()
        MMKV.defaultMMKV().encode("config", Gson().toJson(Config("localhost").apply { port = web.port.toString() }))
        host = Robolectric.buildActivity(Host::class.java).setup().get()
        MApplication.setShowShouldLogin(false)
    }

    @After
    fun tearDown() {
        MApplication.authOpen = false
        web.shutdown()
    }

    private fun <T> post(body: String, subscriber: RespSubscriber<T>, params: Map<String, String> = mapOf("userId" to "1")) {
        web.enqueue(MockResponse().setBody(body))
        Api.get().post("user/getById", params).defaultScheduler().subscribe(subscriber)
        Harness.waitUntil { results.isNotEmpty() || host.supportFragmentManager.findFragmentByTag("lod") != null }
    }

    private inner class Recorder<T>(type: java.lang.reflect.Type? = null) : RespSubscriber<T>(host, type) {
        var data: T? = null
        override fun onSuccess(data: T, msg: String?) {
            this.data = data
            results += "success:$msg"
        }

        override fun onError(code: Int, msg: String?) {
            super.onError(code, msg)
            results += "error:$code:$msg"
        }
    }

    @Test
    fun successDataArrivesInTheCallersType() {
        val user = Recorder<Any?>(User::class.java)
        post("""{"code":0,"message":"ok","data":{"id":"7","alias":"阿七"}}""", user)
        assertEquals("success:ok", results.single())
        assertEquals("阿七", (user.data as User).alias)

        results.clear()
        val list = object : RespSubscriber<ArrayList<Address>>(host) {
            override fun onSuccess(data: ArrayList<Address>?, msg: String?) {
                results += "list:" + data!![0].javaClass.simpleName
            }
        }
        post("""{"code":0,"message":"","data":[{"id":"3"}]}""", list)
        assertEquals("list:Address", results.single())
    }

    @Test
    fun loginExpiredCodesOpenTheDialogOnceAndCallNothing() {
        post("""{"code":700,"message":"登录已过期"}""", Recorder<Any?>(User::class.java))
        Harness.waitUntil { host.supportFragmentManager.findFragmentByTag("lod") != null }
        assertTrue(MApplication.isShowShouldLogin())
        assertTrue(results.isEmpty())

        host.supportFragmentManager.beginTransaction().remove(host.supportFragmentManager.findFragmentByTag("lod")!!).commitNow()
        web.enqueue(MockResponse().setBody("""{"code":701,"message":"签名错误"}"""))
        Api.get().post("user/getById", mapOf("userId" to "1")).defaultScheduler().subscribe(Recorder<Any?>(User::class.java))
        val end = System.currentTimeMillis() + 1500
        Harness.waitUntil { System.currentTimeMillis() > end }
        assertNull(host.supportFragmentManager.findFragmentByTag("lod"))
        assertTrue(results.isEmpty())
    }

    @Test
    fun refusalsAndBadBodiesGoToTheErrorPathWithTheirMessage() {
        post("""{"code":1,"message":"验证码错误"}""", Recorder<Any?>(User::class.java))
        assertEquals("error:1:验证码错误", results.single())
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())

        results.clear()
        post("<html>busy</html>", Recorder<Any?>(User::class.java))
        assertEquals("error:-1:请求出错！", results.single())

        results.clear()
        post("""{"code":0,"message":"","data":[1,2]}""", Recorder<Any?>(User::class.java))
        assertEquals("error:-1:数据解析出错！", results.single())
    }

    @Test
    fun bodyIsPlainJsonOrSignedWhenAuthOpen() {
        post("""{"code":0,"data":{}}""", Recorder<Any?>(User::class.java), mapOf("userId" to "5"))
        assertEquals("5", JSONObject(web.takeRequest().body.readUtf8()).getString("userId"))

        MApplication.authOpen = true
        MMKV.defaultMMKV().encode("randomKey", "rk9")
        results.clear()
        post("""{"code":0,"data":{}}""", Recorder<Any?>(User::class.java), mapOf("userId" to "5"))
        val sent = JSONObject(web.takeRequest().body.readUtf8())
        val obj = sent.getString("object")
        assertEquals("5", JSONObject(String(Base64.decode(obj, Base64.NO_WRAP))).getString("userId"))
        assertEquals((obj + "rk9").md5(), sent.getString("sign"))
    }

    @Test
    fun jsonCallbackParsesTheBeanOrGivesTheRawText() {
        var bean: MineMessageBean? = null
        var raw: Any? = null
        web.enqueue(MockResponse().setBody("""{"code":0,"message":"ok","data":[{"title":"通知"}]}"""))
        web.enqueue(MockResponse().setBody("""{"status":"success"}"""))
        OkGo.post<MineMessageBean>(Api.BASE_URL + "user/a").execute(object : JsonCallback<MineMessageBean>() {
            override fun onSuccess(response: Response<MineMessageBean>) { bean = response.body() }
        })
        OkGo.post<Any>(Api.BASE_URL + "user/b").execute(object : JsonCallback<Any>() {
            override fun onSuccess(response: Response<Any>) { raw = response.body() }
        })
        Harness.waitUntil { bean != null && raw != null }
        assertTrue(bean!!.isSuccess)
        assertEquals("通知", bean!!.data[0].title)
        assertEquals("success", JSONObject(raw as String).getString("status"))
    }
}
