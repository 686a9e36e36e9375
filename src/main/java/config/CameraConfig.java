package config;

/** Logging switches of the PTP camera code; both are off in a normal run. */
public class CameraConfig {
    /** Logs the session's property set-up (PtpSessionExtended). */
    public static boolean enabled = false;
    /** Logs the property tables (PtpSettings) and every PTP container sent and received. */
    public static boolean debug = false;
}
