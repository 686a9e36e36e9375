package app.overlay;

import org.osmdroid.util.GeoPoint;

/**
 * Setters return this for chaining. setStart keeps a copy, so later changes to the passed point do
 * not reach the builder.
 */
public class OptionsBuilder {
  public float alpha;
  public CopiedGeoPoint start;
  public float width;
  public float offset = 0.0F;

  public OptionsBuilder setOffset(float offset) {
    this.offset = offset;
    return this;
  }

  public OptionsBuilder setStart(GeoPoint start) {
    this.start = new CopiedGeoPoint(start);
    return this;
  }

  public OptionsBuilder setAlpha(float alpha) {
    this.alpha = alpha;
    return this;
  }

  public OptionsBuilder setWidth(float width) {
    this.width = width;
    return this;
  }

}
