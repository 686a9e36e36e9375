/*
 * Wraps an Android Location together with a name, description, tag and flag, and reads and writes
 * latitude, longitude and altitude straight through that Location. The constructors fill the
 * Location from degrees and turn a null name or description into "". A latitude and longitude of
 * -999.9 mark an unset coordinate, which isValid and LocationUtils.formatCoordinates both test
 * for. The Location-taking constructor keeps the caller's object, so changes made on either side
 * are shared, while copyLocation hands out an independent copy.
 */
package app.astro2;

import android.location.Location;

public class GeoCoordinate {
    public Location location;
    public String name;
    public String description;
    public String tag;
    public boolean flagged;

    /**
     * A null first label becomes "". The second is appended after ", " only when it is non-null,
     * non-empty and differs from the first. So ("Home", "Home") gives "Home", and (null, "Park")
     * gives ", Park".
     */
    public static String joinLabels(String first, String second) {
        String label;
        label = first == null ? "" : first;
        if (second != null && !second.equals("") && !second.equals(label)) {
            label = label + ", " + second;
        }
        return label;
    }

    /**
     * Unlike getAltitude, this checks hasAltitude first, so a Location that never received an
     * altitude reliably yields 0.0.
     */
    public double getAltitudeOrZero() {
        if (this.location.hasAltitude()) {
            return this.location.getAltitude();
        }
        return 0.0;
    }

    /**
     * Uses the Location copy constructor. If copying throws, the caller still gets a non-null
     * Location, with the provider "NullGeoCoordinate" and default fields.
     */
    public Location copyLocation() {
        try {
            return new Location(this.location);
        } catch (Exception e) {
            return new Location("NullGeoCoordinate");
        }
    }


    /**
     * The given Location is stored itself, not copied, and its provider string becomes the name. A
     * null argument produces the same -999.9 sentinel as the no-argument constructor.
     */
    public GeoCoordinate(Location loc) {
        if (loc != null) {
            this.location = loc;
            this.name = this.location.getProvider();
            this.description = "";
        } else {
            this.location = new Location("void");
            this.name = "";
            this.description = "";
            // -999.9 lies outside every real latitude and longitude, so it marks "no position",
            // which isValid rejects.
            this.location.setLatitude(-999.9);
            this.location.setLongitude(-999.9);
        }
        this.flagged = false;
    }

    public GeoCoordinate(double lat, double lon, double alt, String name, String desc) {
        this.location = new Location("GeoCoordinate");
        this.location.setLatitude(lat);
        this.location.setLongitude(lon);
        this.location.setAltitude(alt);
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
        if (desc != null) {
            this.description = desc;
        } else {
            this.description = "";
        }
        this.flagged = false;
    }

    public GeoCoordinate(double lat, double lon, double alt, String name) {
        this.location = new Location("GeoCoordinate");
        this.location.setLatitude(lat);
        this.location.setLongitude(lon);
        this.location.setAltitude(alt);
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
        this.description = "";
        this.flagged = false;
    }

    /**
     * Speed and bearing are narrowed to float, because Location stores them that way.
     */
    public GeoCoordinate(double lat, double lon, double alt, double bearing, double speed, String name) {
        this.location = new Location("GeoCoordinate");
        this.location.setLatitude(lat);
        this.location.setLongitude(lon);
        this.location.setAltitude(alt);
        this.location.setSpeed((float) speed);
        this.location.setBearing((float) bearing);
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
        this.description = "";
        this.flagged = false;
    }

    /**
     * No altitude is set here, so getAltitudeOrZero returns 0.0 for this object.
     */
    public GeoCoordinate(double lat, double lon, String name) {
        this.location = new Location("GeoCoordinate");
        this.location.setLatitude(lat);
        this.location.setLongitude(lon);
        if (name != null) {
            this.name = name;
        } else {
            this.name = "";
        }
        this.description = "";
        this.flagged = false;
    }

    public GeoCoordinate(double lat, double lon) {
        this.location = new Location("GeoCoordinate");
        this.location.setLatitude(lat);
        this.location.setLongitude(lon);
        this.name = "";
        this.description = "";
        this.flagged = false;
    }

    public GeoCoordinate() {
        this.location = new Location("void");
        this.name = "";
        this.description = "";
        this.flagged = false;
        this.location.setLatitude(-999.9);
        this.location.setLongitude(-999.9);
    }

    public double getAccuracy() {
        return this.location.getAccuracy();
    }

    public double getAltitude() {
        return this.location.getAltitude();
    }

    public double getLatitude() {
        return this.location.getLatitude();
    }

    /**
     * Converts to radians for the angle formatting in LocationUtils.formatCoordinates, which
     * expects radians.
     */
    public double getLatitudeRadians() {
        return Math.toRadians(this.location.getLatitude());
    }

    public double getLongitude() {
        return this.location.getLongitude();
    }

    public double getLongitudeRadians() {
        return Math.toRadians(this.location.getLongitude());
    }

    public String getName() {
        return this.name;
    }

    /**
     * With name "Home" and description "Garden" this returns "Home, Garden"; an empty description
     * leaves just "Home".
     */
    public String getFullName() {
        return joinLabels(this.name, this.description);
    }

    public double getSpeed() {
        return this.location.getSpeed();
    }

    /**
     * The -998.9 threshold lets every real coordinate pass and fails the -999.9 sentinel. Only
     * both values together decide validity.
     */
    public boolean isValid() {
        return this.location.getLatitude() > -998.9 && this.location.getLongitude() > -998.9;
    }

    public void setAltitude(double alt) {
        this.location.setAltitude(alt);
    }

    public void setLatitude(double lat) {
        this.location.setLatitude(lat);
    }

    public void setLongitude(double lon) {
        this.location.setLongitude(lon);
    }

    @Override
    public String toString() {
        // Prefixes ": " when the name is set, then writes longitude before latitude, separated by
        // a slash.
        String out = this.name != "" ? ": " : "";
        out = out + this.location.getLongitude() + "/" + this.location.getLatitude();
        return out;
    }
}
