/*
 * Builds a state-saving pager adapter for the shop detail screen; the page count and titles come
 * from the activity's titles list, and every page gets the activity's id and type as arguments.
 */
package com.torbevo.bl.ui

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter

import com.torbevo.bl.fragments.ShopGoodsFragment
import com.torbevo.bl.fragments.ShopInfoFragment
import com.torbevo.bl.ui.nearby.NearbyCommentFragment

import org.jetbrains.anko.support.v4.withArguments

internal class PageAdapterFactory constructor(private val activity: ShopDetailActivity) : () -> FragmentStatePagerAdapter {

    override fun invoke() = object : FragmentStatePagerAdapter(activity.supportFragmentManager) {
        override fun getItem(position: Int): Fragment {
            // Position 0 shows goods, 1 shows comments, and 2 or any later position shows shop
            // info.
            val fragment = when (position) {
                0 -> ShopGoodsFragment()
                1 -> NearbyCommentFragment()
                else -> ShopInfoFragment()
            }.withArguments("id" to activity.id, "type" to activity.type)

            return fragment
        }

        override fun getCount(): Int = activity.titles.size

        override fun getPageTitle(position: Int): String = activity.titles[position]
    }

}
