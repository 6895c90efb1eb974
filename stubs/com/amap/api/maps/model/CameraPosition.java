// Stand-in for AMap's CameraPosition (com.amap.api.maps.model, 3D map SDK): where the camera looks and its zoom.
package com.amap.api.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
