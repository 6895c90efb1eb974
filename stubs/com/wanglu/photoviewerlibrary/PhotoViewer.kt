// Stand-in for PhotoViewer (com.wanglu.photoviewerlibrary): shows one clicked image full screen over the activity,
// loaded through the caller's ShowImageViewInterface; a tap closes it.
package com.wanglu.photoviewerlibrary

import android.graphics.Color
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

object PhotoViewer {
    interface ShowImageViewInterface {
        fun show(iv: ImageView, url: String)
    }

    private var url = ""
    private var showInterface: ShowImageViewInterface? = null

    /**
     * The clicked view is ignored, and the image sits in a plain ImageView with no pinch zoom,
     * whereas the library zooms and opens the photo from that view.
     */
    fun setClickSingleImg(url: String, v: View): PhotoViewer {
        this.url = url
        return this
    }

    fun setShowImageViewInterface(i: ShowImageViewInterface): PhotoViewer {
        showInterface = i
        return this
    }

    fun start(activity: AppCompatActivity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        val layer = FrameLayout(activity)
        layer.setBackgroundColor(Color.BLACK)
        val image = ImageView(activity)
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        layer.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        layer.setOnClickListener { content.removeView(layer) }
        content.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        showInterface?.show(image, url)
    }
}
