/*
 * Builds lookup tables, once at class load, that turn the camera's shutter speed, aperture and ISO
 * value codes into display names, and turns property numbers into names. The static block fills
 * each map from an ordered name list with the shared fill rule, then adds the special codes for
 * Bulb and Auto. getPropertyName indexes a fixed array and falls back to a hex label.
 */
package ptp;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the values the legacy (EOS) session's shutter speed, aperture and ISO properties take.
 * Their codes step by eighths of a stop: a full stop is 8, the thirds between are +3 and +5.
 * Times of 0.3 s and more are written with " for the decimal point (1"3 is 1.3 s, 30" is 30 s).
 */
public class PtpNames {
    /**
     * Keyed by the camera's value code. Filled once in the static block below.
     */
    public static final Map<Integer, String> shutterSpeedStrings = new HashMap<>();
    public static final Map<Integer, String> apertureStrings = new HashMap<>();
    public static final Map<Integer, String> isoStrings = new HashMap<>();

    /**
     * Ordered from slowest to fastest, so codes grow as the exposure gets shorter.
     */
    private static final String[] shutterThirds = {"30\"", "25\"", "20\"", "15\"", "13\"", "10\"", "8\"", "6\"",
            "5\"", "4\"", "3\"2", "2\"5", "2\"", "1\"6", "1\"3", "1\"", "0\"8", "0\"6", "0\"5", "0\"4", "0\"3",
            "1/4", "1/5", "1/6", "1/8", "1/10", "1/13", "1/15", "1/20", "1/25", "1/30", "1/40", "1/50", "1/60",
            "1/80", "1/100", "1/125", "1/160", "1/200", "1/250", "1/320", "1/400", "1/500", "1/640", "1/800",
            "1/1000", "1/1250", "1/1600", "1/2000", "1/2500", "1/3200", "1/4000", "1/5000", "1/6400", "1/8000"};
    private static final String[] apertureThirds = {"1.0", "1.1", "1.2", "1.4", "1.6", "1.8", "2.0", "2.2", "2.5",
            "2.8", "3.2", "3.5", "4.0", "4.5", "5.0", "5.6", "6.3", "7.1", "8.0", "9.0", "10", "11", "13", "14",
            "16", "18", "20", "22", "25", "29", "32"};
    private static final String[] isoThirds = {"50", "64", "80", "100", "125", "160", "200", "250", "320", "400",
            "500", "640", "800", "1000", "1250", "1600", "2000", "2500", "3200", "4000", "5000", "6400", "8000",
            "10000", "12800"};
    /**
     * Indexed by property number; an empty string marks a number that has no name.
     */
    private static final String[] propertyNames = {"", "ShutterSpeed", "Aperture", "IsoSpeed", "WhiteBalance",
            "ExposureMode", "BatteryLevel", "", "", "FocusMode", "", "MeteringMode", "", "", "", "",
            "ExposureCompensation"};

    static {
        fill(shutterSpeedStrings, 0x10, shutterThirds);
        // 0x0C lies below the first timed code 0x10, so Bulb never overwrites a speed.
        shutterSpeedStrings.put(0x0C, "Bulb");
        fill(apertureStrings, 0x08, apertureThirds);
        fill(isoStrings, 0x40, isoThirds);
        // 0 lies below the first ISO code 0x40, so Auto never collides with a listed value.
        isoStrings.put(0, "Auto");
    }

    private static void fill(Map<Integer, String> map, int firstCode, String[] thirds) {
        final int[] step = {0, 3, 5};
        for (int i = 0; i < thirds.length; i++) {
            // Each group of three names shares one full stop of 8, offset by 0, 3 or 5. For
            // shutter speed, starting at 0x10, this gives 30" 0x10, 25" 0x13, 20" 0x15, 15" 0x18
            // and 13" 0x1B. For ISO, starting at 0x40, it gives 50 0x40, 64 0x43, 80 0x45 and 100
            // 0x48.
            map.put(firstCode + 8 * (i / 3) + step[i % 3], thirds[i]);
        }
    }

    /** Name of a session property number (1 shutter speed, 2 aperture, 3 ISO, 16 exposure compensation...). */
    public static String getPropertyName(int property) {
        // Number 0, numbers past the array and empty slots all fall through. For example, 16 gives
        // "ExposureCompensation", while 7 and 17 give "Property 0x0007" and "Property 0x0011".
        if (property > 0 && property < propertyNames.length && !propertyNames[property].isEmpty()) {
            return propertyNames[property];
        }
        return String.format("Property 0x%04X", property);
    }
}
