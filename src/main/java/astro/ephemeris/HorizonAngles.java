package astro.ephemeris;

/**
* Horizon angles, in radians.
*/

public class HorizonAngles {

   /**
    * Sun altitude at sunrise and sunset, -0.83333 degrees.
    */
   public static final double sunriseAltitude = 
      Math.toRadians( -0.83333 );

   /**
    * Standard rise altitude, -0.83555 degrees.
    */
   public static final double standardRiseAltitude = 
      Math.toRadians( -0.83555 );
   /**
    * Altitude bias, 0.125 degrees.
    */
   public static final double refractionBias =
      Math.toRadians( 0.125 );

   /**
    * The Moon's horizon angle, -0.57 degrees.
    */
   public static final double moonriseAltitude = 
      Math.toRadians( -0.57 );

   /**
    * Horizon angles for the levels of twilight: -6, -12 and -18 degrees.
    */
   public static final double civilTwilight = Math.toRadians(-6.0);

   /**
    * -12 degrees, about -0.2094 radians.
    */
   public static final double nauticalTwilight = Math.toRadians(-12.0);

   /**
    * -18 degrees, about -0.3142 radians.
    */
   public static final double astronomicalTwilight = Math.toRadians(-18.0);


}
