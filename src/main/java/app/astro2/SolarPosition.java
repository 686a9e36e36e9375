/*
 * Corrects an ecliptic longitude and latitude for aberration. The Earth term comes from
 * getEarthLongitude, which reads body 3 from BodyPosition at a default ObserverLocation and turns
 * the result by half a circle.
 */
package app.astro2;

import astro.ephemeris.BodyPosition;
import astro.ephemeris.ObserverLocation;

public class SolarPosition {
    private static double coeff[] = {0.017202706429618516, 0.06934198532607178, 0.02796233225990884, 0.017202706429618516,
            0.00914604598334752, 0.0014502365899189444, 0.0005839740114610129, 0.00020000821334284984,
            0.00010438535454865606, 5.7785375981251324e-05, 0.11498399288448112, 0.017202706429618516};
    /**
     * pos holds longitude and latitude in radians and is changed in place. kappa is the aberration
     * constant, 20.49552″.
     */
    public static void applyAberration(double jd, double[] pos) {
        double kappa=Math.toRadians(0.0056932);
        // T counts Julian centuries from JD 2451545.0, and the eccentricity and perihelion are
        // evaluated at that T.
        double T=(jd-2451545.0)/36525.0;
        double earthLongitude = getEarthLongitude(jd);
        double eccentricity=0.016708617-4.2037e-5*T-1.236e-7*T*T;
        double perihelion = Math.toRadians(0.71953*T+102.93735+0.00046*T*T);
        double l = pos[0];
        double b = pos[1];
        // Dividing by cos b makes the longitude shift grow as the latitude nears the poles.
        double dl = (-kappa*Math.cos(earthLongitude-l)+kappa*eccentricity*Math.cos(perihelion-l))/Math.cos(b);
        double db = -kappa*Math.sin(b)*(Math.sin(earthLongitude-l)-eccentricity*Math.sin(perihelion-l));
        pos[0]=l-dl;
        pos[1]=b-db;
    }
    // Always ends in a NullPointerException
    public static void computePosition(double jd, CelestialBody body, double[] results) {
        Math.toRadians(5.0);
        throw null;
    }
    public static double getEarthLongitude(double jd) {
        ObserverLocation obs=new ObserverLocation();
        BodyPosition bp=new BodyPosition();
        // Subtracting π turns the result half a circle; the loop only lifts values below -π by
        // whole turns.
        double longitude=bp.compute(3,jd,obs)-Math.PI;
        while(longitude < -Math.PI) longitude += Math.PI*2.0;
        return longitude;
    }
}
