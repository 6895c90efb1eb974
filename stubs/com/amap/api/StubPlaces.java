// Part of the AMap stand-in (not a class of AMap's SDK): the places that the stand-ins for AMap's location device
// and search servers answer from. They are read from amap-places.json on the classpath (stubs/amap-places.json):
// "location" is where the device is, "places" the known points of interest. The system property amap.location
// ("lat,lng") moves the device elsewhere.
package com.amap.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class StubPlaces {
    public static final class Place {
        public final String name, address, city, district, type, aoi;
        public final double lat, lng;

        Place(JSONObject o) {
            name = o.optString("name");
            address = o.optString("address");
            city = o.optString("city");
            district = o.optString("district");
            type = o.optString("type");
            aoi = o.optString("aoi");
            lat = o.optDouble("lat");
            lng = o.optDouble("lng");
        }
    }

    private static JSONObject data;
    private static List<Place> places;

    private static synchronized JSONObject data() {
        if (data == null) {
            try (InputStream in = StubPlaces.class.getResourceAsStream("/amap-places.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                data = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException("amap-places.json cannot be read", e);
            }
            places = new ArrayList<>();
            JSONArray array = data.optJSONArray("places");
            for (int i = 0; array != null && i < array.length(); i++) {
                places.add(new Place(array.optJSONObject(i)));
            }
        }
        return data;
    }

    public static synchronized List<Place> places() {
        data();
        return places;
    }

    /** The device's position: {lat, lng}. */
    public static double[] location() {
        String setting = System.getProperty("amap.location");
        if (setting != null && !setting.trim().isEmpty()) {
            String[] parts = setting.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        }
        JSONObject location = data().optJSONObject("location");
        return new double[]{location.optDouble("lat"), location.optDouble("lng")};
    }

    /** Metres between two points on the earth's surface. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The given places ordered from the nearest to (lat, lng). */
    public static List<Place> byDistance(List<Place> from, final double lat, final double lng) {
        List<Place> sorted = new ArrayList<>(from);
        Collections.sort(sorted, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng));
            }
        });
        return sorted;
    }

    /** The places within radius metres of (lat, lng), nearest first. */
    public static List<Place> within(double lat, double lng, double radius) {
        List<Place> near = new ArrayList<>();
        for (Place p : byDistance(places(), lat, lng)) {
            if (distance(lat, lng, p.lat, p.lng) <= radius) {
                near.add(p);
            }
        }
        return near;
    }

    /** The place nearest to (lat, lng), or null when there are none. */
    public static Place nearest(double lat, double lng) {
        List<Place> sorted = byDistance(places(), lat, lng);
        return sorted.isEmpty() ? null : sorted.get(0);
    }
}
