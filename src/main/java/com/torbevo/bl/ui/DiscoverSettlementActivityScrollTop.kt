/*
 * Runnable that smoothly scrolls the activity's mRecyclerView back to its first item.
 */
package com.torbevo.bl.ui

import android.support.v7.widget.RecyclerView
import com.torbevo.bl.R

class DiscoverSettlementActivityScrollTop(private val activity: DiscoverSettlementActivity) : Runnable {
    override fun run() {
        activity.findViewById<RecyclerView>(R.id.mRecyclerView).smoothScrollToPosition(0)
    }
}
