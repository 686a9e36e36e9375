/*
 * Mutable holder of one longitude in degrees, with no range check.
 */
package astro.ephemeris;

/**
 * A geographic longitude in degrees, east positive.
 */
public class Longitude {

   public double degrees;

   public Longitude( double degrees ) {
      this.degrees = degrees;
   }
}
