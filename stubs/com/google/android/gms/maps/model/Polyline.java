// Stand-in for Google Maps: a line on the in-memory map, holding a copy of its points.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    public final List<LatLng> points;
    public final float width;
    public final int color;
    public final boolean geodesic;

    public Polyline(PolylineOptions options) {
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
        geodesic = options.geodesic;
    }

    public void setPoints(List<LatLng> latLngs) {
        points.clear();
        points.addAll(latLngs);
    }
}
