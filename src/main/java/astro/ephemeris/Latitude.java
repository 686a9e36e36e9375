/*
 * Mutable holder of one latitude in degrees, with no range check.
 */
package astro.ephemeris;

/**
 * A geographic latitude in degrees, north positive.
 */
public class Latitude {

   public double degrees;

   public Latitude( double degrees ) {
      this.degrees = degrees;
   }
}
