/*
 * Sums the periodic terms of LunarTables around the Moon's mean longitude to get its longitude,
 * latitude and distance. calculate evaluates five fundamental arguments with polynomial, adds
 * every longitude-and-distance term and every latitude term, then the fixed extra terms, and
 * writes the result into the Vector3 passed in. No state is kept, so one instance can serve any
 * number of calls.
 */
package astro.ephemeris;

/**
 * The Moon's geocentric ecliptic position (Meeus ch. 47) from the series in LunarTables: mean
 * equinox of date, no nutation.
 */
public class MoonPosition {

   /**
    * Fills out with longitude and latitude in radians and distance in km, for t Julian centuries
    * from J2000.0 (dynamical time).
    */
   public void calculate( Vector3 out, double t ) throws EphemerisException {
      // L' stays in degrees because the longitude sum is added to it in degrees; lp is its radian
      // copy, used for the extra terms.
      double lPrime = polynomial( LunarTables.meanLongitudeMoon, t );
      double d = Math.toRadians( polynomial( LunarTables.meanElongationMoon, t ) );
      double m = Math.toRadians( polynomial( LunarTables.sunMeanAnomaly, t ) );
      double mPrime = Math.toRadians( polynomial( LunarTables.moonMeanAnomaly, t ) );
      double f = Math.toRadians( polynomial( LunarTables.moonArgLatitude, t ) );
      // action of Venus, of Jupiter, and of the flattening of the Earth
      double a1 = Math.toRadians( 119.75 + 131.849 * t );
      double a2 = Math.toRadians( 53.09 + 479264.290 * t );
      double a3 = Math.toRadians( 313.45 + 481266.484 * t );
      // the decreasing eccentricity of the Earth's orbit
      double e = 1.0 - 0.002516 * t - 0.0000074 * t * t;
      double lp = Math.toRadians( lPrime );

      double sumL = 0.0, sumR = 0.0, sumB = 0.0;
      for ( LunarTerm term : LunarTables.lonDistTerms ) {
         double arg = term.d * d + term.m * m + term.mPrime * mPrime + term.f * f;
         // A term with m = 1 or -1 is scaled by E, and one with m = 2 by E squared; at t = 0, E is
         // 1 and nothing changes.
         double factor = Math.pow( e, Math.abs( term.m ) );
         sumL += factor * term.sigmaL * Math.sin( arg );
         sumR += factor * term.sigmaR * Math.cos( arg );
      }
      for ( LunarLatitudeTerm term : LunarTables.latTerms ) {
         double arg = term.d * d + term.m * m + term.mPrime * mPrime + term.f * f;
         sumB += Math.pow( e, Math.abs( term.m ) ) * term.sigmaB * Math.sin( arg );
      }
      sumL += 3958.0 * Math.sin( a1 ) + 1962.0 * Math.sin( lp - f ) + 318.0 * Math.sin( a2 );
      sumB += -2235.0 * Math.sin( lp ) + 382.0 * Math.sin( a3 ) + 175.0 * Math.sin( a1 - f )
         + 175.0 * Math.sin( a1 + f ) + 127.0 * Math.sin( lp - mPrime ) - 115.0 * Math.sin( lp + mPrime );

      // sumL is in 1e-6 degree, so dividing by 1e6 gives degrees. Both polynomial and this % can
      // leave a negative remainder, hence the add-back of 360.
      double lambda = ( lPrime + sumL / 1e6 ) % 360.0;
      if ( lambda < 0.0 )
         lambda += 360.0;
      out.setLongitude( Math.toRadians( lambda ) );
      out.setLatitude( Math.toRadians( sumB / 1e6 ) );
      // sumR is in 1e-3 km, so dividing by 1000 gives kilometres, which are added to the fixed
      // base distance.
      out.setRadius( 385000.56 + sumR / 1000.0 );
   }

   /**
    * Degrees from coefficients in rising powers of t.
    */
   private static double polynomial( double c[], double t ) {
      // Horner's rule from the highest power down, so coefficients {a, b, c} give a + b t + c t^2.
      // The remainder keeps the sign of the sum and lies in (-360, 360).
      double sum = 0.0;
      for ( int i = c.length - 1; i >= 0; i-- )
         sum = sum * t + c[i];
      return sum % 360.0;
   }
}
