/*
 * Shows a full-screen pager of four bundled guide images and resets the session on entry. On
 * create it clears stored login info, stops the Netty service and deletes the push alias, ignoring
 * any exception from those two calls, then stores "isFirst" as false in MMKV.
 */
package com.torbevo.bl.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.WindowManager
import cn.jpush.android.api.JPushInterface
import cn.kt.baselib.activity.BaseActivity
import cn.velviren.netty.NettyClient
import com.torbevo.bl.R
import com.torbevo.bl.ext.clearLoginInfo
import com.torbevo.bl.fragments.GuideImageFragment
import com.tencent.mmkv.MMKV

class GuideActivity : BaseActivity() {

    internal val imagesRes = arrayOf(R.mipmap.guide1, R.mipmap.guide2, R.mipmap.guide3, R.mipmap.guide4)

    private val pageAdapter by lazy {
        object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return GuideImageFragment.instance(position, "res:///" + imagesRes[position])
            }

            override fun getCount(): Int {
                return imagesRes.size
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        clearLoginInfo()
        try {
            NettyClient.getInstance().stopWebService()
            JPushInterface.deleteAlias(this, 0x01)
        } catch (e: Exception) {
        }
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        MMKV.defaultMMKV().encode("isFirst", false)
        findViewById<ViewPager>(R.id.mViewPager).adapter = pageAdapter
        // The offscreen limit equals the page count, so every guide page stays loaded while
        // swiping.
        findViewById<ViewPager>(R.id.mViewPager).offscreenPageLimit = imagesRes.size
    }
}
