/*
 * Static helpers that turn a Julian Date into the quantities used elsewhere: centuries from
 * J2000.0, Greenwich mean sidereal time, and the ecliptic's mean obliquity.
 */
package astro.ephemeris;

/**
 * Time and Earth-orientation helpers (Meeus, Astronomical Algorithms, ch. 12 and 22). Angles are
 * in radians.
 */
public class AstroMath {

   /**
    * Julian centuries of 36525 days from J2000.0 (JD 2451545.0).
    */
   static public double julianCenturies( double jd ) {
      return ( jd - 2451545.0 ) / 36525.0;
   }

   /**
    * Mean sidereal time at Greenwich (Meeus 12.4), in 0..2*pi.
    */
   static public double siderealTime( double jd ) {
      double t = julianCenturies( jd );
      double theta = 280.46061837 + 360.98564736629 * ( jd - 2451545.0 )
         + 0.000387933 * t * t - t * t * t / 38710000.0;
      // Java's % keeps the sign of the dividend, so dates before the epoch give a negative
      // remainder that is lifted by 360. At JD 2451545.0, t is 0 and theta is 280.46061837
      // degrees.
      theta %= 360.0;
      if ( theta < 0.0 )
         theta += 360.0;
      return Math.toRadians( theta );
   }

   /**
    * Mean obliquity of the ecliptic (Meeus 22.2) for t Julian centuries from J2000.0.
    */
   static public double obliquity( double t ) {
      double seconds = 21.448 - 46.8150 * t - 0.00059 * t * t + 0.001813 * t * t * t;
      // At t = 0 the seconds term is 21.448, giving 23 degrees 26 minutes 21.448 seconds.
      return Math.toRadians( 23.0 + 26.0 / 60.0 + seconds / 3600.0 );
   }

   /**
    * Whole hours as a fraction of a day.
    */
   static public double hourStep( int hours ) {
      return hours / 24.0;
   }
}
