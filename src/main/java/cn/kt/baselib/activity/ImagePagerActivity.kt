package cn.kt.baselib.activity

import android.os.Bundle
import android.support.v4.view.ViewPager
import android.widget.TextView
import cn.kt.baselib.R
import cn.kt.baselib.adapter.ImagePagerAdapter

/** Full-screen viewer of the images whose addresses come in the [URLS] extra; shows "n/count". */
class ImagePagerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_pager)
        val urls = intent.getStringArrayListExtra(URLS) ?: arrayListOf()
        val index = findViewById<TextView>(R.id.tvIndex)
        val pager = findViewById<ViewPager>(R.id.viewPager)
        pager.adapter = ImagePagerAdapter(supportFragmentManager, urls)
        index.text = "${if (urls.isEmpty()) 0 else 1}/${urls.size}"
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                index.text = "${position + 1}/${urls.size}"
            }
        })
        pager.setOnClickListener { finish() }
    }

    override fun useImmersionBar(): Boolean = false

    companion object {
        const val URLS = "urls"
    }
}
