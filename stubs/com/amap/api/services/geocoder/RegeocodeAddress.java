// Stand-in for AMap's RegeocodeAddress (com.amap.api.services.geocoder, search SDK): what a reverse geocode found.
// The known places carry no roads, areas, buildings or neighbourhoods, so those stay empty.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class RegeocodeAddress {
    private final List<PoiItem> pois;
    private final String district;
    private final String formatAddress;

    RegeocodeAddress(List<PoiItem> pois, String district, String formatAddress) {
        this.pois = pois;
        this.district = district;
        this.formatAddress = formatAddress;
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    public String getDistrict() {
        return district;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public List<String> getBusinessAreas() {
        return new ArrayList<>();
    }

    public List<RegeocodeRoad> getRoads() {
        return new ArrayList<>();
    }

    public List<String> getAois() {
        return new ArrayList<>();
    }

    public List<String> getCrossroads() {
        return new ArrayList<>();
    }

    public String getBuilding() {
        return "";
    }

    public String getNeighborhood() {
        return "";
    }
}
