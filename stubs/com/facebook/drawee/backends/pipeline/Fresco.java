// Stand-in for Fresco's Fresco entry point (com.facebook.drawee.backends.pipeline, fresco 1.x). Fresco cannot start
// under Robolectric (SoLoader needs the app's native library folder), so SimpleDraweeView loads through Glide,
// which needs no start; initialize has nothing left to set up.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

public class Fresco {
    public static void initialize(Context context, ImagePipelineConfig config) {
    }
}
