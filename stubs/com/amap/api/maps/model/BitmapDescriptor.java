// Stand-in for AMap's BitmapDescriptor (com.amap.api.maps.model, 3D map SDK): a marker's icon. When it was made
// from a view, that view is kept too, so what the marker shows can be read back.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.view.View;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final View view;

    BitmapDescriptor(Bitmap bitmap, View view) {
        this.bitmap = bitmap;
        this.view = view;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The view the icon was drawn from (fromView), else null. */
    public View getView() {
        return view;
    }
}
