// Stand-in for AMap's Marker (com.amap.api.maps.model, 3D map SDK): a marker kept in its map's list (the last in
// the list is drawn on top), with its icon, position, visibility and clickability.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private BitmapDescriptor icon;
    private LatLng position;
    private boolean visible = true;
    private boolean clickable = true;

    /** Made by AMap.addMarker, which passes the map's marker list. */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        this.icon = options.getIcon();
        this.position = options.getPosition();
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        ArrayList<BitmapDescriptor> icons = new ArrayList<>();
        if (icon != null) {
            icons.add(icon);
        }
        return icons;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setToTop() {
        if (map.remove(this)) {
            map.add(this);
        }
    }

    public void remove() {
        map.remove(this);
    }
}
