// Stand-in for Google Maps (drawn by the Google Play services app, which no machine here has):
// a point in degrees of latitude and longitude.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
