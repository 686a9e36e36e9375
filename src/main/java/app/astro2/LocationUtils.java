/*
 * Static geographic helpers. computeDestination and setDestination find a great-circle destination
 * point from a start point, distance and bearing. Other helpers build Locations from radians or
 * degrees, read the last known fix from a LocationManager into a GeoCoordinate, and format
 * coordinates through AstronomyMath. The formatting methods treat a -999.9 latitude or longitude,
 * GeoCoordinate's unset sentinel, as no position.
 */
package app.astro2;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtils {

    // Destination point from a start point, an angular distance and a bearing (all in radians)
    public static void computeDestination(double lat1, double lon1, double distance, double bearing, double[] result) {
        // A negative distance is turned into the same move in the opposite direction. For example,
        // -0.1 rad at bearing 0 becomes 0.1 rad at bearing π.
        if (distance < 0) {
            distance = -distance;        // make sure distance is positive
            bearing += Math.PI;
        }
        double lat, lon;
        while (bearing >= 2 * Math.PI) bearing -= 2 * Math.PI;
        while (bearing < 0.) bearing += 2 * Math.PI;
        // The bearing has just been reduced to [0, 2π). The latitude comes from the spherical law
        // of cosines, with distance as an angle on the unit sphere.
        lat = Math.asin(Math.sin(lat1) * Math.cos(distance) + Math.cos(lat1) * Math.sin(distance) * Math.cos(bearing));
        // Adding 3π and taking the remainder mod 2π, then subtracting π, wraps the longitude into
        // [-π, π). For example, lon1 = π plus an offset of 0.5 gives 4π + 0.5 mod 2π = 0.5, minus
        // π = -π + 0.5. The sum is always positive before %, so Java's sign rule never matters.
        lon = (lon1 + Math.atan2(Math.sin(bearing) * Math.sin(distance) * Math.cos(lat1), Math.cos(distance) - Math.sin(lat1)
                * Math.sin(lat)) + 3.0 * Math.PI) % (2.0 * Math.PI) - Math.PI;
        // result needs at least two slots and receives latitude and longitude in radians.
        result[0] = lat;
        result[1] = lon;
    }


    /**
     * The input is in radians but is stored in degrees, as Location requires. The provider is
     * "manual".
     */
    public static Location createLocationFromRadians(double latRad, double lonRad, double alt) {
        Location loc = new Location("manual");
        loc.setLatitude(Math.toDegrees(latRad));
        loc.setLongitude(Math.toDegrees(lonRad));
        loc.setAltitude(alt);
        return loc;
    }

    public static Location createLocation(double latDegrees, double lonDegrees, double alt) {
        return createLocationFromRadians(Math.toRadians(latDegrees), Math.toRadians(lonDegrees), alt);
    }


    public static Location defaultLocation = createLocation(51.483, 0.0, 0.);


    public static void setDestination(Location firstLocation, double distanceKm, double bearingDegrees,
                               Location secondLocation) {
        double[] destination = new double[2];
        // Altitude is in meters, the radius in kilometers:
        double r = firstLocation.getAltitude() / 1000.0 + 6378.137;
        computeDestination(Math.toRadians(firstLocation.getLatitude()), Math.toRadians(firstLocation.getLongitude()),
                distanceKm / r, Math.toRadians(bearingDegrees), destination);
        // secondLocation is filled in place with the start's provider and altitude. Only latitude
        // and longitude change.
        secondLocation.setProvider(firstLocation.getProvider());
        secondLocation.setLatitude(Math.toDegrees(destination[0]));
        secondLocation.setLongitude(Math.toDegrees(destination[1]));
        secondLocation.setAltitude(firstLocation.getAltitude());
    }


    public static boolean active = false;
    public static long lastUpdateTime = 0;
    public static long updateIntervalMillis = 1000 * 3600;   // default 1h
    public static boolean paused = false;

    /**
     * Returns prevData unchanged when there is no enabled provider, no fix, or anything throws.
     * Otherwise it returns a new GeoCoordinate wrapping the fix, named after its provider.
     */
    public static GeoCoordinate updateFromLastKnown(LocationManager lm, GeoCoordinate prevData) {
        GeoCoordinate data = prevData;
        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            try {
                String provider = lm.getBestProvider(criteria, true);
                // With the enabledOnly flag set to true, getBestProvider can return null when
                // every provider is off; this check avoids passing that null on.
                Location loc = provider != null ? lm.getLastKnownLocation(provider) : null;
                if (loc != null) {
                    data = new GeoCoordinate(loc);
                }
            } catch (RuntimeException e) {
            }
        } catch (Throwable t) {
        }


        return data;
    }

    /**
     * Returns the passive provider's fix, falling back to the network provider. A failure in the
     * GPS or passive lookup does not skip the network attempt. Returns null when neither has a fix
     * or the manager throws.
     */
    public static Location getBestLastKnownLocation(LocationManager locationManager) {
        Location lastLocation = null;
        try {
            try {
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
            }
            try {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } catch (Exception e) {
            }
            // This call sits outside its own catch, so if it throws, the outer handler leaves
            // lastLocation as the passive result, which is null here.
            if (lastLocation == null) lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }
        return lastLocation;
    }

    public static GeoCoordinate getLastKnown(LocationManager lm) {
        // It starts from the -999.9 sentinel, so "no fix" comes back as a GeoCoordinate whose
        // isValid is false.
        GeoCoordinate data = new GeoCoordinate();
        return updateFromLastKnown(lm, data);
    }


    public static String formatCoordinates(GeoCoordinate loc, String angleUnits) {
        // This placeholder is returned for a null argument or the sentinel. -999.9 is not greater
        // than -999.9, so the sentinel fails the check below.
        String coordinatesStr = "----   ----";
        try {
            if (loc != null) {
                if (loc.getLatitude() > -999.9 && loc.getLongitude() > -999.9) {
                    coordinatesStr = AstronomyMath.formatSignedAngle(loc.getLatitudeRadians(), angleUnits)
                            + "  " + AstronomyMath.formatSignedAngle(loc.getLongitudeRadians(), angleUnits);
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();

        }
        return coordinatesStr;
    }

    public static String formatLocationLabel(GeoCoordinate loc, String angleUnits, boolean twoLines) {
        String locString = "";
        try {
            // The names "" and "void" are skipped. A null loc throws here, and the handler appends
            // the same placeholder, so the result is never empty. With twoLines, the coordinates
            // start on a new line after the name.
            if (loc.name != null && !loc.name.equals("") && !loc.name.equals("void")) locString = loc.name + ", ";
            if (twoLines) locString += "\n";
            locString += formatCoordinates(loc, angleUnits);
        } catch (NullPointerException e) {
            locString += "----   ----";
            e.printStackTrace();

        }
        return locString;
    }

    /**
     * Both angles are expected in degrees.
     */
    public static String formatLatLon(double lat, double lon, String angleUnits) {
        return AstronomyMath.formatDegrees(lat, angleUnits)
                + "  " + AstronomyMath.formatDegrees(lon, angleUnits);
    }
}
