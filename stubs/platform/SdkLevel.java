// Stand-in for the Google Mobile Ads SDK, which can't be had here: its platform-level check (every level here is supported).
package platform;

public final class SdkLevel {
    public static boolean isSupported() {
        return true;
    }
}
