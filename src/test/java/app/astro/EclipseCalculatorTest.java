/*
 * Each test finds the ephemeris table row of one eclipse, runs a calculator for one observer and
 * compares its eclipse type, size ratios, obscuration and five contacts with fixed expectations.
 * The helper compute keeps the order the accessors need: construct with the row, then setLocation,
 * then compute. assertContacts then walks the contacts in a fixed order and skips null rows.
 * assertAngle skips NaN expectations and compares angles modulo 360.
 */
package app.astro;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Local circumstances through EclipseCalculator as EclipseService drives it (table row, setLocation,
 * compute, contact times by julianDayOf). Expected values come from an independent computation: the
 * topocentric Sun and Moon of the npm package astronomy-engine 2.1.19 (its local solar eclipse
 * search, delta T set to the table row's), rows {JD (TT), Sun altitude, azimuth, position angle P,
 * vertex angle V} in degrees for C1, C2, maximum, C3, C4; null where there is no such contact, NaN
 * where the angle is not defined.
 */
@RunWith(RobolectricTestRunner.class)
public class EclipseCalculatorTest {

    /**
     * Marks an angle with no defined value; assertAngle skips any expectation equal to it.
     */
    private static final double NO = Double.NaN;

    private static EclipseCalculator compute(double jd, double latitude, double longitude) {
        int n = 0;
        // Linear scan for the first row whose first column lies within one day of jd, so jd must
        // fall within a day of some tabulated value.
        while (Math.abs(EphemerisTable.get(n, 0) - jd) > 1)
            n++;
        EclipseCalculator c = new EclipseCalculator(n);
        // setLocation has to come before compute, which works from the location; the table row is
        // passed again here.
        c.setLocation(latitude, longitude, 0.0, 0.0, n);
        c.compute();
        return c;
    }

    private static void assertAngle(String what, double expected, double radians, double delta) {
        // NaN never equals itself, so isNaN is the only way to spot the skip marker NO.
        if (!Double.isNaN(expected))
            assertEquals(what, 0.0, Math.IEEEremainder(Math.toDegrees(radians) - expected, 360.0), delta);
    }

    private static void assertContacts(EclipseCalculator c, double[][] expected) {
        // The order C1, C2, maximum, C3, C4 must match the order of the expected rows.
        EclipseResult[] contacts = {c.outerStart, c.innerStart, c.maximum, c.innerEnd, c.outerEnd};
        for (int i = 0; i < 5; i++) {
            double[] e = expected[i];
            if (e == null)
                continue;
            // julianDayOf needs the calculator's ephemeris to turn a contact into a Julian day;
            // the tolerance of 1/1440 day is one minute.
            assertEquals("time " + i, e[0], EclipseCalculator.julianDayOf(c.ephemeris, contacts[i]), 1 / 1440.0);
            // Altitude is held to 0.1 degree, azimuth to 0.3 and the two position angles to 1.5.
            assertEquals("altitude " + i, e[1], Math.toDegrees(EclipseCalculator.getAltitude(contacts[i])), 0.1);
            assertAngle("azimuth " + i, e[2], EclipseCalculator.getAzimuth(contacts[i]), 0.3);
            assertAngle("P " + i, e[3], EclipseCalculator.getPositionAngle(contacts[i]), 1.5);
            assertAngle("V " + i, e[4], EclipseCalculator.getVertexAngle(contacts[i]), 1.5);
        }
    }

    @Test
    public void centralAndAnnularPaths() {
        // 2024-04-08, on the central line at the point of greatest eclipse.
        EclipseCalculator total = compute(2460409.26, 25.29, -104.14);
        // The test expects type 3 at this point on the central line, 2 on the annular path, 1 for
        // a partial eclipse and 0 where there is none.
        assertEquals(3, total.eclipseType);
        assertEquals(1.0285, total.getRoundedRatio(), 0.002);
        assertEquals(1.0571, total.getRoundedMinorRatio(), 0.002);
        // The zero tolerance demands exactly 100 whenever the minor ratio exceeds 1.
        assertEquals(100.0, total.getObscuration(), 0.0);
        assertContacts(total, new double[][]{
                {2460409.20814, 56.41, 116.6, 225.8, 280.1},
                {2460409.26131, 69.53, 148.0, 45.3, 74.2},
                {2460409.26288, 69.79, 149.4, NO, NO},
                {2460409.26446, 70.05, 150.9, 225.1, 251.5},
                {2460409.32010, 69.73, 211.1, 45.6, 17.9}});

        // 2023-10-14, Albuquerque.
        EclipseCalculator annular = compute(2460232.25, 35.08, -106.65);
        assertEquals(2, annular.eclipseType);
        assertEquals(0.9702, annular.getRoundedRatio(), 0.002);
        assertEquals(0.9469, annular.getRoundedMinorRatio(), 0.002);
        assertEquals(89.6, annular.getObscuration(), 0.3);
        assertContacts(annular, new double[][]{
                {2460232.13503, 22.60, 118.8, 310.9, 357.3},
                {2460232.19150, 35.81, 136.2, 319.7, 354.6},
                {2460232.19314, 36.14, 136.8, 42.7, 77.2},
                {2460232.19479, 36.47, 137.4, 125.6, 159.6},
                {2460232.25734, 45.48, 164.6, 133.8, 146.8}});
    }

    @Test
    public void partialOutsideThePathAndNoEclipse() {
        // 2024-04-08, New York: partial only.
        EclipseCalculator partial = compute(2460409.26, 40.7128, -74.006);
        assertEquals(1, partial.eclipseType);
        assertEquals(0.9107, partial.getRoundedRatio(), 0.002);
        double obscuration = partial.getObscuration();
        assertEquals(89.9, obscuration, 0.3);
        // Obscuration must already be rounded to one decimal: 89.9 times 10 is 899, which divided
        // by 10 gives back 89.9.
        assertEquals(Math.round(obscuration * 10) / 10.0, obscuration, 1e-9);
        assertContacts(partial, new double[][]{
                {2460409.25822, 53.11, 211.1, 238.8, 215.2},
                null,
                {2460409.31028, 43.36, 235.1, 324.1, 285.3},
                null,
                {2460409.35944, 31.39, 251.3, 49.6, 3.2}});

        // The same eclipse from Buenos Aires, where the Sun is up and the penumbra never comes.
        assertEquals(0, compute(2460409.26, -34.60, -58.38).eclipseType);
    }
}
