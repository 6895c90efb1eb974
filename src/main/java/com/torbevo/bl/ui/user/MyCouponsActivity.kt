/*
 * Shows the user's coupons in a tabbed pager, with one CouponsFragment per entry in the
 * coupons_type string array. Each fragment gets its tab index, and the tab strip is bound to the
 * pager.
 */
package com.torbevo.bl.ui.user

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import cn.kt.baselib.activity.TitleActivity
import com.torbevo.bl.R
import com.torbevo.bl.fragments.CouponsFragment
import kotlinx.android.synthetic.main.activity_my_coupons.*

class MyCouponsActivity : TitleActivity() {
    internal val titles by lazy { resources.getStringArray(R.array.coupons_type) }
    private val pageAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // FragmentPagerAdapter calls this only when it has no fragment for the position
                // yet.
                return CouponsFragment.instance(position)
            }

            override fun getCount(): Int {
                return titles.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return titles[position] }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_coupons)
        setTitle(getString(R.string.str_coupons))
        // An offscreen limit equal to the page count keeps every tab's fragment once it is
        // created, so switching tabs does not rebuild it.
        mViewPager.offscreenPageLimit = titles.size
        mViewPager.adapter = pageAdapter
        mTabLayout.setViewPager(mViewPager)
    }
}
