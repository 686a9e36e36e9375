/*
 * Converts between calendar dates, Julian days, epoch milliseconds and TT - UTC corrections, and
 * formats day fractions and angles as text. Julian days here begin at noon, so toCalendarDate adds
 * 0.5 before taking the whole day and the time formatter adds 0.5 to the day. Zone offsets are in
 * hours and enter as TZ/24. toCalendarDate and splitTime feed the date and date-time formatters,
 * julianDayFromDate is the inverse used by the calendar entry points, and getDeltaT joins a table
 * of whole-second steps with estimateDeltaT.
 */
package app.astro2;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class JulianDateUtils {
    /**
     * Reads the calendar's own fields as local wall time and subtracts getZoneOffset, which uses
     * the default zone and its DST state at the moment of the call, not at the calendar's date.
     */
    public static double toJulianDay(GregorianCalendar date) {
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH) + 1;
        double day = date.get(Calendar.DATE) + (date.get(Calendar.HOUR_OF_DAY) / 24.0d) + (date.get(Calendar.MINUTE) / 1440.0d) + (date.get(Calendar.SECOND) / 86400.0d) + (date.get(Calendar.MILLISECOND) / 8.64E7d);
        return julianDayFromDate(year, month, day, getZoneOffset());
    }

    // TT - UTC in days: leap-second table for the covered range, polynomial estimate otherwise
    public static double getDeltaT(double JD) {
        double deltaT;
        // The thresholds rise in order, so each one passed adds a second; JD 2451545.0 starts at
        // 43.184 and passes 21 more steps, giving 64.184 s, or about 7.43e-4 day.
        if (JD >= 2441317.5d) {
            double offset;
            if (JD >= 2441499.5d) {
                offset = 43.184d;
            } else {
                offset = 42.184d;
            }
            if (JD >= 2441683.5d) {
                offset += 1.0d;
            }
            if (JD >= 2442048.5d) {
                offset += 1.0d;
            }
            if (JD >= 2442413.5d) {
                offset += 1.0d;
            }
            if (JD >= 2442778.5d) {
                offset += 1.0d;
            }
            if (JD >= 2443144.5d) {
                offset += 1.0d;
            }
            if (JD >= 2443509.5d) {
                offset += 1.0d;
            }
            if (JD >= 2443874.5d) {
                offset += 1.0d;
            }
            if (JD >= 2444239.5d) {
                offset += 1.0d;
            }
            if (JD >= 2444786.5d) {
                offset += 1.0d;
            }
            if (JD >= 2445151.5d) {
                offset += 1.0d;
            }
            if (JD >= 2445516.5d) {
                offset += 1.0d;
            }
            if (JD >= 2446247.5d) {
                offset += 1.0d;
            }
            if (JD >= 2447161.5d) {
                offset += 1.0d;
            }
            if (JD >= 2447892.5d) {
                offset += 1.0d;
            }
            if (JD >= 2448257.5d) {
                offset += 1.0d;
            }
            if (JD >= 2448804.5d) {
                offset += 1.0d;
            }
            if (JD >= 2449169.5d) {
                offset += 1.0d;
            }
            if (JD >= 2449534.5d) {
                offset += 1.0d;
            }
            if (JD >= 2450083.5d) {
                offset += 1.0d;
            }
            if (JD >= 2450630.5d) {
                offset += 1.0d;
            }
            if (JD >= 2451179.5d) {
                offset += 1.0d;
            }
            if (JD >= 2453736.5d) {
                offset += 1.0d;
            }
            if (JD >= 2454832.5d) {
                offset += 1.0d;
            }
            // From here on the polynomial estimate replaces the table, snapped by roundToSecond to
            // a value ending in .184 s.
            if (JD >= 2455927.5d) {
                return roundToSecond(estimateDeltaT(JD));
            }
            deltaT = offset / 86400.0d;
        } else {
            deltaT = estimateDeltaT(JD);
        }
        return deltaT;
    }

    /**
     * Returns the default zone's DST saving in hours if that zone is in daylight time now, and 0
     * otherwise.
     */
    public static double getDstOffset() {
        TimeZone tz = TimeZone.getDefault();
        if (!tz.inDaylightTime(new Date())) {
            return 0.0d;
        }
        return tz.getDSTSavings() / 3600000.0d;
    }

    public static double getZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        return (tz.getRawOffset() / 3600000.0d) + getDstOffset();
    }

    /**
     * hoursOfDay is a fraction of a day, scaled by 24: 0.25 gives "06:00:00", or "+06:00:00" with
     * bSign, and -0.25 gives "-06:00:00".
     */
    public static String formatHours(Locale locale, double hoursOfDay, boolean bSign) {
        String sign = hoursOfDay < 0.0d ? "-" : bSign ? "+" : "";
        // half a second added before truncating to whole hours and minutes
        double hours = (Math.abs(hoursOfDay) + 1.0d / 172800.0d) * 24.0d;
        double wholeHours = (int) hours;
        double minutes = (hours - wholeHours) * 60.0d;
        double wholeMinutes = (int) minutes;
        // Taking the half second off again before Math.round rounds to the nearest second; because
        // that half second was added first, 59.6 s carries into the next minute with 0 seconds.
        int seconds = (int) Math.round((minutes - wholeMinutes) * 60.0d - 0.5d);
        return String.format(locale, sign + "%02d:%02d:%02d", (int) hours, (int) minutes, seconds);
    }

    public static String formatTimeLocale(Locale locale, double day, double dTZ, int dec) {
        String secondsFormat;
        double[] hms = new double[3];
        // Adding 0.5 moves the start of the day from noon to midnight, and 1e-8 keeps exact
        // boundaries from falling just short.
        splitTime(AstronomyMath.fraction(day + 0.5d + 1.0E-8d + (dTZ / 24.0d)), dec, hms);
        if (dec == 0) {
            secondsFormat = "%02.0f";
        } else {
            // The width is dec+3 to hold two integer digits, the point and the decimals: dec 2
            // gives %05.2f and seconds such as 07.25.
            secondsFormat = "%0" + (dec + 3) + "." + dec + "f";
        }
        return String.format(locale, "%02d:%02d:" + secondsFormat, (int) hms[0], (int) hms[1], hms[2]);
    }

    public static String formatDegrees(Locale locale, double deg, boolean bSign, boolean bZero, int dec) {
        double m;
        String zeroPad = "";
        String sign = deg < 0.0d ? "-" : bSign ? "+" : "";
        double degrees = Math.abs(deg);
        double base = (int) degrees;
        double mm = (degrees - base) * 60.0d;
        // minutes that round up to 60 carry over into the degrees
        String es = String.format("%." + dec + "f", mm);
        if (es.startsWith("60", 0)) {
            degrees += 1.0d;
            m = 0.0d;
        } else {
            m = mm;
        }
        if (bZero) {
            zeroPad = "0";
        }
        return String.format(locale, sign + "%" + zeroPad + "2d:%0" + (dec == 0 ? 2 : dec + 3) + "." + dec + "f", (int) degrees, m);
    }

    public static String formatUtcOffset(double offset) {
        // %+04.1f always prints a sign, so 5.5 gives "UTC +5.5 h" and -3 gives "UTC -3.0 h".
        return String.format("UTC %+04.1f h", offset);
    }

    public static String formatDate(double JD, double TZ) {
        double[] dmy = new double[3];
        toCalendarDate(JD, TZ, dmy);
        // Prints year, month and day in that order; the int cast drops the day's fraction.
        return String.format("%02.0f - %02.0f - %02d", dmy[0], dmy[1], (int) dmy[2]);
    }

    public static int getDayOfWeek(double JD, double TZ) {
        // Rounding the local JD lands each civil day on its noon value, and the remainder mod 7 is
        // the weekday: JD 2451545.0, a Saturday, gives 5, so 0 is Monday and 6 is Sunday.
        double round = Math.round(JD + (TZ / 24.0d) + 1.0E-8d);
        double weekday = round / 7.0d;
        double base = Math.floor(weekday);
        return (int) Math.round((weekday - base) * 7.0d);
    }

    /**
     * Splits a day fraction into hours, minutes and seconds, with seconds rounded to dec decimals.
     * Half a step is added up front so that carries reach the minutes and hours, then removed
     * before rounding. Only the hours keep the sign of fraction.
     */
    public static void splitTime(double fraction, int dec, double[] dms) {
        double factor = 1.0d / Math.pow(10.0d, dec);
        double hours = (Math.abs(fraction) + ((factor * 0.5d) / 86400.0d)) * 24.0d;
        double wholeHours = (int) hours;
        double minutes = (hours - wholeHours) * 60.0d;
        double wholeMinutes = (int) minutes;
        double seconds = (minutes - wholeMinutes) * 60.0d;
        double steps = Math.round((seconds - (factor * 0.5d)) / factor);
        dms[2] = steps * factor;
        dms[1] = wholeMinutes;
        dms[0] = wholeHours * Math.signum(fraction);
    }

    // Fills year, month and day (with day fraction) for a Julian day
    public static void toCalendarDate(double JD, double TZ, double[] dmy) {
        double JD2 = JD + (TZ / 24.0d);
        // Adding 0.5 maps the noon-based JD to a civil day number; days below 2299161 skip the
        // century correction alpha.
        double z = Math.floor(0.5d + JD2 + 1.0E-8d);
        double d;
        if (z < 2299161.0d) {
            d = 1524.0d;
        } else {
            double alpha = Math.floor((z - 1867216.25d) / 36524.25d);
            z = z + alpha - Math.floor(alpha / 4.0d);
            d = 1525.0d;
        }
        double b = z + d;
        double beta = Math.floor((b - 122.1d) / 365.25d);
        double gamma = b - Math.floor(365.25d * beta);
        double monthTerm = Math.floor(gamma / 30.6001d);
        // For JD 2451545.0 with TZ 0: z is 2451545, alpha 15, z becomes 2451557, b 2453082, beta
        // 6715, gamma 429 and monthTerm 14, giving day 1, month 1 and year 2000, with 0.500001
        // added as the day fraction.
        double day = Math.round(gamma - Math.floor(30.6001d * monthTerm));
        dmy[2] = day + AstronomyMath.fraction(0.500001d + JD2);
        // A monthTerm of 14 or 15 maps to January or February; those months belong to the
        // following beta year, so (month+7)/10 is 0 for them and 1 for the other months.
        double month = Math.round(monthTerm - 1.0d - Math.floor(monthTerm / 14.0d) * 12.0d);
        dmy[1] = month;
        dmy[0] = Math.round(beta - 4715.0d - Math.floor((month + 7.0d) / 10.0d));
    }

    public static int getYear(double JD, double TZ) {
        double[] dmy = new double[3];
        toCalendarDate(JD, TZ, dmy);
        return (int) dmy[0];
    }

    /**
     * dmyDMS must hold six values: year, month, whole day, then the hours, minutes and seconds of
     * the day fraction.
     */
    public static void toDateTimeParts(double JD, double TZ, int dec, double[] dmyDMS) {
        toCalendarDate(JD, TZ, dmyDMS);
        double[] dms = new double[3];
        splitTime(AstronomyMath.fraction(dmyDMS[2]), dec, dms);
        dmyDMS[2] = Math.floor(dmyDMS[2]);
        System.arraycopy(dms, 0, dmyDMS, 3, 3);
    }

    public static double julianDayFromDate(int y, int m, double day, double TZ) {
        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the counted year.
        if (m <= 2) {
            y--;
            m += 12;
        }
        double d1582 = m / 100.0d + y;
        // Gregorian calendar correction
        int b;
        // d1582 plus day/10000 reads as year.MMDD, so 1582 October 15 gives exactly 1582.1015 and
        // takes the Gregorian term; 2000 January, shifted to y 1999, gives b = 4 - 19 = -15.
        if (d1582 + day / 10000.0d >= 1582.1015d) {
            b = (y / 400) - (y / 100);
        } else {
            b = -2;
        }
        double julianYear = y > 0 ? Math.floor(365.25d * y) : Math.floor((365.25d * y) - 0.75d);
        m++;
        double monthStart = julianYear + Math.floor(m * 30.6001d);
        // Subtracting TZ/24 turns local time into UT; 2000 January 1.5 with TZ 0 gives 730562 - 15
        // + 1.5 + 1720996.5 = 2451545.0.
        return monthStart + b + day + 1720996.5d - TZ / 24.0d;
    }

    public static double getCurrentJulianDay() {
        // The new calendar holds the current local time, which toJulianDay turns into a UT Julian
        // day.
        return toJulianDay(new GregorianCalendar());
    }

    public static String formatDateTime(double JD, double TZ) {
        double[] dmyDMS = new double[6];
        toDateTimeParts(JD, TZ, 0, dmyDMS);
        return String.format("%02.0f - %02.0f - %02.0f  %02.0f:%02.0f:%02.0f", dmyDMS[0], dmyDMS[1], dmyDMS[2], dmyDMS[3], dmyDMS[4], dmyDMS[5]);
    }

    // Polynomial estimate of TT - UTC in days by year ranges
    public static double estimateDeltaT(double JD) {
        double h;
        // The ranges join without gaps from below -500 through 2150 and beyond, so any finite year
        // overwrites this starting 0.
        double seconds = 0.0d;
        // year is about the decimal year. For example, JD 2451545.0 gives about 2000.003.
        double year = (JD / 365.2425d) - 4712.0991d;
        // Each range check is separate and sets seconds only inside its own half-open range.
        if (year < -500.0d) {
            double u = (year - 1820.0d) / 100.0d;
            seconds = (u * 32.0d * u) + -20.0d;
        }
        if (year >= -500.0d && year < 500.0d) {
            double u = year / 100.0d;
            seconds = (10583.6d - (1014.41d * u)) + (33.78311d * u * u) + ((-5.952053d) * u * u * u) + ((-0.1798452d) * u * u * u * u) + (0.022174192d * u * u * u * u * u) + (0.0090316521d * u * u * u * u * u * u);
        }
        if (year >= 500.0d && year < 1600.0d) {
            double u = (year - 1000.0d) / 100.0d;
            seconds = (1574.2d - (556.01d * u)) + (71.23472d * u * u) + (0.319781d * u * u * u) + ((-0.8503463d) * u * u * u * u) + ((-0.005050998d) * u * u * u * u * u) + (0.0083572073d * u * u * u * u * u * u);
        }
        if (year >= 1600.0d && year < 1700.0d) {
            double t = year - 1600.0d;
            seconds = (120.0d - (0.9808d * t)) - (0.01532d * t * t) + ((t * t * t) / 7129.0d);
        }
        if (year >= 1700.0d && year < 1800.0d) {
            double t = year - 1700.0d;
            seconds = ((8.83d + (0.1603d * t)) - (0.0059285d * t * t)) + (1.3336E-4d * t * t * t) + (((-t) * t * t * t) / 1174000.0d);
        }
        if (year >= 1800.0d && year < 1860.0d) {
            double t = year - 1800.0d;
            seconds = (((13.72d - (0.332447d * t)) + (0.0068612d * t * t)) + (0.0041116d * t * t * t) + ((-3.7436E-4d) * t * t * t * t) + (1.21272E-5d * t * t * t * t * t) + (-1.699E-7d) * t * t * t * t * t * t) + (8.75E-10d * t * t * t * t * t * t * t);
        }
        if (year >= 1860.0d && year < 1900.0d) {
            double t = year - 1860.0d;
            seconds = (((7.62d + (0.5737d * t)) - (0.251754d * t * t)) + (0.01680668d * t * t * t) + ((-4.473624E-4d) * t * t * t * t) + ((t * t * t * t * t) / 233174.0d));
        }
        if (year >= 1900.0d && year < 1920.0d) {
            double t = year - 1900.0d;
            seconds = (((-2.79d) + (1.494119d * t)) - (0.0598939d * t * t)) + 0.0061966d * t * t * t + ((-1.97E-4d) * t * t * t * t);
        }
        if (year >= 1920.0d && year < 1941.0d) {
            double t = year - 1920.0d;
            seconds = ((21.2d + (0.84493d * t)) - (0.0761d * t * t)) + 0.0020936d * t * t * t;
        }
        if (year >= 1941.0d && year < 1961.0d) {
            double t = year - 1950.0d;
            seconds = (29.07d + (0.407d * t)) - ((t * t) / 233.0d) + ((t * t * t) / 2547.0d);
        }
        if (year >= 1961.0d && year < 1986.0d) {
            double t = year - 1975.0d;
            seconds = ((45.45d + (1.067d * t)) - ((t * t) / 260.0d)) - ((t * t * t) / 718.0d);
        }
        // For year 2000.003, t is 0.003 and the result is about 63.86 s, or 7.39e-4 day.
        if (year >= 1986.0d && year < 2005.0d) {
            double t = year - 2000.0d;
            seconds = ((((63.86d + (0.3345d * t)) - (0.060374d * t * t)) + (0.0017275d * t * t * t)) + (6.51814E-4d * t * t * t * t)) + (2.373599E-5d * t * t * t * t * t);
        }
        if (year >= 2005.0d && year < 2050.0d) {
            double t = year - 2000.0d;
            seconds = 62.92d + (0.32217d * t) + (0.005589d * t * t);
        }
        if (year >= 2050.0d && year < 2150.0d) {
            h = (-20.0d) + (32.0d * ((year - 1820.0d) / 100.0d) * ((year - 1820.0d) / 100.0d));
            seconds = h - ((2150.0d - year) * 0.5628d);
        }
        if (year >= 2150.0d) {
            double u = (year - 1820.0d) / 100.0d;
            h = (-20.0d) + (32.0d * u * u);
            seconds = h;
        }
        // seconds holds the estimate in seconds, and the result is in days.
        return seconds / 86400.0d;
    }

    public static String formatHoursLocal(double hours, boolean addPlusSign) {
        return formatHours(Locale.getDefault(), hours, addPlusSign);
    }

    public static String formatTimeShort(double day, double dTZ) {
        return formatTimeDecimals(day, dTZ, 0);
    }

    public static String formatTimeDecimals(double day, double dTZ, int dec) {
        return formatTimeLocale(Locale.getDefault(), day, dTZ, dec);
    }

    public static String formatDegreesLocal(double deg, boolean bSign, int decimals) {
        return formatDegrees(Locale.getDefault(), deg, bSign, true, decimals);
    }

    public static double roundToSecond(double day) {
        // Snaps the value to a whole second plus 0.184: 69.2 s and 69.6 s both give 69.184 s,
        // while 69.8 s gives 70.184 s.
        return (Math.floor((day * 86400.0d) + 0.4d - 0.184d) + 0.184d) / 86400.0d;
    }

    public static double julianDayFromDateTime(int y, int m, int d, int hrs, int min, double sec, double TZ) {
        // Folds the time into the day fraction; for example, 12:00:00 adds 0.5.
        return julianDayFromDate(y, m, d + (hrs / 24.0d) + (min / 1440.0d) + (sec / 86400.0d), TZ);
    }

    public static long toEpochMillis(double JD) {
        // JD 2440587.5 maps to 0 ms; the long cast truncates toward zero, dropping sub-millisecond
        // parts.
        return (long) ((JD - 2440587.5d) * 8.64E7d);
    }

    public static double fromEpochMillis(long millis) {
        // Inverse of toEpochMillis, apart from that truncation.
        return 2440587.5d + (millis / 8.64E7d);
    }
}
