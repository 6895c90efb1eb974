// Stand-in for AMap's AMapLocationClient (com.amap.api.location, location SDK): the location device. Its position
// is a setting (StubPlaces: amap-places.json, or the system property amap.location "lat,lng"); the address fields
// come from the nearest known place. As on a phone, without a location permission the fix fails with error 12.
// Fixes reach the listeners on the main thread: one, or one every interval until stopLocation.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.StubPlaces;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<>();
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable fix = new Runnable() {
        @Override
        public void run() {
            AMapLocation location = locate();
            if (!option.isOnceLocation()) {
                handler.postDelayed(this, option.getInterval());
            } else {
                started = false;
            }
            for (AMapLocationListener listener : new ArrayList<>(listeners)) {
                listener.onLocationChanged(location);
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void startLocation() {
        if (!started) {
            started = true;
            handler.post(fix);
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(fix);
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }

    private AMapLocation locate() {
        AMapLocation location = new AMapLocation("lbs");
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            location.setErrorCode(12); // the SDK's code for a missing location permission
            return location;
        }
        double[] here = StubPlaces.location();
        location.setLatitude(here[0]);
        location.setLongitude(here[1]);
        location.setTime(System.currentTimeMillis());
        // The nearest place fills the address however far it is; the SDK geocodes the actual
        // position.
        StubPlaces.Place near = StubPlaces.nearest(here[0], here[1]);
        if (option.isNeedAddress() && near != null) {
            location.setPoiName(near.name);
            location.setAoiName(near.aoi);
            location.setAddress(near.address);
            location.setCity(near.city);
            location.setDistrict(near.district);
        }
        return location;
    }
}
