/*
 * Supplies a view pager with one ImageFragment per URL in mUrls, building each page from the URL
 * at its position.
 */
package cn.kt.baselib.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import cn.kt.baselib.fragment.ImageFragment

import java.util.ArrayList

class ImagePagerAdapter(fragmentManager: FragmentManager, var mUrls: ArrayList<String>) : FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {
        // Positions run from zero to mUrls.size minus one, the range that getCount reports.
        return ImageFragment.newInstance(mUrls[position])
    }

    override fun getCount(): Int {
        return mUrls.size
    }
}
