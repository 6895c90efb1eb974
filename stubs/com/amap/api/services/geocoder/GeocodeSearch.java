// Stand-in for AMap's GeocodeSearch (com.amap.api.services.geocoder, search SDK): reverse geocoding answered from
// the known places (StubPlaces) instead of AMap's servers: the places within the query's radius, nearest first,
// and the district and address of the nearest place.
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.StubPlaces;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    public GeocodeSearch(Context context) {
    }

    /**
     * Never throws, unlike the SDK's getFromLocation, which throws AMapException when the search
     * fails.
     */
    public RegeocodeAddress getFromLocation(RegeocodeQuery query) {
        double lat = query.point.getLatitude();
        double lng = query.point.getLongitude();
        List<PoiItem> pois = new ArrayList<>();
        for (StubPlaces.Place p : StubPlaces.within(lat, lng, query.radius)) {
            pois.add(new PoiItem(p.name, new LatLonPoint(p.lat, p.lng), p.name, p.address));
        }
        StubPlaces.Place near = StubPlaces.nearest(lat, lng);
        return near == null ? new RegeocodeAddress(pois, "", "")
                : new RegeocodeAddress(pois, near.district, near.city + near.district + near.address);
    }
}
