// Stand-in for AMap's RegeocodeRoad (com.amap.api.services.geocoder, search SDK): a road near a reverse-geocoded
// point.
package com.amap.api.services.geocoder;

public class RegeocodeRoad {
    private final String name;

    RegeocodeRoad(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
