/*
 * Points InfraredTransmitter at a command file in the app's files folder and checks its return
 * codes: before the file exists, for a known command, and for an unknown one. The shadow of
 * ConsumerIrManager records the frequency and pattern of the last transmit so the test can inspect
 * them.
 */
package app.astro2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.ConsumerIrManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InfraredTransmitterTest.ShadowConsumerIrManager.class)
public class InfraredTransmitterTest {

    /** Robolectric 4.18.1 has no shadow of the IR emitter: this one keeps what was sent. */
    @Implements(ConsumerIrManager.class)
    public static class ShadowConsumerIrManager {
        /**
         * Static so the test reads what the last transmit received.
         */
        static int frequency;
        static int[] pattern;

        /**
         * Creating the manager does nothing in the shadow.
         */
        @Implementation
        protected void __constructor__(Context context) {
        }

        @Implementation
        protected void transmit(int carrierFrequency, int[] pattern) {
            frequency = carrierFrequency;
            ShadowConsumerIrManager.pattern = pattern;
        }
    }

    @Test
    public void sendsNamedCommandFromFileAndReportsErrors() {
        Context context = RuntimeEnvironment.getApplication();
        // The path is set before any file is written, so the first call finds no file, and the
        // test expects 3.
        InfraredTransmitter.commandsFilePath = context.getFilesDir() + "/ircommands.csv";
        assertEquals(3, InfraredTransmitter.transmitFromContext(context, "shutter"));

        // Each line holds name;frequency;pattern of space-separated integers. "focus" has an empty
        // frequency, and "Shutter" must still match the lower-case request.
        FileUtils.writeFile("focus;;100 50\nShutter;40000;2000 27830 390 1580 410 3580\n", InfraredTransmitter.commandsFilePath);
        // 0 on success; the pattern is passed through as integers in file order.
        assertEquals(0, InfraredTransmitter.transmitFromContext(context, "shutter"));
        assertEquals(40000, ShadowConsumerIrManager.frequency);
        assertArrayEquals(new int[] {2000, 27830, 390, 1580, 410, 3580}, ShadowConsumerIrManager.pattern);

        // A name absent from the file gives 2.
        assertEquals(2, InfraredTransmitter.transmitFromContext(context, "zoom"));
    }
}
