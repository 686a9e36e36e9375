/*
 * Chainable holder for a polyline's points, width, color and flags, read field by field by
 * OsmMapView.addPolyline, which skips a zero width and a zero color.
 */
package org.osmdroid.compatibility;

import org.osmdroid.util.GeoPoint;

import java.util.List;

public class PolylineOptions {
    List<GeoPoint> points;
    float width;
    int color;
    /**
     * addPolyline passes visible to setGeodesic and geodesic to wrapAround; geodesic starts false
     * and only setGeodesic sets it.
     */
    boolean visible = true;
    boolean geodesic = false;

    public PolylineOptions setPoints(List<GeoPoint> points) {
        this.points = points;
        return this;
    }

    public PolylineOptions setColor(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public PolylineOptions setGeodesic() {
        geodesic = true;
        return this;
    }

    public PolylineOptions setWidth(float width) {
        this.width = width;
        return this;
    }
}
