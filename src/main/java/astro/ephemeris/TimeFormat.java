/*
 * Turns a fraction of a day into zero-padded 24-hour HH:MM text.
 */
package astro.ephemeris;

public class TimeFormat {
   /**
    * Format a day fraction as HH:MM, or "--:--" if it is negative.
    */
   static public String formatDayFraction( double dayFrac ) {
      String out;
      int minutes;

      out = "--:--";
      if ( dayFrac >= 0.0 ) {
         // Rounds to the nearest minute, e.g. 0.5 gives 720 minutes and "12:00", while 0.9999
         // rounds to 1440 and gives "24:00".
         minutes = (int)( dayFrac * 24.0 * 60.0 + 0.5 );
         out = padTwoDigits( minutes/60 ) + ":"
            + padTwoDigits( minutes%60 );
      }

      return out;
   }

   private static String padTwoDigits( int number ) {
      String out;

      out = ( number > 9 ) ? "" : "0";
      out += number;
      return out;
   }
}
