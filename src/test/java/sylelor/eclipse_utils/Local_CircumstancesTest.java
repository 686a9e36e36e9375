/*
 * Robolectric test of the Local_Circumstances screen for one total eclipse. select() fills
 * EclipseService's static fields and runs computeEclipse before the activity is built, and the
 * screen is then checked against that state. row() pulls each contact's time and solar altitude
 * out of the rendered table text. Nothing here resets those statics or the two display flags
 * afterwards.
 */
package sylelor.eclipse_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.actions.EclipseActivity;
import app.actions.EclipseService;
import app.astro.EclipseCalculator;
import app.astro.EphemerisTable;
import app.astro2.GeoCoordinate;

import com.eclipsedroidfree.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Local_CircumstancesTest {

    /** The eclipse of the given day and the place, computed as EclipseService does; UTC-6. */
    static void select(double jd, double latitude, double longitude) {
        // Stops at the first row whose column 0 lies within one day of jd; for 2460409.26, any
        // value from 2460408.26 to 2460410.26 ends the scan.
        int n = 0;
        while (Math.abs(EphemerisTable.get(n, 0) - jd) > 1)
            n++;
        EclipseService.eclipseNumber = n;
        EclipseService.timeZone = -6;
        EclipseService.calculator = new EclipseCalculator(n);
        EclipseService.observer = new GeoCoordinate(latitude, longitude, 0.0, "Place");
        // The results go into the service's own contactTimes array, where the screen built
        // afterwards finds them.
        EclipseService.computeEclipse(EclipseService.observer, EclipseService.contactTimes, n, true);
    }

    /** Seconds of the day of the row's time (hh:mm:ss) and the row's altitude in degrees. */
    private static double[] row(String table, String label) {
        // Matches a line that starts with the label, then hh:mm:ss.s, then a signed number before
        // a degree sign; "C2   12:16:18.3   69.5°" gives 43200 + 960 + 18.3 = 44178.3 seconds and
        // 69.5.
        Matcher m = Pattern.compile("(?m)^" + label + "\\s+(\\d\\d):(\\d\\d):(\\d\\d\\.\\d)\\s+(-?[\\d.]+)°").matcher(table);
        assertTrue(label + " row in\n" + table, m.find());
        return new double[]{Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4))};
    }

    @Test
    public void contactTableOfTheFreeEdition() {
        // 2024-04-08 at Nazas, Mexico.
        select(2460409.26, 25.29, -104.14);
        // Both extra tables are asked for; the free edition still leaves them out.
        Local_Circumstances.showExtraDetails = true;
        EclipseActivity.showMagTable = true;
        Activity screen = Robolectric.buildActivity(Local_Circumstances.class).setup().get();
        String header = ((TextView) screen.findViewById(R.id.eclipseHeader)).getText().toString();
        String table = ((TextView) screen.findViewById(R.id.eclipseCircumstances)).getText().toString();

        assertTrue(header, header.contains("total"));
        // C1, C2, maximum, C3, C4: time (TT) and the Sun's altitude from astronomy-engine 2.1.19
        // (as in EclipseCalculatorTest), shown as local time (UTC-6) with the service's delta T.
        String[] labels = {"C1", "C2", "Max", "C3", "C4"};
        double[][] expected = {{2460409.20814, 56.41}, {2460409.26131, 69.53}, {2460409.26288, 69.79},
                {2460409.26446, 70.05}, {2460409.32010, 69.73}};
        for (int i = 0; i < 5; i++) {
            double[] got = row(table, labels[i]);
            // Adding 0.5 moves the day's start from noon to midnight, 6/24.0 matches the timeZone
            // of -6 set in select(), deltaUTC is taken in days, and % 1 keeps the time of day. For
            // C1, 2460409.20814 + 0.5 - 0.25 leaves 0.45814 of a day, which is 39583 s or 10:59:43
            // before deltaUTC; the time must then match within 10 s.
            double local = (expected[i][0] + 0.5 - 6 / 24.0 - EclipseService.deltaUTC) % 1 * 86400;
            assertEquals(labels[i] + " time", local, got[0], 10);
            assertEquals(labels[i] + " altitude", expected[i][1], got[1], 0.6);
        }
        assertTrue(table, table.contains("Sunrise"));
        // coloured_detail is trimmed, so spaces or line breaks around the resource text cannot
        // keep contains() from finding it.
        assertFalse(table, table.contains(screen.getString(R.string.circuitry)));
        assertFalse(table, table.contains(screen.getString(R.string.coloured_detail).trim()));
        // GONE, not just invisible: the camera button takes no space in the layout.
        assertEquals(View.GONE, screen.findViewById(R.id.cameraButton).getVisibility());
    }
}
