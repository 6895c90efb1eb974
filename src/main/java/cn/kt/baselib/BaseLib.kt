/*
 * Holds app-wide settings and the application context. On init it picks and creates a picture
 * cache folder and starts Fresco with downsampling. BaseApplication.onCreate calls init first, so
 * context and PICDIR are set before later use.
 */
package cn.kt.baselib

import android.annotation.SuppressLint
import android.content.Context
import android.os.Environment
import android.text.TextUtils

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig

import java.io.File

object BaseLib {

    @Deprecated(message = "没使用自己的sp了。使用的腾讯MMKV")
    var SP_NAME: String? = null
    var DEBUG: Boolean = false

    @SuppressLint("StaticFieldLeak")
    var context: Context? = null

    var PICDIR: String? = null


    fun init(context: Context) {
        // Keeps the application context rather than the passed one, so this static field doesn't
        // hold an activity.
        BaseLib.context = context.applicationContext
        initFilePath()
        // 配置ImagePipeline参数
        val config = ImagePipelineConfig.newBuilder(context)
                .setDownsampleEnabled(true) //开启支持降采样
                .build()
        Fresco.initialize(BaseLib.context, config)
    }

    fun initFilePath() {
        // A PICDIR set before init is kept; only a null or empty value is replaced.
        if (TextUtils.isEmpty(PICDIR)) {
            // Without an external cache directory, a matching path is built under the storage
            // root; both paths end with a slash.
            if (context?.externalCacheDir == null) {
                PICDIR = StringBuilder()
                        .append(Environment.getExternalStorageDirectory().absolutePath)
                        .append("/Android/data/")
                        .append(context?.packageName)
                        .append("/cache/").toString()
            } else {
                PICDIR = context?.externalCacheDir!!.absolutePath + "/"
            }

        }

        // mkdirs also creates any missing parent folders.
        var file = File(PICDIR)
        if (!file.exists()) {
            file.mkdirs()
        }

    }
}
