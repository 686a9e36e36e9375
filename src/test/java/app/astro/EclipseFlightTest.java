/*
 * Publishes a computed calculator through EclipseService and places a fake flight plan in
 * EclipseFlight's static fields: four fixes at the same ground point, one hour apart, ending at
 * C4. An update from half an hour before C4 must give back the C4 time from EclipseFinder to
 * within one second. Every static field touched is shared with other code, so it is saved first
 * and restored in finally.
 */
package app.astro;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.actions.EclipseService;
import app.astro2.JulianDateUtils;

@RunWith(RobolectricTestRunner.class)
public class EclipseFlightTest {

    /**
     * Copies the given place and replaces only its timestamp.
     */
    private static Location at(Location place, long time) {
        Location loc = new Location(place);
        loc.setTime(time);
        return loc;
    }

    /** 2024-04-08, an aircraft standing at Dallas after the end of its totality leg. */
    @Test
    public void updateAfterTotalityEndGivesTheIteratedC4() {
        int row = 0;
        while (EphemerisTable.get(row, 0) < 2460409.0) row++;
        EclipseCalculator calculator = new EclipseCalculator(row);
        calculator.setLocation(32.7767, -96.7970, 0.0, 0.0, row);
        calculator.compute();
        EclipseCalculator saved = EclipseService.calculator;
        EclipseService.calculator = calculator;
        double[] t = new double[5];
        EclipseFinder.storeTimes(t);
        // C4 is brought to UT by subtracting EclipseService.deltaUTC and then converted to epoch
        // milliseconds; hour is in milliseconds.
        long c4 = JulianDateUtils.toEpochMillis(t[4] - EclipseService.deltaUTC), hour = 3600000;

        Location dallas = new Location("gps");
        dallas.setLatitude(32.7767);
        dallas.setLongitude(-96.7970);
        Location start = EclipseFlight.startLocation, totStart = EclipseFlight.totalityStart,
                totEnd = EclipseFlight.totalityEnd, c4Loc = EclipseFlight.c4Location;
        // Saved only so that finally can put it back.
        double duration = EclipseFlight.maxMagnitude;
        try {
            EclipseFlight.startLocation = at(dallas, c4 - 3 * hour);
            EclipseFlight.totalityStart = at(dallas, c4 - 2 * hour);
            EclipseFlight.totalityEnd = at(dallas, c4 - hour);
            EclipseFlight.c4Location = at(dallas, c4);
            EclipseFlight.maxMagnitude = 1.5; // above the ratio of the C4 run
            double[] newTimes = new double[8];
            // updateEFlight fills an eight-slot array for the given row; slot 4 is compared with
            // C4.
            EclipseFlight.updateEFlight(at(dallas, c4 - hour / 2), newTimes, row);
            // The tolerance of 1/86400 day is one second.
            assertEquals(t[4], newTimes[4], 1.0 / 86400.0);
        } finally {
            EclipseFlight.startLocation = start;
            EclipseFlight.totalityStart = totStart;
            EclipseFlight.totalityEnd = totEnd;
            EclipseFlight.c4Location = c4Loc;
            EclipseFlight.maxMagnitude = duration;
            EclipseService.calculator = saved;
        }
    }
}
