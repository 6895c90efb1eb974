/*
 * Shows one full-screen image of the onboarding guide, loaded the first time the page becomes
 * visible. The page at position 3 also reveals an enter button that starts MainActivity and
 * finishes the hosting activity, so Back does not return to the guide.
 */
package com.torbevo.bl.fragments

import android.support.v4.app.Fragment
import cn.kt.baselib.fragment.BaseFragment
import cn.kt.baselib.utils.visible
import com.torbevo.bl.R
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.utils.GlideUtils
import kotlinx.android.synthetic.main.fragment_guide_image.view.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments

class GuideImageFragment : BaseFragment() {

    companion object {
        fun instance(position: Int, url: String): Fragment = GuideImageFragment().withArguments(
            "position" to position,
            "url" to url
        )
    }

    override fun contentViewId(): Int = R.layout.fragment_guide_image
    private val url by lazy { arguments?.getString("url") }
    private val position by lazy { arguments?.getInt("position", 0) }

    override fun onFirstVisibleToUser() {
        GlideUtils.showImageView5(context, url, requireView().imageView)
        // The last guide page shows the enter button
        if (position == 3) {
            requireView().tv_enter.visible()
            requireView().tv_enter.setOnClickListener {
                requireActivity().startActivity<MainActivity>()
                activity?.finish()
            }
        }

    }
}
