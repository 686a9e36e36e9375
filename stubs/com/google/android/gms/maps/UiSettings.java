// Stand-in for Google Maps: the map's on-screen controls, kept as flags.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean zoomControlsEnabled;
    public boolean mapToolbarEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
