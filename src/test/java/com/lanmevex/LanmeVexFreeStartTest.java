/*
 * Starts the free launcher activity under Robolectric and checks three startup paths. With a
 * stored eclipse and place, it starts EclipseServiceUSB and, after the one-second timer has run,
 * shows that place's contact times. A recreated screen still gets messages from the static
 * EclipseService.handler, and no service stop is recorded. Cancelling the storage folder picker
 * clears LanmeVex.filePickingPending and starts the service. Robolectric never runs services by
 * itself, so each test pops the recorded intents from the application's shadow and builds what it
 * needs. The helpers read a TextView's text and turn an "HH:MM:SS" contact time into minutes.
 */
package com.lanmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import app.actions.EclipseService;
import app.astro.EphemerisTable;
import com.eclipsedroidfree.R;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The start: the launcher comes up with its service and shows the selected eclipse at a set place. */
@RunWith(RobolectricTestRunner.class)
public class LanmeVexFreeStartTest {

    @Test
    public void launcherShowsContactTimesForTheSetPlace() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Picks the first table row whose column 0 is not below 2460409.0; that row index is
        // stored as eclipseNumber so the screen selects that eclipse.
        int row = 0;
        while (EphemerisTable.get(row, 0) < 2460409.0) row++; // 2024-04-08
        // The main screen keeps its settings under this name.
        app.getSharedPreferences("LanmeVexSettings", 0).edit()
                .putInt("eclipseNumber", row).putLong("lastCall", System.currentTimeMillis())
                .putBoolean("useGPSPosition", false)
                .putFloat("geoLocation.lat", 32.7767f).putFloat("geoLocation.long", -96.797f)
                .putString("geoLocation.name", "Dallas").putFloat("timeZone", -5f).commit();

        // setup() runs create, start and resume, so the preferences committed above are in place
        // when the screen reads them; starting the service only records an intent.
        ActivityController<LanmeVexFree> controller = Robolectric.buildActivity(LanmeVexFree.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EclipseServiceUSB.class.getName(), started.getComponent().getClassName());
        // Builds the service from the recorded intent and delivers one start with flags 0 and
        // start id 1, as the system would.
        Robolectric.buildService(EclipseServiceUSB.class, started).create().startCommand(0, 1);
        // The screen refreshes on the 1-second timer, whose thread runs in real time.
        for (int i = 0; i < 12; i++) {
            // Twelve rounds give three seconds both in real time, for the timer thread to post,
            // and on the main looper's clock, whose idleFor runs the tasks that became due.
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }

        LanmeVexFree activity = controller.get();
        assertTrue(text(activity, R.id.locText).contains("Dallas"));
        assertTrue(text(activity, R.id.headText).contains("2024 - 04 - 08"));
        // Local times (UTC-5) of C1 to C4 at Dallas, within a minute.
        String shown = text(activity, R.id.midText) + "\n" + text(activity, R.id.c2Text);
        // 12 * 60 + 23.5 is 743.5 minutes; a shown "C1: 12:23:10" parses to about 743.17, inside
        // the one-minute tolerance.
        assertMinutes(12 * 60 + 23.5, shown, "C1");
        assertMinutes(13 * 60 + 41, shown, "C2");
        assertMinutes(13 * 60 + 45, shown, "C3");
        assertMinutes(15 * 60 + 2.5, shown, "C4");
        controller.pause().stop().destroy();
    }

    /**
     * A screen recreated (as on rotation) while the service runs keeps the service, and the
     * service's messages reach the new screen.
     */
    @Test
    public void recreatedScreenKeepsTheServiceAndItsMessages() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LanmeVexFree> controller = Robolectric.buildActivity(LanmeVexFree.class).setup();
        ServiceController<EclipseServiceUSB> service = Robolectric.buildService(EclipseServiceUSB.class).create();

        controller.recreate();
        LanmeVexFree main = controller.get();
        // A null next stopped-service intent shows that recreating the screen recorded no
        // stopService.
        assertNull(shadowOf(app).getNextStoppedService());
        EclipseService.handler.sendEmptyMessage(101); // MSG_DISCONNECTED
        shadowOf(Looper.getMainLooper()).idle();
        // The title can only read app title, dash and the disconnected text if the static
        // handler's message reached the recreated activity.
        assertEquals(LanmeVex.appTitle + " - " + main.getString(R.string.disconnected), main.getTitle().toString());
        controller.pause().stop().destroy();
        service.destroy();
    }

    /** Cancelling the folder picker for storage access goes on with the file checks, which start the service. */
    @Test
    public void cancelledFolderPickStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LanmeVexFree> controller = Robolectric.buildActivity(LanmeVexFree.class).setup();
        LanmeVexFree main = controller.get();
        // The start asks for the folder with a dialog, whose OK opens the folder picker.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (main.getString(R.string.AndroidQLamentoTitle).equals(shadowOf((AlertDialog) d).getTitle().toString()))
                ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker; // after the permission requests
        // Each call pops the next recorded for-result intent, so earlier requests are discarded
        // until the tree picker turns up.
        do picker = shadowOf(main).getNextStartedActivityForResult();
        while (!Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction()));
        while (shadowOf(app).getNextStartedService() != null) ; // the services started so far

        // Delivers a cancel with no data intent to the pending picker request, as happens when the
        // picker is closed.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertFalse(LanmeVex.filePickingPending);
        // Because the loop above drained the earlier starts, this next intent can only have been
        // recorded by the cancel path.
        assertEquals(EclipseServiceUSB.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    private static String text(LanmeVexFree activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertMinutes(double expected, String shown, String contact) {
        // Finds the first "label: HH:MM:SS" in the combined text; on no match the assertion fails
        // and prints the shown text.
        Matcher m = Pattern.compile(contact + ": (\\d\\d):(\\d\\d):(\\d\\d)").matcher(shown);
        assertTrue(shown, m.find());
        // "13:41:30" gives 13 * 60 + 41 + 30 / 60.0 = 821.5 minutes, within 1.0 of an expected
        // 821.
        double minutes = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3)) / 60.0;
        assertEquals(shown, expected, minutes, 1.0);
    }
}
