/*
 * Loads a URL into an ImageView with Glide in one of three ways: as is, centre-cropped with 5dp
 * rounded corners, or circle-cropped. Each call does nothing when the context is null.
 */
package com.torbevo.bl.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

/** Image loading into plain and Fresco image views. */
object GlideUtils {
    @JvmStatic
    fun showImageView5(context: Context?, url: String?, iv: ImageView) {
        // A null context skips the load entirely.
        if (context == null) return
        Glide.with(context).load(url).into(iv)
    }

    @JvmStatic
    fun showImageViewToRound5(context: Context?, url: String?, iv: ImageView) {
        if (context == null) return
        // The 5dp radius is converted to pixels, so at density 3 it is 15.
        val radius = DisplayUtil.dip2px(context, 5f)
        Glide.with(context).load(url)
            .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(radius)))
            .into(iv)
    }

    @JvmStatic
    fun showImageViewToCircle5(context: Context?, url: String?, iv: ImageView) {
        if (context == null) return
        Glide.with(context).load(url).apply(RequestOptions.bitmapTransform(CircleCrop())).into(iv)
    }
}
