package com.torbevo.bl.shop

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tencent.mmkv.MMKV
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.StubServer

/** The stand-in server with the app pointed at it (MMKV "config"), the seeded user signed in. */
object ShopHarness {
    lateinit var server: StubServer

    fun start(login: Boolean = true): StubServer {
        server = com.torbevo.bl.start.Harness.startServer()
        val kv = MMKV.defaultMMKV()
        kv.encode("privacyPolicies", true)
        if (login) kv.encode("userId", StubServer.SEED_USER_ID)
        return server
    }

    /** A call to the stand-in server as the app makes it (form POST under user/). */
    fun post(path: String, form: String): String {
        val c = java.net.URL("http://localhost:${server.httpPort()}/user/$path").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(form.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    /** Runs the main looper until [done] holds; answers come back on other threads. */
    fun waitUntil(timeoutMs: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }

    fun <T : Activity> open(cls: Class<T>, vararg extras: Pair<String, Any?>): T {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), cls)
        extras.forEach { (k, v) ->
            when (v) {
                is String -> intent.putExtra(k, v); is Int -> intent.putExtra(k, v); is Double -> intent.putExtra(k, v)
                is Boolean -> intent.putExtra(k, v); is android.os.Parcelable -> intent.putExtra(k, v)
                is java.io.Serializable -> intent.putExtra(k, v)
            }
        }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Opens the activity the given one started last, with the same intent. */
    @Suppress("UNCHECKED_CAST")
    fun follow(from: Activity): Activity {
        var next: Intent? = null
        waitUntil { next = shadowOf(from).nextStartedActivity; next?.component != null }
        return Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
    }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
