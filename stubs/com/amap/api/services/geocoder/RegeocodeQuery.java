// Stand-in for AMap's RegeocodeQuery (com.amap.api.services.geocoder, search SDK): what a reverse geocode asks for:
// a point, and the radius in metres to look for places around it.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    final LatLonPoint point;
    final float radius;

    /**
     * latLonType is ignored here, so points are used as given; AMap uses it to convert GPS
     * coordinates.
     */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }
}
