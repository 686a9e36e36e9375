package app.overlay;

import org.osmdroid.util.GeoPoint;

/**
 * Setters return this for chaining. setTarget keeps a copy, so later changes to the passed point do
 * not reach the builder.
 */
public class OptionsBuilder {
  public float bearing;
  public CopiedGeoPoint target;
  public float zoom;
  public float tilt = 0.0F;

  public OptionsBuilder setTilt(float tilt) {
    this.tilt = tilt;
    return this;
  }

  public OptionsBuilder setTarget(GeoPoint target) {
    this.target = new CopiedGeoPoint(target);
    return this;
  }

  public OptionsBuilder setBearing(float bearing) {
    this.bearing = bearing;
    return this;
  }

  public OptionsBuilder setZoom(float zoom) {
    this.zoom = zoom;
    return this;
  }

}
