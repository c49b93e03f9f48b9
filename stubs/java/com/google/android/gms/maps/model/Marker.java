/*
 * Stand-in for the Google Maps Marker: its position, rotation and info window live in this
 * object; showInfoWindow builds the window through the map's adapter.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    private final BitmapDescriptor icon;
    private LatLng position;
    private float rotation;
    private boolean infoWindowShown = false;
    private View infoWindow;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.icon = options.icon;
        this.position = options.position;
        this.rotation = options.rotation;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /** The drawable resource of the icon, 0 for a bitmap icon. */
    public int getIconResourceId() {
        return icon == null ? 0 : icon.resourceId;
    }

    public void showInfoWindow() {
        infoWindow = map.showInfoWindow(this);
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    /** The view the open info window shows, null when it is closed. */
    public View getInfoWindow() {
        return infoWindow;
    }

    public void remove() {
        hideInfoWindow();
        map.onRemoved(this);
    }
}
