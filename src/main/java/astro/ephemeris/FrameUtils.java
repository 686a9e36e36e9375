/*
 * Computes a planet's position as seen from the Sun, as longitude, latitude and distance written
 * into a Vector3. fillPlanetVector is the only entry point. It sends code 3 through sumSeries over
 * the three Earth series, and codes 1, 2 and 4 to 8 through fromElements. fromElements solves
 * Kepler's equation from the elements table, rotates the orbit into the ecliptic, converts it to
 * polar form with CoordinateMath, and adds the giants' mutual perturbations. All tables are static
 * and only read, so no state is kept between calls.
 */
package astro.ephemeris;

/**
 * Heliocentric ecliptic position of a planet by body code (1 Mercury ... 8 Neptune), ecliptic and
 * equinox of date. The Earth (3) comes from the VSOP87 series as truncated by Meeus (appendix III),
 * good to about an arcsecond; the other planets from mean orbital elements with the main
 * perturbations of Jupiter, Saturn and Uranus, good to about an arcminute.
 */
public class FrameUtils {

   /**
    * The Earth's VSOP87 series: for each power of the time, rows of amplitude, phase and
    * frequency. L and B amplitudes are in 1e-8 radian, R in 1e-8 AU.
    */
   private static final double earthL[][][] = {
      {
         { 175347046, 0, 0 }, { 3341656, 4.6692568, 6283.0758500 }, { 34894, 4.62610, 12566.15170 },
         { 3497, 2.7441, 5753.3849 }, { 3418, 2.8289, 3.5231 }, { 3136, 3.6277, 77713.7715 },
         { 2676, 4.4181, 7860.4194 }, { 2343, 6.1352, 3930.2097 }, { 1324, 0.7425, 11506.7698 },
         { 1273, 2.0371, 529.6910 }, { 1199, 1.1096, 1577.3435 }, { 990, 5.233, 5884.927 },
         { 902, 2.045, 26.298 }, { 857, 3.508, 398.149 }, { 780, 1.179, 5223.694 },
         { 753, 2.533, 5507.553 }, { 505, 4.583, 18849.228 }, { 492, 4.205, 775.523 },
         { 357, 2.920, 0.067 }, { 317, 5.849, 11790.629 }, { 284, 1.899, 796.298 },
         { 271, 0.315, 10977.079 }, { 243, 0.345, 5486.778 }, { 206, 4.806, 2544.314 },
         { 205, 1.869, 5573.143 }, { 202, 2.458, 6069.777 }, { 156, 0.833, 213.299 },
         { 132, 3.411, 2942.463 }, { 126, 1.083, 20.775 }, { 115, 0.645, 0.980 },
         { 103, 0.636, 4694.003 }, { 102, 0.976, 15720.839 }, { 102, 4.267, 7.114 },
         { 99, 6.21, 2146.17 }, { 98, 0.68, 155.42 }, { 86, 5.98, 161000.69 },
         { 85, 1.30, 6275.96 }, { 85, 3.67, 71430.70 }, { 80, 1.81, 17260.15 },
         { 79, 3.04, 12036.46 }, { 75, 1.76, 5088.63 }, { 74, 3.50, 3154.69 },
         { 74, 4.68, 801.82 }, { 70, 0.83, 9437.76 }, { 62, 3.98, 8827.39 },
         { 61, 1.82, 7084.90 }, { 57, 2.78, 6286.60 }, { 56, 4.39, 14143.50 },
         { 56, 3.47, 6279.55 }, { 52, 0.19, 12139.55 }, { 52, 1.33, 1748.02 },
         { 51, 0.28, 5856.48 }, { 49, 0.49, 1194.45 }, { 41, 5.37, 8429.24 },
         { 41, 2.40, 19651.05 }, { 39, 6.17, 10447.39 }, { 37, 6.04, 10213.29 },
         { 37, 2.57, 1059.38 }, { 36, 1.71, 2352.87 }, { 36, 1.78, 6812.77 },
         { 33, 0.59, 17789.85 }, { 30, 0.44, 83996.85 }, { 30, 2.74, 1349.87 },
         { 25, 3.16, 4690.48 }
      }, {
         { 628331966747.0, 0, 0 }, { 206059, 2.678235, 6283.075850 }, { 4303, 2.6351, 12566.1517 },
         { 425, 1.590, 3.523 }, { 119, 5.796, 26.298 }, { 109, 2.966, 1577.344 },
         { 93, 2.59, 18849.23 }, { 72, 1.14, 529.69 }, { 68, 1.87, 398.15 },
         { 67, 4.41, 5507.55 }, { 59, 2.89, 5223.69 }, { 56, 2.17, 155.42 },
         { 45, 0.40, 796.30 }, { 36, 0.47, 775.52 }, { 29, 2.65, 7.11 },
         { 21, 5.34, 0.98 }, { 19, 1.85, 5486.78 }, { 19, 4.97, 213.30 },
         { 17, 2.99, 6275.96 }, { 16, 0.03, 2544.31 }, { 16, 1.43, 2146.17 },
         { 15, 1.21, 10977.08 }, { 12, 2.83, 1748.02 }, { 12, 3.26, 5088.63 },
         { 12, 5.27, 1194.45 }, { 12, 2.08, 4694.00 }, { 11, 0.77, 553.57 },
         { 10, 1.30, 6286.60 }, { 10, 4.24, 1349.87 }, { 9, 2.70, 242.73 },
         { 9, 5.64, 951.72 }, { 8, 5.30, 2352.87 }, { 6, 2.65, 9437.76 },
         { 6, 4.67, 4690.48 }
      }, {
         { 52919, 0, 0 }, { 8720, 1.0721, 6283.0758 }, { 309, 0.867, 12566.152 },
         { 27, 0.05, 3.52 }, { 16, 5.19, 26.30 }, { 16, 3.68, 155.42 },
         { 10, 0.76, 18849.23 }, { 9, 2.06, 77713.77 }, { 7, 0.83, 775.52 },
         { 5, 4.66, 1577.34 }, { 4, 1.03, 7.11 }, { 4, 3.44, 5573.14 },
         { 3, 5.14, 796.30 }, { 3, 6.05, 5507.55 }, { 3, 1.19, 242.73 },
         { 3, 6.12, 529.69 }, { 3, 0.31, 398.15 }, { 3, 2.28, 553.57 },
         { 2, 4.38, 5223.69 }, { 2, 3.75, 0.98 }
      }, {
         { 289, 5.844, 6283.076 }, { 35, 0, 0 }, { 17, 5.49, 12566.15 },
         { 3, 5.20, 155.42 }, { 1, 4.72, 3.52 }, { 1, 5.30, 18849.23 },
         { 1, 5.97, 242.73 }
      }, {
         { 114, 3.142, 0 }, { 8, 4.13, 6283.08 }, { 1, 3.84, 12566.15 }
      }, {
         { 1, 3.14, 0 }
      }
   };

   /**
    * Latitude series of the Earth, with only the tau^0 and tau^1 blocks. Its largest amplitude,
    * 280, is just 2.8e-6 radian, so latitude stays very near zero.
    */
   private static final double earthB[][][] = {
      {
         { 280, 3.199, 84334.662 }, { 102, 5.422, 5507.553 }, { 80, 3.88, 5223.69 },
         { 44, 3.70, 2352.87 }, { 32, 4.00, 1577.34 }
      }, {
         { 9, 3.90, 5507.55 }, { 6, 1.73, 5223.69 }
      }
   };

   /**
    * Radius series; its leading constant 100013989 alone gives about 1.0001 AU, and the periodic
    * rows vary the distance around it.
    */
   private static final double earthR[][][] = {
      {
         { 100013989, 0, 0 }, { 1670700, 3.0984635, 6283.0758500 }, { 13956, 3.05525, 12566.15170 },
         { 3084, 5.1985, 77713.7715 }, { 1628, 1.1739, 5753.3849 }, { 1576, 2.8469, 7860.4194 },
         { 925, 5.453, 11506.770 }, { 542, 4.564, 3930.210 }, { 472, 3.661, 5884.927 },
         { 346, 0.964, 5507.553 }, { 329, 5.900, 5223.694 }, { 307, 0.299, 5573.143 },
         { 243, 4.273, 11790.629 }, { 212, 5.847, 1577.344 }, { 186, 5.022, 10977.079 },
         { 175, 3.012, 18849.228 }, { 110, 5.055, 5486.778 }, { 98, 0.89, 6069.78 },
         { 86, 5.69, 15720.84 }, { 86, 1.27, 161000.69 }, { 65, 0.27, 17260.15 },
         { 63, 0.92, 529.69 }, { 57, 2.01, 83996.85 }, { 56, 5.24, 71430.70 },
         { 49, 3.25, 2544.31 }, { 47, 2.58, 775.52 }, { 45, 5.54, 9437.76 },
         { 43, 6.01, 6275.96 }, { 39, 5.36, 4694.00 }, { 38, 2.39, 8827.39 },
         { 37, 0.83, 19651.05 }, { 37, 4.90, 12139.55 }, { 36, 1.67, 12036.46 },
         { 35, 1.84, 2942.46 }, { 33, 0.24, 7084.90 }, { 32, 0.18, 5088.63 },
         { 32, 1.78, 398.15 }, { 28, 1.21, 6286.60 }, { 28, 1.90, 6279.55 },
         { 26, 4.59, 10447.39 }
      }, {
         { 103019, 1.107490, 6283.075850 }, { 1721, 1.0644, 12566.1517 }, { 702, 3.142, 0 },
         { 32, 1.02, 18849.23 }, { 31, 2.84, 5507.55 }, { 25, 1.32, 5223.69 },
         { 18, 1.42, 1577.34 }, { 10, 5.91, 10977.08 }, { 9, 1.42, 6275.96 },
         { 9, 0.27, 5486.78 }
      }, {
         { 4359, 5.7846, 6283.0758 }, { 124, 5.579, 12566.152 }, { 12, 3.14, 0 },
         { 9, 3.63, 77713.77 }, { 6, 1.87, 5573.14 }, { 3, 5.47, 18849.23 }
      }, {
         { 145, 4.273, 6283.076 }, { 7, 3.92, 12566.15 }
      }, {
         { 4, 2.56, 6283.08 }
      }
   };

   /**
    * Mean orbital elements of date for codes 1 to 8, each a value at JD 2451543.5 and its rate
    * per day: ascending node, inclination, argument of perihelion (degrees), semi-major axis (AU),
    * eccentricity, mean anomaly (degrees). The Earth's row is unused.
    */
   private static final double elements[][] = {
      { 48.3313, 3.24587e-5, 7.0047, 5.00e-8, 29.1241, 1.01444e-5, 0.387098, 0, 0.205635, 5.59e-10, 168.6562, 4.0923344368 },
      { 76.6799, 2.46590e-5, 3.3946, 2.75e-8, 54.8910, 1.38374e-5, 0.723330, 0, 0.006773, -1.302e-9, 48.0052, 1.6021302244 },
      { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
      { 49.5574, 2.11081e-5, 1.8497, -1.78e-8, 286.5016, 2.92961e-5, 1.523688, 0, 0.093405, 2.516e-9, 18.6021, 0.5240207766 },
      { 100.4542, 2.76854e-5, 1.3030, -1.557e-7, 273.8777, 1.64505e-5, 5.20256, 0, 0.048498, 4.469e-9, 19.8950, 0.0830853001 },
      { 113.6634, 2.38980e-5, 2.4886, -1.081e-7, 339.3939, 2.97661e-5, 9.55475, 0, 0.055546, -9.499e-9, 316.9670, 0.0334442282 },
      { 74.0005, 1.3978e-5, 0.7733, 1.9e-8, 96.6612, 3.0565e-5, 19.18171, -1.55e-8, 0.047318, 7.45e-9, 142.5905, 0.011725806 },
      { 131.7806, 3.0173e-5, 1.7700, -2.55e-7, 272.8461, -6.027e-6, 30.05826, 3.313e-8, 0.008606, 2.15e-9, 260.2471, 0.005995147 }
   };

   /**
    * Fills v with heliocentric longitude and latitude (radians) and radius vector (AU) of the
    * body at t Julian centuries from J2000.0 (dynamical time). Other codes leave v as it is.
    */
   static public void fillPlanetVector( Vector3 v, double t, int body ) {
      // The Earth is the one body computed from its own series; its row in the elements table
      // holds only zeros.
      if ( body == 3 ) {
         // VSOP87 counts time in millennia
         double tau = t / 10.0;
         // The series longitude grows by about 6283 radians per millennium, a thousand turns, so
         // it is reduced modulo 2*pi. Java's % keeps a negative sign for dates before J2000.0,
         // which is why 2*pi is added back.
         double l = sumSeries( earthL, tau ) % ( 2 * Math.PI );
         if ( l < 0.0 )
            l += 2 * Math.PI;
         v.setLongitude( l );
         // Latitude and radius are left unreduced, since latitude stays within microradians of
         // zero and radius near 1 AU.
         v.setLatitude( sumSeries( earthB, tau ) );
         v.setRadius( sumSeries( earthR, tau ) );
      } else if ( body >= 1 && body <= 8 ) {
         // Converts centuries from JD 2451545.0 into days from JD 2451543.5, the epoch of the
         // elements; for example, t = 0 gives d = 1.5.
         fromElements( v, 36525.0 * t + 1.5, body );
      }
   }

   /**
    * Adds up, for each block, the rows A*cos(B + C*tau), weights the k-th block by tau^k, and
    * scales the total out of 1e-8 units. An empty series yields 0.
    */
   private static double sumSeries( double series[][][], double tau ) {
      double sum = 0.0, power = 1.0;
      for ( double terms[][] : series ) {
         double part = 0.0;
         for ( double term[] : terms )
            part += term[0] * Math.cos( term[1] + term[2] * tau );
         // power holds tau^k for the k-th block, so the six blocks of earthL reach tau^5. At tau =
         // 0, every block after the first is multiplied by zero.
         sum += part * power;
         power *= tau;
      }
      return sum / 1e8;
   }

   /**
    * Kepler's equation for the mean elements, then the perturbations of Jupiter (5), Saturn (6) and
    * Uranus (7) by one another; d is in days from JD 2451543.5.
    */
   private static void fromElements( Vector3 v, double d, int body ) {
      // The row for code n is elements[n - 1]; each quantity is its value at the epoch plus its
      // daily rate times d.
      double el[] = elements[body - 1];
      double node = Math.toRadians( el[0] + el[1] * d );
      double incl = Math.toRadians( el[2] + el[3] * d );
      double peri = Math.toRadians( el[4] + el[5] * d );
      double a = el[6] + el[7] * d;
      double e = el[8] + el[9] * d;
      // Only the mean anomaly is reduced before conversion, because its rate makes it grow by many
      // turns; Mercury's 4.092 degrees a day passes 360 in about 88 days.
      double m = Math.toRadians( ( el[10] + el[11] * d ) % 360.0 );

      // Starting guess for the eccentric anomaly E, a second-order expansion in e, so the Newton
      // steps begin near the root.
      double ea = m + e * Math.sin( m ) * ( 1.0 + e * Math.cos( m ) );
      // A fixed count of Newton steps on E - e sin E - M = 0, with no test for convergence.
      for ( int i = 0; i < 10; i++ )
         ea -= ( ea - e * Math.sin( ea ) - m ) / ( 1.0 - e * Math.cos( ea ) );
      // Position in the orbit's own plane, with x pointing toward perihelion. Its length r is the
      // distance from the Sun, atan2 gives the true anomaly, and adding the argument of perihelion
      // gives the argument of latitude u.
      double xv = a * ( Math.cos( ea ) - e );
      double yv = a * Math.sqrt( 1.0 - e * e ) * Math.sin( ea );
      double r = Math.sqrt( xv * xv + yv * yv );
      double u = Math.atan2( yv, xv ) + peri;

      // Rotates by the inclination about the node line and by the node's longitude into ecliptic
      // x, y, z. With incl = 0, z is 0 and x, y reduce to r cos(node + u) and r sin(node + u).
      double xyz[] = {
         r * ( Math.cos( node ) * Math.cos( u ) - Math.sin( node ) * Math.sin( u ) * Math.cos( incl ) ),
         r * ( Math.sin( node ) * Math.cos( u ) + Math.cos( node ) * Math.sin( u ) * Math.cos( incl ) ),
         r * Math.sin( u ) * Math.sin( incl )
      };
      double polar[] = new double[3];
      // polar is read back as longitude, latitude and radius, in that order.
      CoordinateMath.rectangularToPolar( xyz, polar );

      // Mean anomalies of Jupiter, Saturn and Uranus (rows 4, 5, 6) for the same day. They are
      // left unreduced, since they only feed sines and cosines.
      double mj = Math.toRadians( elements[4][10] + elements[4][11] * d );
      double ms = Math.toRadians( elements[5][10] + elements[5][11] * d );
      double mu = Math.toRadians( elements[6][10] + elements[6][11] * d );
      // The corrections are in degrees and stay zero for Mercury, Venus, Mars and Neptune.
      double dl = 0.0, db = 0.0;
      if ( body == 5 ) {
         // The 2Mj - 5Ms argument, the great inequality, appears for both Jupiter and Saturn, with
         // amplitudes -0.332 and 0.812 degree of opposite sign.
         dl = -0.332 * Math.sin( 2 * mj - 5 * ms - Math.toRadians( 67.6 ) )
            - 0.056 * Math.sin( 2 * mj - 2 * ms + Math.toRadians( 21 ) )
            + 0.042 * Math.sin( 3 * mj - 5 * ms + Math.toRadians( 21 ) )
            - 0.036 * Math.sin( mj - 2 * ms )
            + 0.022 * Math.cos( mj - ms )
            + 0.023 * Math.sin( 2 * mj - 3 * ms + Math.toRadians( 52 ) )
            - 0.016 * Math.sin( mj - 5 * ms - Math.toRadians( 69 ) );
      } else if ( body == 6 ) {
         dl = 0.812 * Math.sin( 2 * mj - 5 * ms - Math.toRadians( 67.6 ) )
            - 0.229 * Math.cos( 2 * mj - 4 * ms - Math.toRadians( 2 ) )
            + 0.119 * Math.sin( mj - 2 * ms - Math.toRadians( 3 ) )
            + 0.046 * Math.sin( 2 * mj - 6 * ms - Math.toRadians( 69 ) )
            + 0.014 * Math.sin( mj - 3 * ms + Math.toRadians( 32 ) );
         // Saturn alone also gets a latitude correction, at most 0.038 degree in total.
         db = -0.020 * Math.cos( 2 * mj - 4 * ms - Math.toRadians( 2 ) )
            + 0.018 * Math.sin( 2 * mj - 6 * ms - Math.toRadians( 49 ) );
      } else if ( body == 7 ) {
         // Uranus's longitude correction depends on the Saturn and Jupiter anomalies, with terms
         // of at most 0.040 degree.
         dl = 0.040 * Math.sin( ms - 2 * mu + Math.toRadians( 6 ) )
            + 0.035 * Math.sin( ms - 3 * mu + Math.toRadians( 33 ) )
            - 0.015 * Math.sin( mj - mu + Math.toRadians( 20 ) );
      }
      // The corrections are converted from degrees and added to the Kepler position; the radius is
      // never corrected.
      v.setLongitude( polar[0] + Math.toRadians( dl ) );
      v.setLatitude( polar[1] + Math.toRadians( db ) );
      v.setRadius( polar[2] );
   }
}
