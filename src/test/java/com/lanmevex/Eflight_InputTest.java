/*
 * Tests the Eflight_Input form through statics it shares with EclipseFlight, EclipseService,
 * DateInputBase and LocationInputActivity. setTrack places four waypoints around the table row's
 * time, and computeTrack also runs calcEFlight with a calculator for that row. Child dialogs are
 * not opened: their results are imitated by setting the shared statics and calling
 * onActivityResult directly. Since statics persist between tests, flight mode and useLastPosition
 * are put back afterwards.
 */
package com.lanmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import com.eclipsedroidfree.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.actions.EclipseService;
import app.ar.DateInputBase;
import app.ar.LocationInputActivity;
import app.astro.EclipseCalculator;
import app.astro.EclipseFlight;
import app.astro.EphemerisTable;
import app.astro2.JulianDateUtils;

/**
 * The flight form opened on a track whose contact points are not computed yet listens for GPS
 * fixes; OK stores the waypoints with the speed and bearing typed in, and they load back from the
 * preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class Eflight_InputTest {

    private static Location waypoint(double latitude, double longitude, long time) {
        // Only latitude, longitude and time are set, so bearing and speed start empty until the
        // form writes them.
        Location loc = new Location("gps");
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setTime(time);
        return loc;
    }

    /** OK switches flight mode on for the whole process; the other tests expect it off. */
    @After
    public void leaveFlightMode() {
        EclipseFlight.enabled = false;
    }

    /** The track of 2026-08-12 as the tests set it; returns the table row's time in epoch ms. */
    private static long setTrack(int n) {
        // Column 0 of the row is a Julian day, converted to epoch milliseconds for Location times.
        long t = JulianDateUtils.toEpochMillis(EphemerisTable.get(n, 0));
        EclipseService.eclipseNumber = n;
        EclipseFlight.eclipseIndex = n;
        EclipseFlight.eclipseType = 3;
        EclipseFlight.setMetric(true);
        // Start one hour before t, totality from t for three minutes, end one hour after t.
        EclipseFlight.startLocation = waypoint(40.0, -10.0, t - 3600000);
        EclipseFlight.totalityStart = waypoint(43.0, -5.0, t);
        EclipseFlight.totalityEnd = waypoint(43.5, -4.0, t + 180000);
        EclipseFlight.endLocation = waypoint(46.0, 0.0, t + 3600000);
        return t;
    }

    private static int row2026() {
        int n = 0;
        // Day 12.75 is 18:00 of that day; the loop below takes the first row within one day of it.
        double jd = JulianDateUtils.julianDayFromDate(2026, 8, 12.75, 0.0);
        while (Math.abs(EphemerisTable.get(n, 0) - jd) > 1) n++;
        return n;
    }

    @Test
    public void okStoresTheWaypoints() {
        int n = row2026();
        long t = setTrack(n);

        Eflight_Input form = Robolectric.buildActivity(Eflight_Input.class).setup().get();
        // The form listens for GPS fixes while it is shown.
        LocationManager lm = (LocationManager) form.getSystemService(Context.LOCATION_SERVICE);
        // The form registers itself as the listener during setup.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(form));
        ((EditText) form.findViewById(R.id.editSpd2)).setText("900");
        ((EditText) form.findViewById(R.id.editBrg2)).setText("45");
        form.findViewById(R.id.OK_Btn).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertTrue(EclipseFlight.enabled);
        SharedPreferences prefs = form.getSharedPreferences(EclipseService.settingsName, Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("eFlightMode", false));

        // Replaced by empty Locations so the values checked below can only come from
        // loadFromPreferences.
        EclipseFlight.startLocation = new Location("void");
        EclipseFlight.totalityStart = new Location("void");
        EclipseFlight.endLocation = new Location("void");
        // Loaded for the same eclipse index the form saved under.
        assertTrue(EclipseFlight.loadFromPreferences(prefs, n));
        assertEquals(40.0, EclipseFlight.startLocation.getLatitude(), 1e-4);
        assertEquals(-10.0, EclipseFlight.startLocation.getLongitude(), 1e-4);
        assertEquals(t - 3600000, EclipseFlight.startLocation.getTime());
        assertEquals(43.0, EclipseFlight.totalityStart.getLatitude(), 1e-4);
        // The typed bearing and speed are stored on the totality-start waypoint.
        assertEquals(45.0, EclipseFlight.totalityStart.getBearing(), 1e-4);
        assertEquals(250.0, EclipseFlight.totalityStart.getSpeed(), 1e-3); // 900 km/h in m/s
        assertEquals(46.0, EclipseFlight.endLocation.getLatitude(), 1e-4);
        assertEquals(t + 3600000, EclipseFlight.endLocation.getTime());
    }

    /** The track set, with its contact points computed as the service does before the form is opened. */
    private static long computeTrack(int n) {
        long t = setTrack(n);
        EclipseService.calculator = new EclipseCalculator(n);
        // The eight-slot array receives results that the tests never read.
        EclipseFlight.calcEFlight(EclipseFlight.totalityStart, new double[8], n, false);
        return t;
    }

    /** A time dialog edited and then cancelled leaves the waypoint's time as it was. */
    @Test
    public void cancelledTimeDialogChangesNothing() {
        long t = computeTrack(row2026());
        ActivityController<Eflight_Input> controller = Robolectric.buildActivity(Eflight_Input.class).setup();
        Eflight_Input form = controller.get();
        form.findViewById(R.id.buttonT2).performClick();
        // The dialog keeps each edit in its date at once; Back then cancels it.
        DateInputBase.setDateTime(JulianDateUtils.fromEpochMillis(t - 600000));
        // Request code 22 with RESULT_CANCELED must ignore that shared date, leaving totalityStart
        // at t.
        form.onActivityResult(22, Activity.RESULT_CANCELED, null);
        assertEquals(t, EclipseFlight.totalityStart.getTime());
        controller.pause().stop().destroy();
    }

    /** Two waypoints taken from the same last fix stay two points: a new time for one leaves the other. */
    @Test
    public void lastPositionWaypointsAreApart() {
        long t = computeTrack(row2026());
        ActivityController<Eflight_Input> controller = Robolectric.buildActivity(Eflight_Input.class).setup();
        Eflight_Input form = controller.get();
        // Delivered directly, this fix becomes the form's last position.
        form.onLocationChanged(waypoint(41.0, -8.0, t - 1800000));
        boolean lastPosition = LocationInputActivity.useLastPosition;
        LocationInputActivity.useLastPosition = true;
        // With useLastPosition set, codes 11 and 12 both take their waypoint from that one fix;
        // the assertions show these are startLocation and totalityStart.
        form.onActivityResult(11, Activity.RESULT_OK, null);
        form.onActivityResult(12, Activity.RESULT_OK, null);

        DateInputBase.setDateTime(JulianDateUtils.fromEpochMillis(t - 600000));
        form.onActivityResult(22, Activity.RESULT_OK, null);
        // Had both waypoints shared one Location object, this new time would also have moved
        // startLocation.
        assertEquals(t - 600000, EclipseFlight.totalityStart.getTime(), 1);
        assertEquals(t - 1800000, EclipseFlight.startLocation.getTime(), 1);
        controller.pause().stop().destroy();
        // Restored because the static outlives this test.
        LocationInputActivity.useLastPosition = lastPosition;
    }
}
