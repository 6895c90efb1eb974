// Stand-in for AMap's PoiSearch (com.amap.api.services.poisearch, search SDK): answers from the known places
// (StubPlaces) instead of AMap's servers. A place is found when its name or address holds the keyword, its type
// starts with one of the '|'-separated categories, its city matches, and it lies within the bound, if these are
// given; with a bound the nearest come first. One page of 20, as the SDK's default.
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.StubPlaces;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    public static class Query {
        private final String keyword;
        private final String ctgr;
        private final String city;

        public Query(String keyword, String ctgr) {
            this(keyword, ctgr, null);
        }

        public Query(String keyword, String ctgr, String city) {
            this.keyword = keyword;
            this.ctgr = ctgr;
            this.city = city;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    private final Query query;
    private SearchBound bound;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /**
     * Answers from StubPlaces and never throws, unlike the SDK's searchPOI, which throws
     * AMapException.
     */
    public PoiResult searchPOI() {
        List<StubPlaces.Place> places = bound == null ? StubPlaces.places()
                : StubPlaces.within(bound.center.getLatitude(), bound.center.getLongitude(), bound.radius);
        ArrayList<PoiItem> found = new ArrayList<>();
        for (StubPlaces.Place p : places) {
            if (found.size() < 20 && matches(p)) {
                found.add(new PoiItem(p.name, new LatLonPoint(p.lat, p.lng), p.name, p.address));
            }
        }
        return new PoiResult(found);
    }

    private boolean matches(StubPlaces.Place p) {
        if (!isEmpty(query.keyword) && !p.name.contains(query.keyword) && !p.address.contains(query.keyword)) {
            return false;
        }
        if (!isEmpty(query.city) && !p.city.contains(query.city) && !query.city.contains(p.city)) {
            return false;
        }
        if (!isEmpty(query.ctgr)) {
            for (String category : query.ctgr.split("\\|")) {
                if (!category.isEmpty() && p.type.startsWith(category)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
