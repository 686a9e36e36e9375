/*
 * Converts between rectangular xyz arrays and polar arrays ordered longitude, latitude, radius,
 * and rotates a vector about one axis in place; every method writes its result into a
 * caller-supplied array of at least three entries.
 */
package astro.ephemeris;

public class CoordinateMath {

   static public void rectangularToPolar( double xyz[], double polar[] ) {

      polar[0] = Math.atan2( xyz[1], xyz[0] );
      polar[1] = Math.atan2( xyz[2], Math.sqrt( xyz[0]*xyz[0] + xyz[1]*xyz[1] ) );
      polar[2] = Math.sqrt( xyz[0]*xyz[0] + xyz[1]*xyz[1] + xyz[2]*xyz[2] );
   }

   static public void polarToRectangular( double xyz[], double longitude,
                  double latitude, double radius ) {
      double cosl;

      cosl = Math.cos( latitude );
      xyz[0] = cosl * Math.cos( longitude )  * radius;
      xyz[1] = cosl * Math.sin( longitude ) * radius;
      xyz[2] = Math.sin( latitude ) * radius;
   }

   static public void rotateAxis( double xyz[], double angle, int axis ) {
      double b1, b2, cc, ss;
      int i, j;

      ss = Math.sin( angle );
      cc = Math.cos( angle );
      // Axis 0 turns y and z, axis 1 turns z and x, axis 2 turns x and y; e.g. axis 2 by pi/2
      // takes (1, 0, 0) to (0, 1, 0).
      i = (axis + 1) % 3;
      j = (axis + 2) % 3;
      b1 = xyz[i];
      b2 = xyz[j];
      xyz[j] = b2 * cc + b1 * ss;
      xyz[i] = b1 * cc - b2 * ss;

   }


   static public void polarArrayToRectangular( double xyz[], double polar[] ) {
      polarToRectangular( xyz, polar[0], polar[1], polar[2] );
   }

}
