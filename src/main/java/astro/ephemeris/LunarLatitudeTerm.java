/*
 * Immutable row read by MoonPosition, which forms d*D + m*M + mPrime*M' + f*F from it and weights
 * sigmaB by E to the power |m|.
 */
package astro.ephemeris;

/**
 * One row of the Moon's latitude series: multiples of D, M, M' and F, and the sine coefficient
 * (1e-6 degree).
 */
class LunarLatitudeTerm {

   final int d, m, mPrime, f;
   final long sigmaB;

   LunarLatitudeTerm( int d, int m, int mPrime, int f, long sigmaB ) {
      this.d = d;
      this.m = m;
      this.mPrime = mPrime;
      this.f = f;
      this.sigmaB = sigmaB;
   }
}
