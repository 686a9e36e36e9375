/*
 * Drives the Settings screen. The log-file button starts an open-document picker, and the path of
 * the picker's result URI is written into the log file field. Pausing the screen copies the field
 * values into the EclipseService and EclipseActivity statics and into the settingsName
 * preferences. The @After hook puts the two changed options back.
 */
package com.lanmevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.eclipsedroidfree.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.actions.EclipseActivity;
import app.actions.EclipseService;

/**
 * The settings screen: the log file picker's answer lands in the log file field (the button's id
 * is the request code), and leaving the screen stores the options in the statics and preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The options changed here are process-wide; the other tests expect their defaults. */
    @After
    public void restoreOptions() {
        // Runs even when the test fails, so later tests still see these values.
        EclipseActivity.maxEvents = 5;
        EclipseActivity.dmsMode = 0;
    }

    @Test
    public void pickedFileAndOptionsAreStoredOnPause() {
        EclipseService.eventListFileName = "/sdcard/Eclipse/events.csv";
        EclipseService.emergencyListFileName = "/sdcard/Eclipse/emergency.csv";
        EclipseService.logFileName = "/sdcard/Eclipse/eclipse_log.txt";
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = controller.get();

        settings.findViewById(R.id.pickLogFile).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The field must show the file URI's path part,
        // "/storage/emulated/0/Eclipse/flight_log.txt", with the scheme dropped.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///storage/emulated/0/Eclipse/flight_log.txt")));
        assertEquals("/storage/emulated/0/Eclipse/flight_log.txt",
                ((EditText) settings.findViewById(R.id.logFileTXT)).getText().toString());

        ((EditText) settings.findViewById(R.id.showMaxEvents)).setText("7");
        // Choosing the dddForm option must store dmsMode 2 on pause.
        settings.findViewById(R.id.dddForm).performClick();
        controller.pause();
        assertEquals("/storage/emulated/0/Eclipse/flight_log.txt", EclipseService.logFileName);
        assertEquals(7, EclipseActivity.maxEvents);
        assertEquals(2, EclipseActivity.dmsMode);
        // The default of -1 makes the check fail if pause stored nothing under maxEvents.
        assertEquals(7, settings.getSharedPreferences(EclipseService.settingsName, Context.MODE_PRIVATE).getInt("maxEvents", -1));
    }
}
