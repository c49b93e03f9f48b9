/*
 * Stand-in for the Google Maps MarkerOptions.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    BitmapDescriptor icon;
    boolean flat;
    LatLng position;
    float anchorU = 0.5f;
    float anchorV = 1f;
    float rotation;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * Kept but unused: this stub's Marker ignores anchor and flat, which the real map draws by.
     */
    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }
}
