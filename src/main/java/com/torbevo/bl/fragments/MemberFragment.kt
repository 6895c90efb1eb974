/*
 * Shows the member tab: a login prompt when MMKV holds no userId, otherwise a child fragment in
 * flContainer chosen from the stored userIsVip value. checkUserState runs on first visibility and
 * again each time the tab becomes visible, so a login finished in LoginActivity shows up on
 * return. changeTitle fades the title with a scroll offset and records the status bar mode, and
 * checkUserState reuses that color and mode for logged-in users.
 */
package com.torbevo.bl.fragments

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.widget.RelativeLayout
import android.widget.TextView
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.gone
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.ui.LoginActivity
import com.tencent.mmkv.MMKV
import org.jetbrains.anko.support.v4.startActivityForResult

class MemberFragment : BaseFragment() {
    override fun contentViewId(): Int {
        return R.layout.fragment_member
    }

    private var titleTextColor: Int = Color.rgb(255, 255, 255)
    private var darkMode: Boolean = false
    private var oldY: Int = 0

    override fun onFirstVisibleToUser() {
        requireView().findViewById<TextView>(R.id.tvLogin).setOnClickListener {
            // Request code 0. The new login state is picked up by checkUserState the next time the
            // tab becomes visible.
            startActivityForResult<LoginActivity>(0)
        }
        checkUserState()
    }


    /** Fades the title text and background with the scroll offset [y]. */
    fun changeTitle(y: Int) {
        // Grey falls toward a floor of 50 while alpha rises to a cap of 255. At y = 100 the title
        // is grey 155 on white at alpha 100, and from y = 205 the grey stays at 50.
        val titleGrey = Math.max(50, 255 - y)
        val bgAlpha = Math.min(255, y)
        // The status bar mode changes only when the offset crosses 128, not on every scroll step.
        if (y >= 128 && oldY < 128) {
            setStatusBar(dark = true)
        } else if (y < 128 && oldY >= 128) {
            setStatusBar(dark = false)
        }
        oldY = y
        titleTextColor = Color.rgb(titleGrey, titleGrey, titleGrey)
        requireView().findViewById<TextView>(R.id.tvTitle).run {
            setTextColor(titleTextColor)
            setBackgroundColor(Color.argb(bgAlpha, 255, 255, 255))
        }
    }

    override fun onVisibleToUser() {
        super.onVisibleToUser()
        checkUserState()
    }

    /**
     * 0 means not logged in, 1 means userIsVip is anything other than "0", and 2 means it equals
     * "0". Resetting to 0 on logout makes the next login replace the child again.
     */
    private var state = 0

    private fun checkUserState() {
        val userId = MMKV.defaultMMKV().decodeString("userId")
        if (userId.isNullOrEmpty()) {
            state = 0
            requireView().findViewById<RelativeLayout>(R.id.rlNotLogin).visible()
            requireView().findViewById<TextView>(R.id.tvTitle).run {
                setTextColor(ContextCompat.getColor(this@MemberFragment.context!!, R.color.color_33))
            }
            setStatusBar(dark = true)
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rlNotLogin).gone()
            requireView().findViewById<TextView>(R.id.tvTitle).run {
                setTextColor(titleTextColor)
            }
            val isVip = MMKV.defaultMMKV().decodeString("userIsVip")
            if (isVip == "0") {
                if (state != 2) {
                    state = 2
                    changeFragment()
                }
            } else {
                if (state != 1) {
                    state = 1
                    changeFragment()
                }
            }
            setStatusBar(dark = darkMode)
        }
    }

    private fun changeFragment() {
        val fragment = when (state) {
            0 -> {
                MemberNotVipFragment()
            }
            1 -> {
                MemberNotVipFragment()
            }
            else -> {
                MemberNotVipFragment()
            }
        }
        fragment.userVisibleHint = true
        // Allows the commit after state is saved, since checkUserState runs from visibility
        // callbacks; the swap may be lost if the state is restored.
        childFragmentManager.beginTransaction().replace(R.id.flContainer, fragment, "content")
                .commitAllowingStateLoss()
    }

    private fun setStatusBar(color: Int = android.R.color.transparent, dark: Boolean = false) {
        darkMode = dark
    }


}
