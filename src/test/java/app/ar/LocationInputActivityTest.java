/*
 * Drives LocationInputActivity under Robolectric the way a user would: it picks modes on the
 * spinner, types coordinates, answers dialogs and clicks buttons. It then checks the result
 * intent, files on disk and location listener registration. Background loads run on loadingThread
 * and post their results to the main looper, so tests join the thread and then idle the looper
 * before asserting. The download test serves the cities file from a local HttpServer on a free
 * port, with baseUrl pointed at it.
 */
package app.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.eclipsedroidfree.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationInputActivityTest {

    private LocationInputActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationInputActivity.class);
        // Starts the activity at latitude 10, longitude 20, altitude 0, with the name "Start".
        LocationInputActivity.putLocationExtras(intent, 10.0, 20.0, 0.0, "Start", "", false);
        // setup() runs create, start and resume, and makes the activity visible.
        return Robolectric.buildActivity(LocationInputActivity.class, intent).setup().get();
    }

    /** Picks a mode as the user does: a touch lifts the spinner block, then the entry is selected. */
    private void pickMode(LocationInputActivity activity, int mode) {
        Spinner spinner = activity.findViewById(R.id.modeSpinner);
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.setSelection(LocationInputActivity.modeToSpinnerIndex[mode] + 1);
        // Idling the looper lets the selection listener run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typedCoordinatesAreReturnedAndSavedAsFavourite() throws Exception {
        LocationInputActivity activity = start();
        pickMode(activity, 8);
        ((EditText) activity.findViewById(R.id.searchBox)).setText("Camp 100% dark");
        ((EditText) activity.findViewById(R.id.latitudeBox)).setText("-22 21");
        ((EditText) activity.findViewById(R.id.longitudeBox)).setText("-68 27 36");
        // Ticking this box makes the OK button also append a favourite line.
        activity.findViewById(R.id.saveCheckBox).performClick();
        activity.findViewById(R.id.okButton).performClick();

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // "-22 21" is -(22 + 21/60) = -22.35, and "-68 27 36" is -(68 + 27/60 + 36/3600) = -68.46.
        // The sign applies to the whole value.
        assertEquals(-22.35, result.getDoubleExtra("LAT", 0), 1e-9);
        assertEquals(-68.46, result.getDoubleExtra("LON", 0), 1e-9);
        // The '%' is kept as typed, both in the result and in the file.
        assertEquals("Camp 100% dark", result.getStringExtra("NAME"));
        List<String> favourites = Files.readAllLines(new File(LocationInputActivity.locationFilePath).toPath());
        // The new line is the last one: name, latitude and longitude to 7 decimals, altitude 0,
        // then "null".
        assertEquals("Camp 100% dark;-22.3500000;-68.4600000;0;null", favourites.get(favourites.size() - 1));
    }

    @Test
    public void locationPermissionGrantedInSettingsIsUsedOnResume() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationInputActivity.class);
        LocationInputActivity.putLocationExtras(intent, 10.0, 20.0, 0.0, "Start", "", false);
        ActivityController<LocationInputActivity> controller = Robolectric.buildActivity(LocationInputActivity.class, intent).setup();
        // Granting after setup acts like a grant made in the settings; pause and resume make the
        // activity look again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        controller.pause().resume();

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // After resume, the activity itself is a registered location listener.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(controller.get()));
        // Tears the activity down so its registration ends with the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void fileSearchHandsItsResultsToTheScreenAndPassesShortLines() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "places.csv");
        // Semicolon fields of country, name, latitude and longitude, with CRLF line ends.
        Files.write(file.toPath(), "DE;Aue;50.59;12.70\r\nDE;Frankfurt am Main;50.11;8.68\r\n".getBytes(StandardCharsets.UTF_8));
        ActivityController<LocationInputActivity> controller = Robolectric.buildActivity(LocationInputActivity.class).setup();
        LocationInputActivity activity = controller.get();
        // Static fields, saved here and restored at the end.
        String[] files = LocationInputActivity.pendingFiles;
        List<String> shown = activity.searchResults;

        LocationInputActivity.pendingFiles = new String[] { file.getPath() };
        activity.readFileInThread("Frankfurt am Main", 14);
        // Joins with a timeout, so a stuck load cannot hang the test.
        activity.loadingThread.join(20000);
        // Until the UI thread takes the search's message, the screen's list stays as it was.
        assertSame(shown, activity.searchResults);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the matching line arrives, without its CR; Aue is left out.
        assertEquals(Arrays.asList("DE;Frankfurt am Main;50.11;8.68"), activity.searchResults);

        LocationInputActivity.pendingFiles = files;
        controller.pause().stop().destroy();
    }

    @Test
    public void favouritesKeepTheirPlacesBesideALineWithoutCoordinates() throws Exception {
        ActivityController<LocationInputActivity> controller = Robolectric.buildActivity(LocationInputActivity.class).setup();
        LocationInputActivity activity = controller.get();
        File favourites = new File(LocationInputActivity.locationFilePath);
        // The first line, "Camp", has no coordinates.
        Files.write(favourites.toPath(), "Camp\r\nHome;52.52;13.40;34;null\r\nWork;50.11;8.68;112;null\r\n".getBytes(StandardCharsets.UTF_8));
        // Mode 1 shows the favourites, as the result list below proves.
        pickMode(activity, 1);
        activity.readFileInThread("", 14); // as once the storage grant asked for is given
        activity.loadingThread.join(20000);
        shadowOf(Looper.getMainLooper()).idle();

        // The result list shows Home and Work; picking Work gives Work.
        Spinner results = activity.findViewById(R.id.resultSpinner);
        results.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Home is at position 1 and Work at position 2.
        results.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Work", LocationInputActivity.currentLocation.name);

        // Deleting Home keeps the other lines of the file.
        activity.findViewById(R.id.favoritesButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 in the favourites dialog is Home.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Camp stays in its place, and only Home's line is gone.
        assertEquals(Arrays.asList("Camp", "Work;50.11;8.68;112;null"), Files.readAllLines(favourites.toPath()));
        controller.pause().stop().destroy();
    }

    @Test
    public void worldCitiesAreDownloadedAfterTheUserAgrees() throws Exception {
        String cities = "DE;Berlin;52.52;13.40;34\r\nDE;Bonn;50.73;7.10;60\r\n";
        // Port 0 lets the system pick a free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/world_cities.csv", exchange -> {
            byte[] body = cities.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        try {
            LocationInputActivity.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            LocationInputActivity activity = start();
            pickMode(activity, 8);

            // The file is missing, so the switch asks first; "No" stays in the coordinate mode.
            pickMode(activity, 10);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling runs the dialog's handler before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(8, activity.mode);
            // The mode spinner is set back to the mode 8 entry.
            assertEquals(LocationInputActivity.modeToSpinnerIndex[8] + 1,
                    ((Spinner) activity.findViewById(R.id.modeSpinner)).getSelectedItemPosition());

            pickMode(activity, 10);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The first idle lets the "Yes" handler start the download thread. The join waits for
            // it, and the second idle delivers its result.
            shadowOf(Looper.getMainLooper()).idle();
            activity.loadingThread.join(20000);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(10, activity.mode);
            // The saved file matches the served bytes exactly, CRLF included.
            assertEquals(cities, new String(Files.readAllBytes(new File(LocationInputActivity.worldCitiesPath).toPath()), StandardCharsets.UTF_8));
            // More than one entry shows the sub-mode list was filled from the downloaded file.
            assertTrue(((Spinner) activity.findViewById(R.id.subModeSpinner)).getCount() > 1);
        } finally {
            // In finally, so the server stops at once even when an assertion fails.
            server.stop(0);
        }
    }
}
