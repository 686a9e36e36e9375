// Stand-in for Google Maps: where the camera looks (target, zoom, tilt, bearing), made with
// its Builder.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Keeps values as given; Google Maps rejects a null target or a tilt outside 0–90 and wraps
     * the bearing.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder target(LatLng location) {
            target = location;
            return this;
        }

        public Builder zoom(float level) {
            zoom = level;
            return this;
        }

        public Builder bearing(float degrees) {
            bearing = degrees;
            return this;
        }

        public Builder tilt(float degrees) {
            tilt = degrees;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
