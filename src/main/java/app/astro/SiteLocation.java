/*
 * Converts a site's latitude in degrees and altitude in metres into geocentric coordinates in
 * Earth radii; the constructor stores radians with longitude and offset negated, then fills
 * zCoordinate and rhoCoordinate through toGeocentric.
 */
package app.astro;

/**
 * Stores a geographical position and its geocentric coordinates on the
 * Earth ellipsoid.
 */
public class SiteLocation {

    public double latitude;
    public double longitude;
    public double altitude;
    public double offset;
    public double zCoordinate;
    public double rhoCoordinate;

    public SiteLocation(double latitude, double longitude, double altitude, double offset) {
        this.latitude = Math.toRadians(latitude);
        this.longitude = -Math.toRadians(longitude);
        this.altitude = altitude;
        this.offset = -offset;
        double[] coords = new double[2];
        toGeocentric(this.latitude, altitude, coords);
        zCoordinate = coords[0];
        rhoCoordinate = coords[1];
    }

    /**
     * Uses the reduced latitude on the flattened ellipsoid. Latitude 0 at altitude 0 gives [0, 1].
     */
    public static void toGeocentric(double lat, double altitude, double[] result) {
        double theta = Math.atan(0.99664718933525 * Math.tan(lat));
        double sine = 0.99664718933525 * Math.sin(theta);
        // Altitude in metres over the equatorial radius, giving Earth radii.
        double rho = altitude / 6.378137E06;
        result[0] = sine + Math.sin(lat) * rho;
        result[1] = Math.cos(theta) + rho * Math.cos(lat);
    }
}
