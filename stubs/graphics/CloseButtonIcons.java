// Stand-in for the Google Mobile Ads SDK, which can't be had here: the ids of its close-button icons, which it ships in its own resources (none here).
package graphics;

public final class CloseButtonIcons {
    public static int white;
    public static int black;
}
