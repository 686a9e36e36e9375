// Stand-in for Google Play services sign-in, which can't be had here: the builder of its sign-in options (only null is passed).
package app.settings;

public final class SettingsBuilder {
}
