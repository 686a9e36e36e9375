/*
 * Both views share one three-element array, so setLongitude changes what getX returns. The array
 * constructor copies only the first three entries of its argument, which must therefore hold at
 * least three values.
 */
package astro.ephemeris;

/**
 * Three components, read either as rectangular x, y, z or as polar longitude, latitude, radius
 * (radians and the body's distance unit), in the order rectangularToPolar writes them.
 */
public class Vector3 {

   private double
      v[] = new double[3];

   /**
    * All three components start at zero.
    */
   public Vector3() {
   }

   public Vector3( double values[] ) {
      v[0] = values[0];
      v[1] = values[1];
      v[2] = values[2];
   }

   public double getX() { return v[0]; }
   public double getY() { return v[1]; }
   public double getZ() { return v[2]; }

   public double getLongitude() { return v[0]; }
   public double getLatitude() { return v[1]; }
   public double getRadius() { return v[2]; }

   public void setLongitude( double longitude ) { v[0] = longitude; }
   public void setLatitude( double latitude ) { v[1] = latitude; }
   public void setRadius( double radius ) { v[2] = radius; }
}
