/*
 * Immutable row read by MoonPosition. One argument feeds sigmaL through its sine and sigmaR
 * through its cosine, both scaled by E^|m| so that terms in the Sun's anomaly shrink as the
 * eccentricity falls.
 */
package astro.ephemeris;

/**
 * One row of the Moon's longitude and distance series: multiples of D, M, M' and F, and the sine
 * coefficient of longitude (1e-6 degree) and cosine coefficient of distance (1e-3 km).
 */
class LunarTerm {

   final int d, m, mPrime, f;
   final long sigmaL, sigmaR;

   LunarTerm( int d, int m, int mPrime, int f, long sigmaL, long sigmaR ) {
      this.d = d;
      this.m = m;
      this.mPrime = mPrime;
      this.f = f;
      this.sigmaL = sigmaL;
      this.sigmaR = sigmaR;
   }
}
