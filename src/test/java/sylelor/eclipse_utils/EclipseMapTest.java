/*
 * Opens EclipseMap for a selected eclipse at Nazas and inspects the map through the googleMap
 * field's lists of polylines and markers. Calls to its stored listeners stand in for taps. The
 * start helper selects the eclipse and place, builds the screen with the same place in its extras,
 * joins calcThread and drains the main looper, so the computed lines and markers are on the map
 * before any check. chooseTap confirms the dialog of the newest marker and returns the intent the
 * screen finished with.
 */
package sylelor.eclipse_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Looper;

import com.eclipsedroidfree.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import app.astro.EclipseFlight;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EclipseMapTest {

    private static ActivityController<EclipseMap> start(double jd) throws InterruptedException {
        // Selects the eclipse and place through Local_CircumstancesTest's helper, with the same
        // coordinates as the extras below.
        Local_CircumstancesTest.select(jd, 25.29, -104.14);
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("LAT", 25.29).putExtra("LON", -104.14)
                .putExtra("NAME", "Nazas").putExtra("COUNTRY", "Mexico");
        ActivityController<EclipseMap> controller = Robolectric.buildActivity(EclipseMap.class, intent).setup();
        // The path is computed on calcThread; joining it and then idling the main looper delivers
        // whatever it posted before the test looks.
        controller.get().calcThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static EclipseMap openMap(double jd) throws InterruptedException {
        return start(jd).get();
    }

    /** Opens the dialog of the last tap and confirms it; returns the screen's result. */
    private static Intent chooseTap(EclipseMap map) {
        GoogleMap g = map.googleMap;
        // The newest marker is the last in the list, which after a map click is the tap's marker.
        g.onInfoWindowClickListener.onInfoWindowClick(g.markers.get(g.markers.size() - 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(map).getResultIntent();
    }

    private static float km(LatLng a, double latitude, double longitude) {
        float[] metres = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, latitude, longitude, metres);
        // distanceBetween writes metres into the first array slot; dividing by 1000 gives
        // kilometres.
        return metres[0] / 1000;
    }

    @Test
    public void drawsThePathOutline() throws Exception {
        EclipseMap map = openMap(2460409.26);
        GoogleMap g = map.googleMap;
        // 2024-04-08: greatest eclipse at 25.3 N, 104.1 W; the central line runs from the Pacific
        // (about 9 S, 158 W at sunrise) through Mexico, the USA and Canada into the Atlantic.
        double nearest = 1e9;
        double west = 180, east = -180;
        int edges = 0;
        for (Polyline line : g.polylines) {
            if (line.width == 5) {
                for (LatLng p : line.points) {
                    nearest = Math.min(nearest, km(p, 25.29, -104.14));
                    west = Math.min(west, p.longitude);
                    east = Math.max(east, p.longitude);
                }
            } else if (line.points.size() > 10)
                edges++;
        }
        // The central line must pass within 30 km of the greatest-eclipse point, and its
        // longitudes must span about -158 to -20 degrees, each end within 3 degrees.
        assertEquals(0, nearest, 30);
        assertEquals(-158, west, 3);
        assertEquals(-20, east, 3);
        assertTrue("outline lines: " + edges, edges >= 3);
        boolean maxMarker = false;
        for (Marker m : g.markers)
            if (m.getTitle().startsWith(map.getString(R.string.eclipse_max)))
                maxMarker = km(m.getPosition(), 25.29, -104.14) < 30;
        assertTrue(maxMarker);

        // 2025-03-29, partial only: no central line, but the outline is still drawn.
        g = openMap(2460763.95).googleMap;
        edges = 0;
        for (Polyline line : g.polylines) {
            // With no central line, any 5-pixel line must be empty.
            assertTrue(line.width != 5 || line.points.isEmpty());
            if (line.points.size() > 10)
                edges++;
        }
        assertTrue("outline lines: " + edges, edges >= 1);
    }

    @Test
    public void tappedPointIsChosen() throws Exception {
        EclipseMap map = openMap(2460409.26);
        GoogleMap g = map.googleMap;
        // A map click at the point adds a marker; its info window opens a dialog whose OK ends the
        // screen.
        g.onMapClickListener.onMapClick(new LatLng(32.5, -97.0));
        Marker tap = g.markers.get(g.markers.size() - 1);
        g.onInfoWindowClickListener.onInfoWindowClick(tap);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent result = shadowOf(map).getResultIntent();
        // The result carries the tapped coordinates unchanged, within 1e-9.
        assertEquals(32.5, result.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(-97.0, result.getDoubleExtra("LON", 0), 1e-9);
    }

    @Test
    public void tappedPointTakesOnlyItsOwnNames() throws Exception {
        // The geocoder names the first tap and has no address for the second.
        ActivityController<EclipseMap> controller = start(2460409.26);
        EclipseMap map = controller.get();
        map.googleMap.onMapClickListener.onMapClick(new LatLng(32.78, -96.8));
        Address dallas = new Address(Locale.US);
        dallas.setLocality("Dallas");
        dallas.setCountryName("USA");
        // Feeds a geocoder answer straight into the handler as message 1, with the address as its
        // object, instead of waiting for a real lookup.
        map.locationHandler.handleMessage(map.locationHandler.obtainMessage(1, dallas));
        map.googleMap.onMapClickListener.onMapClick(new LatLng(25.0, -90.0));
        // The second tap got no answer, so its country is empty rather than the USA of the first
        // tap.
        assertEquals("", chooseTap(map).getStringExtra("COUNTRY"));
        controller.pause().stop().destroy();

        // An address with neither a place nor a country name.
        controller = start(2460409.26);
        map = controller.get();
        map.googleMap.onMapClickListener.onMapClick(new LatLng(25.0, -90.0));
        map.locationHandler.handleMessage(map.locationHandler.obtainMessage(1, new Address(Locale.US)));
        // An address with neither name still lets the tap be chosen, with its latitude intact.
        assertEquals(25.0, chooseTap(map).getDoubleExtra("LAT", 0), 1e-9);
        controller.pause().stop().destroy();
    }

    @Test
    public void markerDialogShowsTheMarkerTapped() throws Exception {
        ActivityController<EclipseMap> controller = start(2460409.26);
        GoogleMap g = controller.get().googleMap;
        Marker max = null, home = null;
        for (Marker m : g.markers) {
            if (m.getTitle().startsWith(controller.get().getString(R.string.eclipse_max)))
                max = m;
            if (m.getTitle().startsWith("Nazas"))
                home = m;
        }
        // The maximum marker's dialog is opened and dismissed first, so a message naming Nazas
        // shows that the second dialog belongs to the home marker.
        g.onInfoWindowClickListener.onInfoWindowClick(max);
        ShadowDialog.getLatestDialog().dismiss();
        g.onInfoWindowClickListener.onInfoWindowClick(home);
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.contains("Nazas"));
        controller.pause().stop().destroy();
    }

    @Test
    public void flightDestinationOnTheDeparturesLatitudeIsMarked() throws Exception {
        ActivityController<EclipseMap> controller = start(2460409.26);
        Location departure = new Location("manual");
        departure.setLatitude(40.0);
        departure.setLongitude(-100.0);
        Location destination = new Location(departure);
        destination.setLongitude(-80.0);
        // The destination shares the departure's latitude and is three hours, 10,800,000 ms,
        // later.
        destination.setTime(departure.getTime() + 3 * 3600000L);
        EclipseFlight.startLocation = departure;
        EclipseFlight.endLocation = destination;
        try {
            // updateMarkers reads the static EclipseFlight locations; the finally block puts empty
            // ones back so later tests see no flight.
            controller.get().updateMarkers();
        } finally {
            EclipseFlight.startLocation = new Location("void");
            EclipseFlight.endLocation = new Location("void");
        }
        boolean marked = false;
        for (Marker m : controller.get().googleMap.markers)
            marked |= m.getTitle().startsWith("Destination ") && m.getPosition().longitude == -80.0;
        assertTrue(marked);
        controller.pause().stop().destroy();
    }
}
