/*
 * Starts the shared library setup and MMKV, and, if a subclass turns logging on, installs a crash
 * handler that writes device details and the stack traces to a daily log file on external storage.
 * It then passes the crash to the handler that was there before. onCreate fills infos once, and
 * handleException later reads it on the scheduler chosen by ioScheduler. The handler stores a
 * fresh latch in writeDone before calling handleException. The write stream counts that latch down
 * when it ends, which releases the waiting crash thread.
 */
package cn.kt.baselib

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment

import cn.kt.baselib.utils.ioScheduler
import cn.kt.baselib.utils.toDefaultTime
import cn.kt.baselib.utils.toTime

import com.tencent.mmkv.MMKV

import io.reactivex.Flowable

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.CountDownLatch

abstract class BaseApplication : Application() {
    /**
     * Holds whatever default handler was installed before ours; when it is null, the crash is not
     * passed on.
     */
    private var mDefaultHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Marked volatile because the crashing thread sets it and the io thread reads it in
     * doOnTerminate.
     */
    @Volatile
    private var writeDone: CountDownLatch? = null

    override fun onCreate() {
        super.onCreate()
        BaseLib.init(this)
        MMKV.initialize(this)
        if (shouldWriteLog()) {
            // This must run before any crash, since handleException only reads infos and never
            // fills it.
            collectDeviceInfo()
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
                override fun uncaughtException(thread: Thread?, e: Throwable?) {
                    // The write runs on an io thread; the crashing thread waits for it to finish
                    // before handing on.
                    val done = CountDownLatch(1)
                    // Set before handleException runs, so the doOnTerminate of that same call
                    // finds this latch to count down.
                    writeDone = done
                    handleException(e)
                    // A null throwable makes handleException return without starting a stream, so
                    // nothing would release the latch; waiting only on non-null avoids blocking
                    // forever.
                    if (e != null) done.await()
                    mDefaultHandler?.uncaughtException(thread, e)
                }
            })
        }
    }

    var sysTime = 0L//系统时间
    /**
     * 保存异常日志
     *
     * @param ex 异常
     */
    fun handleException(ex: Throwable?) {
        // Returns before writeDone is counted down, which the null check on the await line
        // accounts for.
        if (ex == null) {
            return
        }
        // doOnTerminate fires on both completion and error, so the latch is released even if
        // building the report throws; map yields Unit for UnitConsumer.
        Flowable.just(ex).ioScheduler().map {
            val sb = StringBuffer()
            for (entry in infos.entries) {
                val key = entry.key
                val value = entry.value
                sb.append("$key=$value\n")
            }
            val writer = StringWriter()
            val printWriter = PrintWriter(writer)
            ex.printStackTrace(printWriter)
            var i = ex.cause
            while (i != null) {
                i.printStackTrace(printWriter)
                i = i.cause
            }
            printWriter.close()
            val result = writer.toString()
            val currentTimeMillis = System.currentTimeMillis()
            // The file entry is every infos pair as key=value, then the time and the stack traces.
            sb.append(currentTimeMillis.toDefaultTime() + " : " + result)
            try {
                val time = currentTimeMillis.toTime("yyyy-MM-dd")
                val fileName = "log-$time.log"
                // If there is no external storage directory, nothing is written, but the stream
                // still completes.
                if (Environment.getExternalStorageDirectory() != null) {
                    val path = Environment.getExternalStorageDirectory().absolutePath + "/" + packageName + "/Log/"
                    val dir = File(path)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    // Opened in append mode, so all crashes from the same day collect in one file.
                    val fos = FileWriter(path + fileName, true)
                    fos.write(sb.toString())
                    fos.write("\r\n")
                    fos.close()
                }
            } catch (e: Exception) {

            }
        }.doOnTerminate { writeDone?.countDown() }.subscribe(UnitConsumer)
    }

    /**
     * Holds the version name and code plus every Build field that could be read, all as strings.
     */
    private val infos = HashMap<String, String>()
    private fun collectDeviceInfo() {
        try {
            val pm = packageManager
            val pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            if (pi != null) {
                // A missing version name is stored as the text "null", so every value is a
                // non-null string.
                val versionName = if (pi.versionName == null) "null" else pi.versionName
                val versionCode = pi.versionCode.toString()

                infos["versionName"] = versionName
                infos["versionCode"] = versionCode

            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val fields = Build::class.java.declaredFields
        // get(null) reads static fields; any field that throws is printed and skipped, and the
        // rest are still collected.
        for (field in fields) {
            try {
                field.isAccessible = true
                infos[field.name] = field.get(null).toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Defaults to false, so no crash handler is installed unless a subclass overrides this.
     */
    protected open fun shouldWriteLog(): Boolean {
        return false
    }
}
