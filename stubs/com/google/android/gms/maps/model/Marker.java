// Stand-in for Google Maps: a marker on the in-memory map; remove() takes it off that map.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Unlike Google Maps' Marker, position, anchor and icon cannot change after creation here.
 */
public final class Marker {
    private final List<Marker> owner;
    private final LatLng position;
    private String title;
    public final float anchorU;
    public final float anchorV;
    public final BitmapDescriptor icon;

    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        icon = options.icon;
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String text) {
        title = text;
    }
}
