// Stand-in for AMap's MarkerOptions (com.amap.api.maps.model, 3D map SDK): what a new marker starts with.
package com.amap.api.maps.model;

public final class MarkerOptions {
    private BitmapDescriptor icon;
    private LatLng position;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** Where the icon hangs from its point; this map draws nothing, so it is not kept. */
    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }
}
