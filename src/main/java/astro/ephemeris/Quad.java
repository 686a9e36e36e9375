/*
 * Plain holder of four package-visible doubles with no behaviour.
 */
package astro.ephemeris;

class Quad {

   double first;
   double second;
   double third;
   double fourth;

}
