package astro.ephemeris;

public class SunAberration {

   /**
    * Apply annual aberration to polar ecliptic coordinates
    * (longitude, latitude, radius) of a body.
    */

   static public void applyAberration( double jd, double[] polar ) {

      // 0.0056932 degrees is about 20.4955 arcseconds.
      double kappa = Math.toRadians( 0.0056932 );
      double
         t, sun, e, perihelion, dLong, dLat;

      // Julian centuries from 2451545.0, the J2000.0 epoch.
      t = (jd - 2451545.0)/36525.0;
      sun = getSunLongitude( jd );
      e = 0.016708617 - 0.000042037*t - 0.0000001236*t*t;
      perihelion = Math.toRadians( 0.71953*t + 102.93735 + 0.00046*t*t );

      // Dividing by the cosine of latitude grows without bound near the ecliptic poles.
      dLong = ( Math.cos( sun - polar[0] ) * -kappa
         + kappa*e*Math.cos( perihelion - polar[0] ) ) / Math.cos( polar[1] );
      dLat = -kappa * Math.sin( polar[1] )
         * ( Math.sin( sun - polar[0] ) - e*Math.sin( perihelion - polar[0] ) );

      polar[0] += dLong;
      polar[1] += dLat;

   }

   static public double getSunLongitude( double jd ) {
      double
         longitude;
      BodyPosition
         planet;
      ObserverLocation
         observer;

      observer = new ObserverLocation();
      planet = new BodyPosition();
      // body code 3: the Sun as seen from the Earth, from pi up to 3 pi
      longitude = planet.compute( 3, jd, observer );
      // Only values below -pi are wrapped; values above pi are left as they are.
      longitude -= (2*Math.PI);
      while ( longitude < -Math.PI ) longitude += (2*Math.PI);
      return longitude;

   }

}
