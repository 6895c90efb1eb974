// Stand-in for Fresco's GenericDraweeHierarchy (com.facebook.drawee.generic, fresco 1.x): how a SimpleDraweeView
// shows its image (center-crop unless set otherwise, as in Fresco).
package com.facebook.drawee.generic;

import com.facebook.drawee.drawable.ScalingUtils;

public class GenericDraweeHierarchy {
    private ScalingUtils.ScaleType actualImageScaleType = ScalingUtils.ScaleType.CENTER_CROP;

    public ScalingUtils.ScaleType getActualImageScaleType() {
        return actualImageScaleType;
    }

    public void setActualImageScaleType(ScalingUtils.ScaleType scaleType) {
        actualImageScaleType = scaleType;
    }
}
