package cn.kt.baselib.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream

/**
 * Picks a photo from the camera or the gallery and returns it as a file of its own: RESULT_OK with
 * the file path in the [PATH] extra. Cancelling returns RESULT_CANCELED.
 */
class SelectPhotoDialog : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(item("拍照") { takePhoto() })
            addView(item("从相册选择") { pickPhoto() })
            addView(item("取消") { finish() }, LinearLayout.LayoutParams(-1, (50 * density).toInt()).apply {
                topMargin = (8 * density).toInt()
            })
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(0x80000000.toInt())
            setOnClickListener { finish() }
            addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        })
    }

    override fun useImmersionBar(): Boolean = false

    private fun item(text: String, click: () -> Unit): View = TextView(this).apply {
        this.text = text
        gravity = Gravity.CENTER
        textSize = 16f
        setTextColor(0xFF333333.toInt())
        layoutParams = LinearLayout.LayoutParams(-1, (50 * resources.displayMetrics.density).toInt())
        setOnClickListener { click() }
    }

    private fun takePhoto() = start(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA)

    private fun pickPhoto() = start(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), GALLERY)

    private fun start(intent: Intent, requestCode: Int) {
        if (intent.resolveActivity(packageManager) == null) {
            Toast.makeText(this, "没有可用的应用", Toast.LENGTH_SHORT).show()
            return
        }
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) return
        val file = File(cacheDir, "photo_" + System.currentTimeMillis() + ".jpg")
        try {
            when (requestCode) {
                CAMERA -> {
                    val bitmap = data.extras?.get("data") as? Bitmap ?: return
                    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                }
                GALLERY -> {
                    val uri = data.data ?: return
                    val input = contentResolver.openInputStream(uri) ?: return
                    input.use { i -> FileOutputStream(file).use { i.copyTo(it) } }
                }
                else -> return
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show()
            return
        }
        setResult(Activity.RESULT_OK, Intent().putExtra(PATH, file.absolutePath))
        finish()
    }

    companion object {
        const val PATH = "path"
        private const val CAMERA = 1
        private const val GALLERY = 2
    }
}
