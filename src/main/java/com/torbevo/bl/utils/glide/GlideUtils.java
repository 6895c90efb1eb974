/*
 * Loads an image URL into an ImageView with Glide, center-cropping it and then rounding the
 * corners of the chosen type; the placeholder also shows when loading fails.
 */
package com.torbevo.bl.utils.glide;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

/** Glide loading with corners rounded on the chosen sides. */
public class GlideUtils {
    public static void showImageViewToRound2(Context context, int placeholder, String url, ImageView iv,
                                             RoundedCornersTransformation.CornerType cornerType, int radius) {
        // The crop runs before the rounding inside one MultiTransformation, so the corners are cut
        // on the final cropped bounds; the 0 is the corner margin.
        RequestOptions options = new RequestOptions()
                .placeholder(placeholder)
                .error(placeholder)
                .transform(new MultiTransformation<>(new CenterCrop(),
                        new RoundedCornersTransformation(radius, 0, cornerType)));
        Glide.with(context).load(url).apply(options).into(iv);
    }
}
