package cn.kt.baselib.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import cn.kt.baselib.BaseLib
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {
    private const val MAX_SIDE = 1280

    /**
     * Writes a JPEG copy of the image, scaled down by powers of two until its longer side is at
     * most 1280 px, into the picture folder; the original file is left as it is.
     */
    fun compressImageFile(path: String): File {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        var sample = 1
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sample
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return File(path)
        val dir = File(BaseLib.PICDIR ?: BaseLib.context?.cacheDir?.absolutePath ?: File(path).parent)
        dir.mkdirs()
        val file = File(dir, "compress_" + System.currentTimeMillis() + ".jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        bitmap.recycle()
        return file
    }
}
