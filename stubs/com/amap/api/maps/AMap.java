// Stand-in for AMap's AMap (com.amap.api.maps, 3D map SDK): the map of a MapView, without a renderer. It keeps its
// camera, markers and UI settings; a camera move takes effect at once and, as on the device, the camera listener
// hears of it afterwards on the main thread (onCameraChange, then onCameraChangeFinish). A destroyed map tells
// nothing more.
package com.amap.api.maps;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    // the SDK's starting camera
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f);
    private OnCameraChangeListener cameraListener;
    private boolean destroyed;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        final CameraPosition moved = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = cameraListener;
                if (!destroyed && listener != null) {
                    listener.onCameraChange(moved);
                    listener.onCameraChangeFinish(moved);
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once, unlike the SDK, which animates before onCameraChangeFinish.
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    /** The markers on the map, the topmost last. */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        markers.clear();
    }
}
