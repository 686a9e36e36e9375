/*
 * Holds an observer's latitude and longitude in radians with a zone offset; the no-argument form
 * puts all three at zero, and the other converts degree values to radians.
 */
package astro.ephemeris;

public class ObserverLocation {

   private double
      longitude,
      latitude;
   private int
      zoneOffset;

   public ObserverLocation(  ) {
      latitude = 0.0;
      longitude = 0.0;
      zoneOffset = 0;
   }

   public ObserverLocation( Latitude _latitude, Longitude _longitude, int _zoneOffset ) {
      latitude = Math.toRadians(_latitude.degrees);
      longitude = Math.toRadians(_longitude.degrees);
      zoneOffset = _zoneOffset;
   }

   public double getLatitude() { return latitude; }
   public double getLongitude() { return longitude; }

}
