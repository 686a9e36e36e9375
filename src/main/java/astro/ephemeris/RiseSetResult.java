/*
 * Mutable holder of three day fractions set by one constructor call; each must be checked against
 * -1 before it is used as a time.
 */
package astro.ephemeris;

/**
 * Rise, set and transit of a body as fractions of a day after the day's start; -1 marks a crossing
 * that was not found.
 */
public class RiseSetResult {

   public double riseCrossing;
   public double setCrossing;
   public double transitCrossing;

   public RiseSetResult( double rise, double set, double transit ) {
      riseCrossing = rise;
      setCrossing = set;
      transitCrossing = transit;
   }
}
