/*
 * Opens EclipseOSM at Dallas for a selected eclipse and checks three things. The overlay titled as
 * the northern limit must carry the northern line. PolylineOverlay must clear its shared static
 * cache bitmap before drawing a line wide enough to go through it. A new location fix or tap must
 * replace the stored fix, names and geocoded flag. openAtDallas joins the screen's calcThread and
 * idles the main looper so the limit lines exist before any check, and each test ends its screen
 * or map view and restores the statics it changes.
 */
package sylelor.eclipse_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import com.eclipsedroidfree.R;
import com.lanmevex.MainMenuWalkTest;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.overlay.PolylineOverlay;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainMenuWalkTest.ZoomButtons.class)
public class EclipseOSMTest {

    /** Latitude where the line crosses the meridian, taken from its point nearest to it. */
    private static double latitudeAt(List<GeoPoint> line, double longitude) {
        // A linear scan keeps the point with the least longitude difference; on ties the earlier
        // point stays, and the list must not be empty.
        GeoPoint nearest = line.get(0);
        for (GeoPoint p : line)
            if (Math.abs(p.getLongitude() - longitude) < Math.abs(nearest.getLongitude() - longitude))
                nearest = p;
        return nearest.getLatitude();
    }

    /** The map of 2024-04-08 opened at Dallas, its path computed and drawn. */
    private static ActivityController<EclipseOSM> openAtDallas() throws InterruptedException {
        Local_CircumstancesTest.select(2460409.26, 32.78, -96.8);
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("LAT", 32.78).putExtra("LON", -96.8)
                .putExtra("NAME", "Dallas").putExtra("COUNTRY", "USA");
        ActivityController<EclipseOSM> controller = Robolectric.buildActivity(EclipseOSM.class, intent).setup();
        controller.get().calcThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void limitLineNorthOfTheCentralLineIsTheNorthernLimit() throws Exception {
        ActivityController<EclipseOSM> controller = openAtDallas();
        EclipseOSM map = controller.get();

        // 2024-04-08 at 96.8 W: central line at 32.2 N, the limits at 33.4 N and 31.0 N.
        boolean northListIsNorth = latitudeAt(map.northLimitLine, -96.8) > latitudeAt(map.southLimitLine, -96.8);
        PolylineOverlay north = northListIsNorth ? map.northLimitOverlay : map.southLimitOverlay;
        // The northern limit at 96.8 W must lie within 0.2 degrees of 33.4 N.
        assertEquals(33.4, latitudeAt(northListIsNorth ? map.northLimitLine : map.southLimitLine, -96.8), 0.2);
        assertEquals(map.getString(R.string.north_limit), north.getTitle());
        // Ended, so that the map's timer and tile threads post nothing into the next tests.
        controller.pause().stop().destroy();
    }

    @Test
    public void wideLineLeavesNoStrokeOfTheFrameBefore() {
        MapView mapView = new MapView(RuntimeEnvironment.getApplication());
        int exactly = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        mapView.measure(exactly, exactly);
        mapView.layout(0, 0, 400, 400);
        // At zoom 10 the world is 256 * 2^10 = 262,144 pixels wide, so 10 degrees of longitude
        // span about 7,282 pixels.
        mapView.getController().setZoom(10);
        mapView.getController().setCenter(new GeoPoint(0.0, 0.0));
        // 10 degrees of longitude at zoom 10: wider than 2048 pixels, so drawn through the bitmap.
        PolylineOverlay line = new PolylineOverlay(mapView.getContext());
        line.setPoints(Arrays.asList(new GeoPoint(-1.0, -5.0), new GeoPoint(1.0, 5.0)));
        // cacheBitmap is static and shared by all overlays; it is saved here and put back in
        // finally so other tests keep theirs.
        Bitmap before = PolylineOverlay.cacheBitmap;
        try {
            // A stroke that an earlier frame left in the shared bitmap, away from this line.
            PolylineOverlay.cacheBitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            PolylineOverlay.cacheBitmap.setPixel(10, 10, Color.RED);
            line.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)), mapView, false);
            // A zero pixel is fully transparent, so the old red stroke must have been wiped before
            // this frame drew.
            assertEquals(0, PolylineOverlay.cacheBitmap.getPixel(10, 10));
        } finally {
            PolylineOverlay.cacheBitmap = before;
            // Detaches the map view built by hand, since no activity ends it.
            mapView.onDetach();
        }
    }

    @Test
    public void newFixAndNewTapReplaceTheOldOnes() throws Exception {
        ActivityController<EclipseOSM> controller = openAtDallas();
        EclipseOSM map = controller.get();
        Location fix = new Location("gps");
        fix.setLatitude(33.0);
        fix.setLongitude(-97.0);
        try {
            map.onLocationChanged(fix);
            shadowOf(map).clickMenuItem(106);
            // assertSame requires the very fix object passed to onLocationChanged, not a copy, to
            // be stored after menu item 106.
            assertSame(fix, EclipseOSM.lastLocation);

            // A tap named by the geocoder, then one that it has no address for.
            map.setTapPoint(new GeoPoint(32.78, -96.8));
            Address dallas = new Address(Locale.US);
            dallas.setLocality("Dallas");
            dallas.setCountryName("USA");
            map.locationHandler.handleMessage(map.locationHandler.obtainMessage(1, dallas));
            map.setTapPoint(new GeoPoint(25.0, -90.0));
            // The second tap has no geocoder answer and must not keep Dallas and USA: the country
            // is empty and geocoded is false.
            assertEquals("", EclipseOSM.countryName);
            assertFalse(EclipseOSM.geocoded);
        } finally {
            // lastLocation is static, so it is cleared for the next tests.
            EclipseOSM.lastLocation = null;
            controller.pause().stop().destroy();
        }
    }
}
