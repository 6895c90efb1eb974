package com.torbevo.bl.start

import android.app.Activity
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.torbevo.bl.beans.Config
import com.torbevo.bl.constant.HttpConstant
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer

/** The stand-in server, the app pointed at it (MMKV "config"), and waiting for answers. */
object Harness {
    /** The ports of the run's first server: HttpConstant keeps the address it first read, so each test's server takes them. */
    private var ports: IntArray? = null

    fun startServer(): StubServer {
        // Later servers reuse the first server's ports, because HttpConstant keeps the address it
        // read first.
        val server = ports?.let { StubServer.start(it[0], it[1]) }
            ?: StubServer.start(0, 0).also { ports = intArrayOf(it.httpPort(), it.wsPort()) }
        val config = Config("localhost").apply {
            port = server.httpPort().toString()
            socketIp = "localhost"
            socketPort = server.wsPort().toString()
        }
        // The app reads the server address from this JSON stored under "config".
        MMKV.defaultMMKV().encode("config", Gson().toJson(config))
        // The route API (AMap's web API in HttpConstant, a var) is asked of the stand-in, with the app's query.
        HttpConstant.delivery_time = "http://localhost:${server.httpPort()}/v4/direction/bicycling?" +
            HttpConstant.delivery_time.substringAfter('?')
        return server
    }

    /** Runs the main looper until [done] holds (requests come back on other threads). */
    fun waitUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The looper runs before each check, so done is tested at least once even with a zero
            // timeout.
            ShadowLooper.idleMainLooper()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for [ms] (answers already asked come back). */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        // The extra 2 s keeps the inner wait from timing out before [ms] has passed.
        waitUntil(ms + 2000) { System.currentTimeMillis() > end }
    }

    /** A call to the stand-in server as the app makes it (form POST under user/). */
    fun post(server: StubServer, path: String, form: String): String {
        // Paths are always under user/. An error status makes inputStream throw.
        val c = java.net.URL("http://localhost:${server.httpPort()}/user/$path").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(form.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    /** The next activity the given one started, waiting for it. */
    fun nextStarted(activity: Activity, timeoutMs: Long = 8000): android.content.Intent {
        var intent: android.content.Intent? = null
        // intents without a component (the permission request) are passed over
        waitUntil(timeoutMs) { intent = shadowOf(activity).nextStartedActivity; intent?.component != null }
        return intent!!
    }

    /** Logs the seeded user in by writing the session a login leaves. */
    fun loginSeedUser(server: StubServer) {
        val kv = MMKV.defaultMMKV()
        kv.encode("userId", StubServer.SEED_USER_ID)
        kv.encode("privacyPolicies", true)
    }
}

/** The enter button of the guide's last page (each page has one; only the last shows it). */
fun guideEnter(guide: android.support.v4.app.FragmentActivity): android.view.View? =
    guide.supportFragmentManager.fragments.firstOrNull { it.arguments?.getInt("position") == 3 }
        ?.view?.findViewById(com.torbevo.bl.R.id.tv_enter)
