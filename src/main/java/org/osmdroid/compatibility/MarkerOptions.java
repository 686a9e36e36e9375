/*
 * Chainable holder for a marker's icon, title and position, which OsmMapView.addMarker copies onto
 * a new Marker, skipping any null field.
 */
package org.osmdroid.compatibility;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

public class MarkerOptions {
    Drawable icon;
    String title;
    GeoPoint position;

    public MarkerOptions setIcon(Drawable drawable) {
        icon = drawable;
        return this;
    }

    public MarkerOptions setPosition(GeoPoint position) {
        this.position = position;
        return this;
    }

    public MarkerOptions setTitle(String title) {
        this.title = title;
        return this;
    }

}
