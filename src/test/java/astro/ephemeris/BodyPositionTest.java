/*
 * Checks the ephemeris code against published worked examples. It covers the Moon's geocentric
 * position, the Sun's apparent right ascension and declination, the Sun's aberration in longitude,
 * and nutation, mean obliquity and Greenwich sidereal time. Angles come back in radians and are
 * converted to degrees. Each tolerance follows the precision the example quotes.
 */
package astro.ephemeris;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Against the worked examples of Meeus, Astronomical Algorithms (2nd ed.). */
public class BodyPositionTest {

    /**
     * One arcsecond in degrees; tolerances are written as multiples of it.
     */
    private static final double ARCSEC = 1.0 / 3600.0;

    @Test
    public void moonFromLunarTables() {
        // Example 47.a: 1992 April 12.0 TD, geocentric longitude 133.162655, latitude -3.229126,
        // distance 368409.7 km.
        BodyPosition moon = new BodyPosition();
        double longitude = moon.compute(10, 2448724.5, new ObserverLocation());
        assertEquals(133.162655, Math.toDegrees(longitude), 1e-6);
        assertEquals(-3.229126, Math.toDegrees(moon.bodyVector.getLatitude()), 1e-6);
        // The radius is in AU, and the factor turns it into kilometres; the 0.1 km tolerance
        // matches the example's one decimal.
        assertEquals(368409.7, moon.bodyVector.getRadius() * 1.49597870691E08, 0.1);
    }

    @Test
    public void apparentSun() throws EphemerisException {
        // Example 25.b: 1992 October 13.0 TD, apparent right ascension 13h13m30.749s, declination
        // -7 47' 01.74"; within 1" (the example adds the 0.09" FK5 correction, this code does not).
        BodyPosition sun = new BodyPosition();
        sun.computePosition(0, 2448908.5, 0.0, new ObserverLocation(), false, true, true);
        double ra = Math.toDegrees(sun.getRightAscension());
        // Right ascension may come back negative; adding 360 puts it in the same 0 to 360 range as
        // the expected value.
        if (ra < 0)
            ra += 360.0;
        // 13h13m30.749s is 13.225208 hours, times 15 is about 198.37812 degrees.
        assertEquals((13 + 13 / 60.0 + 30.749 / 3600.0) * 15.0, ra, ARCSEC);
        assertEquals(-(7 + 47 / 60.0 + 1.74 / 3600.0), Math.toDegrees(sun.getDeclination()), ARCSEC);
    }

    @Test
    public void aberrationOfTheSun() {
        // Near perihelion, 2000 January 4.0 TD, the Sun's apparent longitude is shifted by
        // -20.4898"/R (Meeus 25.10), R its distance in AU.
        double jd = 2451547.5;
        BodyPosition sun = new BodyPosition();
        double longitude = sun.compute(3, jd, new ObserverLocation());
        double radius = sun.bodyVector.getRadius();
        double[] polar = {longitude, 0.0, radius};
        SunAberration.applyAberration(jd, polar);
        // With R near 0.9833 AU the expected shift is about -20.84 arcsec, and the 0.05 arcsec
        // tolerance leaves room only for rounding.
        assertEquals(-20.4898 / radius * ARCSEC, Math.toDegrees(polar[0] - longitude), 0.05 * ARCSEC);
    }

    @Test
    public void nutationAndSiderealTime() {
        // Example 22.a: 1987 April 10.0 TD, nutation in longitude -3.788", in obliquity +9.443",
        // mean obliquity 23 26' 27.407".
        double t = AstroMath.julianCenturies(2446895.5);
        Nutation nutation = new Nutation(t);
        // Nutation is compared in arcseconds as returned, with no conversion.
        assertEquals(-3.788, nutation.getDeltaPsi(), 0.001);
        assertEquals(9.443, nutation.getDeltaEpsilon(), 0.001);
        assertEquals(23 + 26 / 60.0 + 27.407 / 3600.0, Math.toDegrees(AstroMath.obliquity(t)), 0.001 * ARCSEC);
        // Example 12.a: 1987 April 10, 0h UT, mean sidereal time at Greenwich 13h10m46.3668s.
        double hours = Math.toDegrees(AstroMath.siderealTime(2446895.5)) / 15.0;
        assertEquals(13 + 10 / 60.0 + 46.3668 / 3600.0, hours, 0.0001 / 3600.0);
    }
}
