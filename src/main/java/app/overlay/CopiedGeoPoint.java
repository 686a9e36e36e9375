package app.overlay;

import app.geo.LatLonPoint;

/**
 * Keeps its own coordinates as public final fields, alongside the values passed to the superclass.
 */
public class CopiedGeoPoint extends LatLonPoint {
    public final double latitude;
    public final double longitude;

    public CopiedGeoPoint(LatLonPoint source) {
        super(source.getLatitude(), source.getLongitude());
        this.latitude = source.getLatitude();
        this.longitude = source.getLongitude();
    }

    public CopiedGeoPoint(double latitude, double longitude) {
        super(latitude, longitude);
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
