/*
 * Mutable pair of an angular distance and a bearing, both in radians as computeDistanceBearing
 * produces them.
 */
package app.astro2;

public class AngularPair {
    public double distance;
    public double bearing;

    public AngularPair(double distance, double bearing){
        this.distance = distance;
        this.bearing = bearing;
    }
}
