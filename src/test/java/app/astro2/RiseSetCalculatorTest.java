/*
 * Compares the Sun's rise, set and transit from RiseSetCalculator for one place and local day with
 * reference times, to within 20 s.
 */
package app.astro2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RiseSetCalculatorTest {

    @Test
    public void sunRiseSetAndTransit() {
        // Dallas (32.7767 N, 96.7970 W) on 2024 April 8, local day of UTC-5. Reference times from
        // PyEphem 4.1.4 (libastro: full VSOP87, its own rise/set search), the Sun's centre at
        // -0 50' with no refraction model: rise 12:05:27 UT, transit 18:28:49, set 00:52:43 on
        // April 9. Tolerance 20 s.
        double[] times = new double[3];
        // Arguments are the Julian day of the local day, the UTC offset in hours, the place, and
        // the output array. From the assertions, the output holds rise, set and transit, in that
        // order.
        RiseSetCalculator.riseSetTimes(2460409.25, -5.0, new GeoCoordinate(32.7767, -96.7970), times);
        // 20 s expressed in days.
        double tolerance = 20.0 / 86400.0;
        assertEquals(2460409.003782, times[0], tolerance);
        assertEquals(2460409.536606, times[1], tolerance);
        assertEquals(2460409.270012, times[2], tolerance);
    }
}
