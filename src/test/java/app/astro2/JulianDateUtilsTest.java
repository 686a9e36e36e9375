/*
 * Checks fixed pairs of calendar date and Julian day in both directions, along with weekday and
 * year lookups. The last argument of each call is an offset in hours that shifts the local date.
 */
package app.astro2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Calendar date to Julian day and back, the weekday index and the year (Meeus, Astronomical Algorithms, ch. 7). */
public class JulianDateUtilsTest {

    @Test
    public void calendarDateToJulianDayAndBack() {
        // Gregorian: 1957 October 4.81 = JD 2436116.31 (Meeus example 7.a).
        assertEquals(2436116.31, JulianDateUtils.julianDayFromDate(1957, 10, 4.81, 0), 1e-6);
        // Julian calendar: 333 January 27.5 = JD 1842713.0 (Meeus example 7.b).
        assertEquals(1842713.0, JulianDateUtils.julianDayFromDate(333, 1, 27.5, 0), 1e-6);

        // Receives year, month and fractional day.
        double[] ymd = new double[3];
        JulianDateUtils.toCalendarDate(2436116.31, 0, ymd);
        // Year and month must be exact integers, hence delta 0.
        assertEquals(1957, ymd[0], 0);
        assertEquals(10, ymd[1], 0);
        // 1e-5 day is about 0.86 s.
        assertEquals(4.81, ymd[2], 1e-5);
        JulianDateUtils.toCalendarDate(1842713.0, 0, ymd);
        assertEquals(333, ymd[0], 0);
        assertEquals(1, ymd[1], 0);
        assertEquals(27.5, ymd[2], 1e-5);
    }

    @Test
    public void weekdayIndexStartsOnMonday() {
        // 1957 October 4 was a Friday; 2000 January 1 a Saturday; a UTC offset moves the local day.
        assertEquals(4, JulianDateUtils.getDayOfWeek(2436116.31, 0));
        // JD 2451544.5 is 0h UT on a Saturday, which gives index 5, so Monday is 0.
        assertEquals(5, JulianDateUtils.getDayOfWeek(2451544.5, 0));
        // An offset of -2 puts local time at 22:00 on the day before, which gives index 4.
        assertEquals(4, JulianDateUtils.getDayOfWeek(2451544.5, -2));
    }

    @Test
    public void yearOfTheLocalDate() {
        // 2000 January 1, 06:00 UT is still 1999 December 31 at UTC-8.
        assertEquals(2000, JulianDateUtils.getYear(2451544.75, 0));
        // JD 2451544.75 is 06:00 UT; an offset of -8 gives 22:00 of the previous day, in the
        // earlier year.
        assertEquals(1999, JulianDateUtils.getYear(2451544.75, -8));
    }
}
