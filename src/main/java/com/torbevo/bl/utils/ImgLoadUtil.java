/*
 * Loads images into ImageViews through Glide, with each public method pairing a source with a
 * fixed mix of placeholder and error resources, circle or rounded-corner cropping, a small
 * thumbnail and a 500 ms cross-fade. The private helpers build the RequestOptions that the display
 * methods apply. The static cache methods clear Glide's memory cache on the caller's thread and
 * its disk cache on a new thread. The only shared state is the lazily created instance.
 */
package com.torbevo.bl.utils;

import android.content.Context;
import android.widget.ImageView;

import com.torbevo.bl.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class ImgLoadUtil {
    /**
     * Created on the first getInstance call and then reused; the class keeps no other fields, so
     * all callers share one stateless object.
     */
    private static ImgLoadUtil instance;

    private ImgLoadUtil() {
    }

    public static ImgLoadUtil getInstance() {
        if (instance == null) {
            instance = new ImgLoadUtil();
        }

        return instance;
    }

    /**
     * Both ids are drawable resources: the placeholder shows while the request runs, and the error
     * image replaces it if loading fails.
     */
    private RequestOptions requestOptions(int placeholderId, int errorId) {
        return new RequestOptions()
                .placeholder(placeholderId)
                .error(errorId);
    }

    /**
     * Adds center cropping and a CircleCrop on top of the placeholder and error options.
     */
    private RequestOptions circleRequestOptions(Context context, int placeholderId, int errorId) {
        return requestOptions(placeholderId, errorId)
                .centerCrop()
                .transform(new CircleCrop());
    }

    private RequestOptions circleRequestOptions(Context context) {
        return new RequestOptions().transform(new CircleCrop());
    }

    /**
     * Rounds all four corners by radius with no margin, after center cropping, on top of the
     * placeholder and error options.
     */
    private RequestOptions roundRequestOptions(Context context, int placeholderId, int errorId, int radius) {
        return requestOptions(placeholderId, errorId)
                .centerCrop()
                .transform(new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL));
    }

    private RequestOptions roundRequestOptions(Context context, int radius) {
        return new RequestOptions()
                .transform(new RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.ALL));
    }

    /**
     * Uses the view's own context for the Glide request and decodes the source as a Bitmap, with
     * no placeholder, error image or transition.
     */
    public void displayGif(String url, ImageView imgView) {
        Glide.with(imgView.getContext())
                .asBitmap()
                .load(url)
                .into(imgView);
    }

    /**
     * A thumbnail at one tenth of the full size shows first, and the full image then cross-fades
     * in over 500 ms.
     */
    public void display(Context context, ImageView imgView, Object url) {
        Glide.with(context)
                .load(url)
                .thumbnail(0.1f)
                .transition(new DrawableTransitionOptions().crossFade(500))
                .into(imgView);
    }

    public void display(Context context, ImageView imgView, String url, int placeholderId, int errorId) {
        Glide.with(context)
                .load(url)
                .apply(requestOptions(placeholderId, errorId))
                .into(imgView);
    }

    /**
     * A null view is rejected with IllegalArgumentException before any Glide request starts.
     */
    public void displayCircle(Context context, ImageView imgView, Object url) {
        if (imgView == null) {
            throw new IllegalArgumentException("argument error");
        }

        Glide.with(context)
                .load(url)
                .apply(circleRequestOptions(context))
                .into(imgView);
    }

    public void displayCircleHead(Context context, ImageView imgView, Object url) {
        if (imgView == null) {
            throw new IllegalArgumentException("argument error");
        }

        // No placeholder is set, and a failed load falls back to the default head resource.
        Glide.with(context)
                .load(url)
                .apply(circleRequestOptions(context))
                .error(R.mipmap.default_head)
                .into(imgView);
    }

    public void displayCircle(Context context, ImageView imgView, String url, int placeholderId, int errorId) {
        if (imgView == null) {
            throw new IllegalArgumentException("argument error");
        }

        // Cross-fades over 500 ms into the circle-cropped image, showing placeholderId while
        // loading and errorId on failure.
        Glide.with(context)
                .load(url)
                .transition(new DrawableTransitionOptions().crossFade(500))
                .apply(circleRequestOptions(context, placeholderId, errorId))
                .into(imgView);
    }

    /**
     * Combines a one-tenth thumbnail, the 500 ms cross-fade, placeholder and error resources,
     * center crop and corners rounded by radius.
     */
    public void displayRound(Context context, ImageView imgView, int placeholderId, int errorId, Object url, int radius) {
        Glide.with(context)
                .load(url)
                .thumbnail(0.1f)
                .transition(new DrawableTransitionOptions().crossFade(500))
                .apply(roundRequestOptions(context, placeholderId, errorId, radius))
                .into(imgView);
    }

    public void displayRound(Context context, ImageView imgView, Object url, int radius) {
        Glide.with(context)
                .load(url)
                .transition(new DrawableTransitionOptions().crossFade(500))
                .apply(roundRequestOptions(context, radius))
                .into(imgView);
    }

    public void displaySmallPhoto(Context context, ImageView imgView, String url) {
        if (imgView == null) {
            throw new IllegalArgumentException("argument error");
        }

        // DiskCacheStrategy.ALL keeps both the downloaded data and the decoded result on disk, so
        // later loads of the same url can come from disk; a half-size thumbnail shows first.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(context)
                .asBitmap()
                .load(url)
                .apply(options)
                .thumbnail(0.5f)
                .into(imgView);
    }

    public void displayBigPhoto(Context context, ImageView imgView, String url) {
        if (imgView == null) {
            throw new IllegalArgumentException("argument error");
        }

        // PREFER_ARGB_8888 asks for 32-bit pixels, and no thumbnail is requested, so only the full
        // bitmap is shown.
        RequestOptions options = new RequestOptions()
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(context)
                .asBitmap()
                .load(url)
                .apply(options)
                .into(imgView);
    }

    /**
     * Glide needs clearMemory on the main thread and clearDiskCache off it, so call this from the
     * main thread; the disk part runs on a fresh thread, and the method returns without waiting
     * for it.
     */
    public static void clearCache(final Context context) {
        clearMemoryCache(context);
        new Thread(() -> {
            clearDiskCache(context);
        }).start();
    }

    /**
     * 清除内存缓存
     */
    private static void clearMemoryCache(final Context context) {
        Glide.get(context).clearMemory();
    }

    /**
     * 清除磁盘缓存
     */
    private static void clearDiskCache(final Context context) {
        Glide.get(context).clearDiskCache();
    }
}
