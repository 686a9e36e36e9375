/*
 * Geo point that also keeps its latitude and longitude in final public fields, set the same way
 * whether it is built from another point or from two numbers.
 */
package app.overlay;

import org.osmdroid.util.GeoPoint;

public class CopiedGeoPoint extends GeoPoint {
    public final double latitude;
    public final double longitude;

    public CopiedGeoPoint(GeoPoint source) {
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
