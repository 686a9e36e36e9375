/*
 * Tests ActionList parsing and EclipseService action ticks using static fixed times and a
 * temporary folder. The first test writes an actions file with times relative to the contacts,
 * sorts it, and checks types, absolute times, parameters and the index. The other two set the
 * service's static clock and log file, add actions directly, and check that a CLEAR or a failing
 * action does not stop later actions from running and being logged.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionListTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsActionsFileAndOrdersItByTime() throws Exception {
        // A static array: index 0 is maximum and 1 to 4 are the contacts, as the expected times
        // show (MAX uses c[0], C1 uses c[1]). Values are Julian days.
        double[] c = EclipseService.contactTimes;
        c[0] = 2460409.28;
        c[1] = c[0] - 0.05;
        c[2] = c[0] - 0.002;
        c[3] = c[0] + 0.002;
        c[4] = c[0] + 0.05;
        // With deltaT at 0, the expected times need no offset.
        EclipseService.deltaT = 0;
        File csv = folder.newFile("actions.csv");
        FileWriter w = new FileWriter(csv);
        w.write("# contact;time;type;args\n"
                + "C3;00:00:10;SHOW;after third\n"
                + "MAX;0;SPEAK;maximum;en\n"
                + "C4;01:00;CLEAR;C2\n"
                + "C1;-00:01:00;LOG;before first\n");
        w.close();

        ActionList list = new ActionList(0, null);
        // An empty string means the file was read without errors.
        assertEquals("", list.readActionsFile(csv.getPath()));
        list.currentIndex = 0; // the SHOW action, first in the file
        // Sorting moves SHOW from index 0 to 2.
        list.sortActions();

        // One second, expressed in days.
        double second = 1.0 / 86400.0;
        // In sorted order these are LOG 17, SPEAK 9, SHOW 11 and CLEAR 20. "-00:01:00" puts LOG 60
        // s before C1, and the two-field "01:00" on C4 reads as 60 s.
        int[] types = {17, 9, 11, 20};
        double[] times = {c[1] - 60 * second, c[0], c[3] + 10 * second, c[4] + 60 * second};
        for (int i = 0; i < 4; i++) {
            assertEquals(types[i], list.actions.get(i).type);
            assertEquals(times[i], list.actions.get(i).time, 1e-9);
        }
        // The CLEAR argument "C2" is stored as "2".
        assertEquals("2", list.actions.get(3).param);
        // The index follows the action it pointed to.
        assertEquals(2, list.currentIndex);
        // maxTime is the latest action time, here C4 plus 60 s.
        assertEquals(times[3], list.maxTime, 1e-9);
    }

    /** The service clock without offsets, a fresh log file; returns the current time. */
    private double startClock() throws Exception {
        EclipseService.simulationOffset = 0;
        EclipseService.clockCorrection = 0;
        // A new file on each call, so readLog sees only this test's lines.
        EclipseService.logFileName = folder.newFile("log.txt").getPath();
        return EclipseService.currentTime();
    }

    /** A service whose actions list is the given one, from its first action, at the given time. */
    private static EclipseService serviceAt(ActionList list, double now) {
        EclipseService.actionsList = list;
        list.currentIndex = 0;
        // currentJd is set so the service sees "now" at the chosen time.
        EclipseService.currentJd = now;
        // Only creates the instance; its lifecycle methods are not called here.
        return Robolectric.buildService(EclipseService.class).get();
    }

    private static String readLog() throws Exception {
        return new String(Files.readAllBytes(new File(EclipseService.logFileName).toPath()));
    }

    @Test
    public void actionAfterClearRuns() throws Exception {
        double now = startClock(), second = 1.0 / 86400.0;
        ActionList list = new ActionList(0, null);
        // Already due, one second before now.
        list.addAction(now - second, 20, 2, "3"); // CLEAR C3
        list.addAction(now + 60 * second, 17, 2, "after clear");
        EclipseService service = serviceAt(list, now);
        service.checkActionsList(); // the CLEAR runs
        // Moves the clock 61 s on, past the LOG due at 60 s.
        EclipseService.currentJd = now + 61 * second;
        service.checkActionsList();
        String log = readLog();
        // The log text is the failure message, so a failing test shows what was written.
        assertTrue(log, log.contains("LOG;after clear"));
    }

    @Test
    public void actionAfterFailedActionRuns() throws Exception {
        double now = startClock(), second = 1.0 / 86400.0;
        ActionList list = new ActionList(0, null);
        list.addAction(now - 2 * second, 17, 2, null); // a LOG without its argument fails
        list.addAction(now - second, 17, 2, "after failure");
        EclipseService service = serviceAt(list, now);
        // Run on its own daemon thread with a bounded join, so a hanging tick fails the test
        // instead of blocking it.
        Thread tick = new Thread(service::checkActionsList);
        tick.setDaemon(true);
        tick.start();
        tick.join(10000);
        assertFalse("the tick ends", tick.isAlive());
        // Index 2 means both actions were consumed, the failing one included.
        assertEquals(2, list.currentIndex);
        String log = readLog();
        assertTrue(log, log.contains("LOG;after failure"));
    }
}
