/*
 * Callback through which a tapped line reports itself and the tapped point, so the receiver can
 * open an info window there.
 */
package app.overlay.core;

import org.osmdroid.util.GeoPoint;

import app.overlay.PolylineOverlay;

/**
 * Told by PolylineOverlay.fireTap which line was tapped and where, with the pixel offset for an
 * info window opened there (the line passes 0, 0).
 */
public interface TapListener {
    void onTap(PolylineOverlay line, GeoPoint point, int offsetX, int offsetY);
}
