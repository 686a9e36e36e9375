/*
 * Computes, for one local day, when a body crosses a chosen altitude while rising and setting, and
 * when it transits the meridian. findCrossings samples the body's altitude and hour angle at 25
 * points through an OrbitTracker. It looks for sign changes between neighbouring samples and
 * refines each one by repeated linear interpolation. The wrapper methods find the start of the
 * local day from a Julian date and time zone, then turn the day fractions into Julian dates.
 */
package app.astro2;

import astro.ephemeris.AstroMath;
import astro.ephemeris.EphemerisException;
import astro.ephemeris.HorizonAngles;
import astro.ephemeris.Latitude;
import astro.ephemeris.Longitude;
import astro.ephemeris.ObserverLocation;
import astro.ephemeris.RiseSetResult;

public class RiseSetCalculator extends HorizonAngles {


    /**
     * Threshold selected only by _mode 5 in findCrossings.
     */
    public static final double twilightAngle = Math.toRadians(6); //6 degrees

    /**
     * For modes above 10 the tracker gets _mode - 10, and for the others it gets 3. Modes 1 and 20
     * are the exception and use 10. For example, _mode 14 tracks with 4 against the
     * moonriseAltitude of the default branch. Each crossing is a day fraction after _jde0, or -1
     * when not found. azimuths needs at least three slots; each gets π minus the tracker azimuth
     * at its crossing, or -999.9 when not found.
     */
    public static RiseSetResult findCrossings(int _mode, double _jde0, ObserverLocation _loc, OrbitTracker tracker, double[] azimuths) {
        int tracker_mode = 3;
        if (_mode > 10) {
            tracker_mode = _mode - 10;
        }
        double tw_angle = 0;

        switch (_mode) {
            case 0:
                tw_angle = sunriseAltitude;
                break;
            case 1:
                tw_angle = refractionBias;
                tracker_mode = 10;
                break;
            case 2:
                tw_angle = civilTwilight;
                break;
            case 3:
                tw_angle = nauticalTwilight;
                break;
            case 4:
                tw_angle = astronomicalTwilight;
                break;
            case 5:
                tw_angle = twilightAngle;
                break;
            case 10:
                tw_angle = sunriseAltitude;
                break;
            case 20:
                tw_angle = refractionBias;
                tracker_mode = 10;
                break;
            default:
                tw_angle = moonriseAltitude;
                break;
        }


        RiseSetResult result = new RiseSetResult(-1D, -1D, -1D);

        azimuths[0] = -999.9;
        azimuths[1] = -999.9;
        azimuths[2] = -999.9;

        // 25 samples include both ends of the day, so the 24 intervals between them can all be
        // scanned.
        double[] alts = new double[25];
        double[] hourAngles = new double[25];
        for (int t = 0; t <= 24; t++) {
            double jdn = _jde0 + AstroMath.hourStep(t); // JD for 0 : 00 + [t] hours
            tracker.computePosition(tracker_mode, jdn, 0, _loc, false, false, false);
            try {
                // Altitude relative to the threshold: positive means above it, so a rise is a
                // change from <= 0 to > 0. If the tracker throws, the slot stays 0 and counts as
                // not above.
                alts[t] = tracker.getAltitude() - tw_angle;
                // hour angle in -pi..pi: its rise through 0 is the upper transit
                hourAngles[t] = tracker.getHourAngle();
            } catch (EphemerisException ee) {
            }
        }

        for (int t = 0; t < 24; t++) {
            // scan each interval for crossings of 0
            int crossingType = (alts[t] <= 0) && (alts[t + 1] > 0) ? 1 : (alts[t] > 0) && (alts[t + 1] <= 0) ? 2 : 0;
            // A transit in the same interval replaces a rise or set found there, so that interval
            // reports only the transit.
            if ((hourAngles[t] <= 0) && (hourAngles[t + 1] > 0)) {
                crossingType = 3;
            }

            if (crossingType != 0) {
                double tt = AstroMath.hourStep(t);
                double thisalt = alts[t];
                double dalt = alts[t + 1] - alts[t];

                double thisHourAngle = hourAngles[t];
                double thisAzimuth = -999.9;
                double dHourAngle = hourAngles[t + 1] - thisHourAngle;


                // maxerr starts at 1 so the loop runs at least once.
                double maxerr = 1;
                int maxiter = 10; // max 10 iterations to improve the root algorithm below
                // refine the crossing time by linear interpolation until the step gets small enough
                while (maxerr > 0.0001 && maxiter > 0) {
                    maxiter--;
                    double i = 0; // interpolated fraction of a day
                    double f = 0;

                    // The transit is solved on the hour angle, and rise and set on the altitude.
                    // Each step divides the latest value by the interval's fixed change from the
                    // scan. For example, thisalt = -0.02 and dalt = 0.08 give f = 0.25, a step of
                    // 0.25/24 day.
                    if (3 == crossingType && result.transitCrossing == -1D) {
                        f = (-thisHourAngle) / dHourAngle;
                    } else {
                        f = (-thisalt) / dalt;
                    }

                    i = f / 24;
                    // The loop stops once a step is under 0.0001 day, about 8.6 seconds, or after
                    // 10 rounds.
                    maxerr = Math.abs(i);
                    tt += i;
                    double jde = _jde0 + tt;
                    tracker.computePosition(tracker_mode, jde, 0, _loc, false, false, false);
                    try {
                        thisalt = tracker.getAltitude() - tw_angle;
                        thisHourAngle = tracker.getHourAngle();
                        thisAzimuth = Math.PI - tracker.getAzimuth();
                    } catch (EphemerisException ee) {
                    }
                }

                // Only the first crossing of each kind in the day is kept; a second rise later
                // that day is ignored.
                if (1 == crossingType && result.riseCrossing == -1D) {
                    result.riseCrossing = tt;
                    azimuths[0] = thisAzimuth;
                } else if (2 == crossingType && result.setCrossing == -1D) {
                    result.setCrossing = tt;
                    azimuths[1] = thisAzimuth;
                } else if (3 == crossingType && result.transitCrossing == -1D) {
                    result.transitCrossing = tt;
                    azimuths[2] = thisAzimuth;
                }
            }
        }
        return result;
    }

    /**
     * Same as moonRiseSetTimesDetailed, with the azimuths thrown away.
     */
    public static void moonRiseSetTimes(double _jde, double _tz, GeoCoordinate coord, double[] result) {
        double[] azimuths = new double[3];
        moonRiseSetTimesDetailed(_jde, _tz, coord, result, azimuths);
    }

    /**
     * Fills result with the Moon's three crossing times of the local day as Julian dates.
     */
    public static void moonRiseSetTimesDetailed(double _jde, double _tz, GeoCoordinate coord, double[] result, double[] azimuths) {
        ObserverLocation _loc = new ObserverLocation(new Latitude(coord.getLatitude()), new Longitude(coord.getLongitude()), (int) Math.round(_tz));
        OrbitTracker tracker = new OrbitTracker(10, _jde, _loc);
        // These lines find the start of the local day as a Julian date. Adding _tz/24 shifts to
        // local time, floor plus 0.5 picks local midnight, and subtracting _tz/24 returns to UT.
        // For example, _jde 2460000.8 with _tz 2 gives jd0 = 2460000.3833 and jde0 = 2460000 + 0.5
        // - 0.0833 = 2460000.4167.
        double jd0 = _jde - 0.5 + _tz / 24d;
        double jde0 = Math.floor(jd0) + 0.5 - _tz / 24d;

        // Mode 1 uses the refractionBias threshold with tracker mode 10. A crossing that is not
        // found stays -1, so it comes back as jde0 - 1.
        RiseSetResult rset = findCrossings(1, jde0, _loc, tracker, azimuths);
        result[0] = rset.riseCrossing + jde0;
        result[1] = rset.setCrossing + jde0;
        result[2] = rset.transitCrossing + jde0;
    }

    /**
     * Same as riseSetTimesDetailed, with the azimuths thrown away.
     */
    public static void riseSetTimes(double _jde, double _tz, GeoCoordinate coord, double[] result) {
        double[] azimuths = new double[3];
        riseSetTimesDetailed(_jde, _tz, coord, result, azimuths);
    }

    /**
     * Fills result with the three crossing times of the local day as Julian dates.
     */
    public static void riseSetTimesDetailed(double _jde, double _tz, GeoCoordinate coord, double[] result, double[] azimuths) {
        // The time zone is rounded to whole hours for ObserverLocation, so 5.5 becomes 6, while
        // the day start below uses the exact _tz.
        ObserverLocation _loc = new ObserverLocation(new Latitude(coord.getLatitude()), new Longitude(coord.getLongitude()), (int) Math.round(_tz));
        OrbitTracker tracker = new OrbitTracker(0, _jde, _loc);
        double jd0 = _jde - 0.5 + _tz / 24d;
        double jde0 = Math.floor(jd0) + 0.5 - _tz / 24d;

        // Mode 0 uses the sunriseAltitude threshold with tracker mode 3. A crossing that is not
        // found comes back as jde0 - 1.
        RiseSetResult rset = findCrossings(0, jde0, _loc, tracker, azimuths);
        result[0] = rset.riseCrossing + jde0;
        result[1] = rset.setCrossing + jde0;
        result[2] = rset.transitCrossing + jde0;
    }
}
