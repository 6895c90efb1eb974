// Stand-in for Fresco's ScalingUtils (com.facebook.drawee.drawable, fresco 1.x): how a drawee fits its image.
package com.facebook.drawee.drawable;

import android.widget.ImageView;

public class ScalingUtils {
    /**
     * Only two of Fresco's scale types exist here, as enum constants, whereas Fresco declares them
     * as constants of an interface.
     */
    public enum ScaleType {
        CENTER_CROP(ImageView.ScaleType.CENTER_CROP),
        FIT_XY(ImageView.ScaleType.FIT_XY);

        public final ImageView.ScaleType imageViewScaleType;

        ScaleType(ImageView.ScaleType imageViewScaleType) {
            this.imageViewScaleType = imageViewScaleType;
        }
    }
}
