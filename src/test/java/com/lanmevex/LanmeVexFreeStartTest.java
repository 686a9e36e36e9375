package com.lanmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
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

/** The start: the launcher comes up with its service and shows the selected eclipse at a set place. */
@RunWith(RobolectricTestRunner.class)
public class LanmeVexFreeStartTest {

    @Test
    public void launcherShowsContactTimesForTheSetPlace() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        int row = 0;
        while (EphemerisTable.get(row, 0) < 2460409.0) row++; // 2024-04-08
        // The main screen keeps its settings under this name.
        app.getSharedPreferences("LanmeVexSettings", 0).edit()
                .putInt("eclipseNumber", row).putLong("lastCall", System.currentTimeMillis())
                .putBoolean("useGPSPosition", false)
                .putFloat("geoLocation.lat", 32.7767f).putFloat("geoLocation.long", -96.797f)
                .putString("geoLocation.name", "Dallas").putFloat("timeZone", -5f).commit();

        ActivityController<LanmeVexFree> controller = Robolectric.buildActivity(LanmeVexFree.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(EclipseServiceUSB.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(EclipseServiceUSB.class, started).create().startCommand(0, 1);
        // The screen refreshes on the 1-second timer, whose thread runs in real time.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }

        LanmeVexFree activity = controller.get();
        assertTrue(text(activity, R.id.locText).contains("Dallas"));
        assertTrue(text(activity, R.id.headText).contains("2024 - 04 - 08"));
        // Local times (UTC-5) of C1 to C4 at Dallas, within a minute.
        String shown = text(activity, R.id.midText) + "\n" + text(activity, R.id.c2Text);
        assertMinutes(12 * 60 + 23.5, shown, "C1");
        assertMinutes(13 * 60 + 41, shown, "C2");
        assertMinutes(13 * 60 + 45, shown, "C3");
        assertMinutes(15 * 60 + 2.5, shown, "C4");
        controller.pause().stop().destroy();
    }

    private static String text(LanmeVexFree activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertMinutes(double expected, String shown, String contact) {
        Matcher m = Pattern.compile(contact + ": (\\d\\d):(\\d\\d):(\\d\\d)").matcher(shown);
        assertTrue(shown, m.find());
        double minutes = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3)) / 60.0;
        assertEquals(shown, expected, minutes, 1.0);
    }
}
