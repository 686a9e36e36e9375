/*
 * Immutable row of seven values set once by the constructor; first and second hold the
 * coefficients, in days, of the same term for two different phases.
 */
package astro.ephemeris;

/**
 * One row of the lunar phase corrections (Meeus ch. 49): the power of the eccentricity factor E,
 * multiples of M, M', F and Omega, and the coefficient in days for each of two phases.
 */
class PlanetTerm {

   final int e, m, mPrime, f, omega;
   final double first, second;

   PlanetTerm( int e, int m, int mPrime, int f, int omega, double first, double second ) {
      this.e = e;
      this.m = m;
      this.mPrime = mPrime;
      this.f = f;
      this.omega = omega;
      this.first = first;
      this.second = second;
   }
}
