/*
 * Checks how PtpSettings packs a shutter speed in seconds as a numerator and denominator when the
 * camera has reported no speeds. The sent value is caught through an overriding setProperty.
 */
package ptp;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PtpSettingsTest {

    @Test
    public void decimalSecondsKeepTheirOwnPackedShutterSpeed() {
        // Copied so the shared static map can be emptied for the test and refilled at the end.
        Map<Integer, Double> reported = new HashMap<>(PtpSettings.shutterSpeedMap);
        PtpSettings.shutterSpeedMap.clear();
        final int[] sent = new int[1];
        PtpSessionExtended camera = new PtpSessionExtended(null, null, null, null) {
            @Override
            public void setProperty(int property, int value) {
                sent[0] = value;
            }
        };

        // With no speeds reported by the camera, 1.3 s is sent as 13/10 (numerator in the upper 16 bits).
        PtpSettings.setShutterSpeed(camera, 1.3);
        // 13 << 16 is 851,968; adding 10 gives 851,978.
        assertEquals((13 << 16) + 10, sent[0]);
        PtpSettings.setShutterSpeed(camera, 1.0);
        assertEquals((1 << 16) + 1, sent[0]);

        PtpSettings.shutterSpeedMap.putAll(reported);
    }
}
