/*
 * Runs the calculator for a table eclipse and one observer, then publishes it through
 * EclipseService's static field. It then checks the contact times that EclipseFinder reads from
 * that shared calculator, and a search for a given magnitude between the first contact and
 * maximum.
 */
package app.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.actions.EclipseService;

@RunWith(RobolectricTestRunner.class)
public class EclipseFinderTest {

    /** 2024-04-08 at Dallas: partial from 17:23, totality 18:40 to 18:44, end 20:02 UT. */
    @Test
    public void contactTimesOfTableEclipseAtDallas() {
        // Scans forward to the first row at or after the target Julian day.
        int row = 0;
        while (EphemerisTable.get(row, 0) < 2460409.0) row++;
        EclipseCalculator calculator = new EclipseCalculator(row);
        calculator.setLocation(32.7767, -96.7970, 130.0, 0.0, row);
        calculator.compute();
        // storeTimes reads the calculator from this static field, so the field must be set before
        // the call.
        EclipseService.calculator = calculator;
        double[] t = new double[5];
        EclipseFinder.storeTimes(t);

        assertEquals(3, calculator.eclipseType);
        // The stored times exceed UT by this offset, so each one is reduced by it before comparing
        // with UT clock times.
        double ut = calculator.ephemeris.deltaUtcDays();
        double day = 2460408.5;
        double minute = 1.0 / 1440.0;
        assertEquals(day + (17 * 60 + 23.5) * minute, t[1] - ut, minute);
        assertEquals(day + (18 * 60 + 41) * minute, t[2] - ut, minute);
        // Slot 0 holds the maximum and slots 1 to 4 hold C1, C2, C3 and C4.
        assertEquals(day + (18 * 60 + 42.5) * minute, t[0] - ut, minute);
        assertEquals(day + (18 * 60 + 45) * minute, t[3] - ut, minute);
        assertEquals(day + (20 * 60 + 2.5) * minute, t[4] - ut, minute);
        // The magnitude reaches 0.5 between C1 and the maximum.
        EclipseResult half = new EclipseResult();
        // The search starts at C1 for magnitude 0.5 and must land before the maximum;
        // resultAtContact then recomputes the magnitude at the returned time to within 1e-4.
        double jd = EclipseFinder.findTime(t[1], 0.5, half);
        assertTrue(jd > t[1] && jd < t[0]);
        assertEquals(0.5, EclipseFinder.resultAtContact(jd).magnitude, 1e-4);
    }
}
