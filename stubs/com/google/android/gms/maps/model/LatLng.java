// Stand-in for Google Maps (drawn by the Google Play services app, which no machine here has):
// a point on the globe in degrees; the latitude is kept within ±90 and the longitude brought
// into [-180, 180).
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        double wrapped = (longitude + 180.0) % 360.0;
        this.longitude = (wrapped < 0 ? wrapped + 360.0 : wrapped) - 180.0;
    }
}
