// Stand-in for Google Play services sign-in, which can't be had here: its options marker and change observer types.
package app.prefs;

public final class Prefs {
    public interface Data {
    }

    public interface Observer {
    }
}
