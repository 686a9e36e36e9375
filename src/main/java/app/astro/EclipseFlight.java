/*
 * Plans an eclipse-observation flight as four timed waypoints (start, totality start, totality
 * end, end), joined by legs flown at each waypoint's own speed and bearing, and finds where and
 * when each eclipse contact happens along them. calcEFlight and updateEFlight drive
 * iterateEclipseTime, which moves a point along the track and recomputes the shared EclipseService
 * calculator until the contact time matches the point's own time. updateC2C3 groups the inner
 * contacts and the maximum, and it also repositions totalityEnd. All state is static and shared:
 * route points, contact locations, per-event time arrays and results, and the calculator, whose
 * location stays wherever the last compute put it. Routes are saved to SharedPreferences or CSV
 * and interpolated for a given time, and a provider named "void" marks a missing point throughout.
 */
package app.astro;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import java.util.Locale;

import app.actions.EclipseService;
import app.astro2.DateFormatUtils;
import app.astro2.FileUtils;
import app.astro2.GeoCoordinate;
import app.astro2.JulianDateUtils;
import app.astro2.LocationUtils;
import app.astro2.RiseSetCalculator;

import static app.actions.EclipseService.calculator;
import static app.actions.EclipseService.computeEclipse;
import static app.actions.EclipseService.deltaT;
import static app.actions.EclipseService.deltaUTC;
import static app.actions.EclipseService.observer;
import static app.actions.EclipseService.centralLineRange;
import static app.actions.EclipseService.timeZone;
import static app.actions.EclipseService.useGpsPosition;

/**
 * Automatic Eclipse Flights.
 */

public class EclipseFlight {

    public static String logTag = "LanmeVex";
    public static boolean enabled;
    /**
     * Holds the calculator's eclipse type as captured by updateC2C3 after its maximum search, and
     * is 99 until that first runs. calcEFlight copies it back into the calculator after restoring
     * the caller's position. updateC2C3 reads it before refreshing it, so that read sees the
     * previous run's value.
     */
    public static int eclipseType = 99;

    /**
     * A new Location("void") has time 0 and no speed or bearing, so a waypoint that was never set
     * or loaded stays marked as missing.
     */
    public static Location startLocation = new Location("void");
    public static Location totalityStart = new Location("void");
    public static Location totalityEnd = new Location("void");
    public static Location endLocation = new Location("void");
    /**
     * Set to the eclipse number only by computeFromTrack or by a load that found start,
     * totalityStart and end; -1 means no usable route.
     */
    public static int eclipseIndex = -1;
    public static int eclipseNr = -1;

    /**
     * The margin is 60*60*100 ms, which is 360000 ms or six minutes. computeFromTrack puts the
     * totality leg this far either side of the maximum, and updateC2C3 ends that leg this long
     * after it (twice as long when the stored type is 1 or less). It is saved with the route.
     */
    public static long midToEndMillis = 60 * 60 * 100;

    /**
     * Indexed by event number: 0 maximum, 1 C1, 2 C2, 3 C3, 4 C4. A null entry means that contact
     * could not be found.
     */
    public static EclipseResult[] eclipseResults = new EclipseResult[5];
    /**
     * Each array receives EclipseFinder.storeTimes after its own search, so it holds times
     * computed at that contact's location. Only the slot of its own event is copied into newTimes,
     * which uses the same eight-slot layout: 0 mid, 1-4 contacts, 5-7 from the rise/set
     * calculation.
     */
    public static double[] c1Times = new double[8];
    public static double[] c2Times = new double[8];
    public static double[] midTimes = new double[8];
    public static double[] c3Times = new double[8];
    public static double[] c4Times = new double[8];
    public static double[] scratchTimes = new double[8];

    /**
     * When set, calcEFlight takes the contact times the caller passes in newTimes and skips all
     * route searches.
     */
    public static boolean manualTimes;
    /**
     * Runs the totality and C4 searches wherever the current position lies, and makes calcEFlight
     * start C1 from startLocation.
     */
    public static boolean forceTotRun;

    public static boolean metric = true;

    public static final Double KMH_PER_MS = 3.6;
    public static final Double KNOTS_PER_MS = 1.944012441679627;
    public static final Double FEET_PER_METRE = 3.28084;
    public static final Double NAUTICAL_MILES_PER_METRE = 0.0005393743257820927;

    /**
     * Multipliers from SI values (m/s, m) to display units, kept in step with metric by
     * updateUnitFactors.
     */
    public static double speedFactor = KMH_PER_MS;
    public static double altitudeFactor = 1.0;
    public static double distanceFactor = 0.001;

    /**
     * Where each contact occurs on the route, as filled in by iterateEclipseTime; a contact that
     * could not be reached is replaced by a void location.
     */
    public static Location c1Location, c2Location, midLocation, c3Location, c4Location;

    /**
     * Rounded ratio from the last C1 run or maximum search, raised to the C4 run's value when that
     * one is larger.
     */
    public static double maxMagnitude;


    /**
     * Calculate initial Eflight Locations
     *
     * @param loc           starting location
     * @param newTimes      array of contact times
     * @param eclipseNumber which eclipse to use
     * @param deltaTSet     whether we set (or calculate) deltaT
     */
    public static void calcEFlight(Location loc, double[] newTimes, int eclipseNumber,
                                   boolean deltaTSet) { //calc_eFlight

        Log.d(logTag, "     calc_eFlight, update DeltaT: " + deltaTSet);

        // All five contact locations start as copies of totalityStart with latitude -999.9. The
        // first compute therefore runs with that latitude and with totalityStart's longitude and
        // altitude.
        c1Location = new Location(totalityStart);
        c1Location.setLatitude(-999.9);
        c2Location = new Location(totalityStart);
        c2Location.setLatitude(-999.9);
        midLocation = new Location(totalityStart);
        midLocation.setLatitude(-999.9);
        c3Location = new Location(totalityStart);
        c3Location.setLatitude(-999.9);
        c4Location = new Location(totalityStart);
        c4Location.setLatitude(-999.9);

        calculator.setLocation(c2Location.getLatitude(),
                c2Location.getLongitude(), c2Location.getAltitude(), 0.0, eclipseNumber);
        calculator.compute();

        // With deltaTSet, the calculator's own deltaT and UTC offset are adopted, in days.
        // Otherwise the stored day values are pushed into the ephemeris as seconds: 0.0008 days
        // becomes 69.12 s.
        if (deltaTSet) {
            deltaT = calculator.ephemeris.deltaTDays();
            deltaUTC = calculator.ephemeris.deltaUtcDays();
        } else {
            calculator.ephemeris.deltaTSeconds = deltaT * 86400.0;
            calculator.ephemeris.deltaUtcSeconds = deltaUTC * 86400.0;
        }

        if (calculator.eclipseType > 1) {
            Log.d(logTag, String.format(Locale.US,
                    "Location: %+8.5f %+8.5f %.0fm C2 %s, Mid %s, C3 %s",
                    c2Location.getLatitude(), c2Location.getLongitude(),
                    calculator.site.altitude,
                    JulianDateUtils.formatTimeShort(EclipseCalculator.julianDayOf(calculator.ephemeris, calculator.innerStart) - deltaUTC, 0),
                    JulianDateUtils.formatTimeShort(EclipseCalculator.julianDayOf(calculator.ephemeris, calculator.maximum) - deltaUTC, 0),
                    JulianDateUtils.formatTimeShort(EclipseCalculator.julianDayOf(calculator.ephemeris, calculator.innerEnd) - deltaUTC, 0)));
        }

        PassSolver.refresh();

        if (EclipseFlight.manualTimes) { //ReCalculation from manual given eclipse times
            double c1Time, c2Time, c3Time;
            c1Time = newTimes[1];
            c2Time = newTimes[2];
            c3Time = newTimes[3];
            // The type is forced to 3 only when C1 < C2 < C3 < C4 holds strictly; otherwise the
            // type from the compute above stays.
            if (c1Time < c2Time && c2Time < c3Time && c3Time < newTimes[4]) {
                calculator.eclipseType = 3;
            }
            Log.d(logTag, String.format(Locale.US,
                    "calc_eFlight, Manual Times: C1 %s C2 %s, Mid %s, C3 %s",
                    JulianDateUtils.formatTimeShort(c1Time - deltaUTC, 0),
                    JulianDateUtils.formatTimeShort(newTimes[2] - deltaUTC, 0),
                    JulianDateUtils.formatTimeShort(newTimes[0] - deltaUTC, 0),
                    JulianDateUtils.formatTimeShort(newTimes[3] - deltaUTC, 0)));

        } else { //Normal Calculation
            boolean ok;


            /** Work back from totality to find C1 **/
            Location iteratedLoc;
            // C1 is searched from the current position only while that position lies between
            // startLocation and totalityStart, GPS use is on and no run is forced; otherwise it is
            // searched from startLocation.
            if (loc.getTime() < startLocation.getTime() ||
                    loc.getTime() >= totalityStart.getTime() || forceTotRun ||
                    !useGpsPosition) {
                iteratedLoc = new Location(startLocation);
            } else {
                iteratedLoc = new Location(loc);
            }

            ok = iterateEclipseTime(iteratedLoc, c1Location,
                    1, c1Times, eclipseNumber);
            // A failed search voids the contact, puts EclipseFinder.noContact in its time slot and
            // clears its result, the same pattern used for every contact.
            if (!ok) {
                c1Location = new Location("void");
                c1Times[1] = EclipseFinder.noContact;
                eclipseResults[1] = null;
            } else {
                // maxMagnitude is reset here from the C1 run. updateC2C3 then replaces it with the
                // maximum's ratio, and the C4 run can only raise it.
                maxMagnitude = calculator.getRoundedRatio();
                eclipseResults[1] = calculator.outerStart;
            }

            /** Work forward from C1 to final C3 **/
            if (!forceTotRun && loc.getTime() < totalityStart.getTime() || !useGpsPosition) {
                iteratedLoc = new Location(totalityStart);
            } else {
                iteratedLoc = new Location(loc);
            }

            ok = updateC2C3(iteratedLoc, eclipseNumber);
            // updateC2C3 has just rebuilt totalityEnd, so the last leg is re-aimed at endLocation
            // and its arrival time comes from distance over speed in m/s. For example, 120 km at
            // 250 m/s gives 480 s, so endLocation's time becomes totalityEnd plus 480000 ms. When
            // C2 or the maximum failed, endLocation keeps its time.
            if (ok) {
                totalityEnd.setBearing(totalityEnd.bearingTo(endLocation));
                long travelTime = (long) (totalityEnd.distanceTo(endLocation) / totalityEnd.getSpeed() * 1000);
                endLocation.setTime(totalityEnd.getTime() + travelTime);
            }

            /** Work back from end of iteration to exact C4 **/
            if (forceTotRun && loc.getTime() < totalityEnd.getTime() + 1000 * 60 ||
                    !useGpsPosition) {
                iteratedLoc = new Location(totalityEnd);
            } else {
                iteratedLoc = new Location(loc);
            }
            ok = iterateEclipseTime(iteratedLoc, c4Location,
                    4, c4Times, eclipseNumber);
            if (!ok) {
                c4Location = new Location("void");
                c4Times[4] = EclipseFinder.noContact;
                eclipseResults[4] = null;
            } else {
                eclipseResults[4] = calculator.outerEnd;
                // maxMagnitude keeps the larger rounded ratio of the C1 and C4 runs.
                if (calculator.getRoundedRatio() > maxMagnitude) {
                    maxMagnitude = calculator.getRoundedRatio();
                }
            }

            // Only each contact's own slot is taken from its array, and slot 0 comes from the
            // maximum search.
            newTimes[0] = midTimes[0];
            newTimes[1] = c1Times[1];
            newTimes[2] = c2Times[2];
            newTimes[3] = c3Times[3];
            newTimes[4] = c4Times[4];

            /** Finally generate the final set of eclipse characteristics and
             * restore the true location **/
            calculator.setLocation(loc.getLatitude(),
                    loc.getLongitude(), loc.getAltitude(), 0.0, eclipseNumber);
            // Every search moved the shared calculator, so it is set back to the caller's position
            // and recomputed before the final times go into scratchTimes and the type saved by
            // updateC2C3 is restored.
            calculator.compute();

            EclipseFinder.storeTimes(scratchTimes);
            calculator.eclipseType = eclipseType;
        }

        /** Rise and set times of the Sun **/
        double[] times = new double[3];
        // riseSetTimes gets the mid time shifted back by deltaT, and its three results are shifted
        // forward again into slots 5-7, so they share newTimes' time scale. In manual mode, slot 0
        // is the caller's own mid time.
        RiseSetCalculator.riseSetTimes(newTimes[0] - deltaT,
                timeZone, observer, times);
        newTimes[5] = times[0] + deltaT;
        newTimes[6] = times[1] + deltaT;
        newTimes[7] = times[2] + deltaT;

        centralLineRange[0] = -1.0;
        // eclipseNr records which eclipse these arrays belong to; eclipseIndex is separate and is
        // set only by computeFromTrack and loadFromPreferences.
        eclipseNr = eclipseNumber;
    }

    /**
     * Compute eclipse results from an imported Track
     *
     * @param loc           the imported initial location
     * @param eclipseNumber the number of the eclipse to be calculated
     */
    public static void computeFromTrack(GeoCoordinate loc, int eclipseNumber) {
        double[] flightTimes = new double[8];
        // Builds a route that does not move: all four waypoints are copies of the same point and
        // differ only in time. Julian days become epoch milliseconds after deltaUTC is subtracted.
        computeEclipse(loc, flightTimes, eclipseNumber, false);

        startLocation = loc.copyLocation();
        totalityStart = loc.copyLocation();
        // The totality leg spans the maximum ± midToEndMillis; with the default margin, a maximum
        // at 12:00:00 gives 11:54:00 to 12:06:00.
        totalityStart.setTime(JulianDateUtils.toEpochMillis(flightTimes[0] - deltaUTC)
                - midToEndMillis);
        totalityEnd = loc.copyLocation();
        totalityEnd.setTime(JulianDateUtils.toEpochMillis(flightTimes[0]  - deltaUTC)
                + midToEndMillis);
        endLocation = loc.copyLocation();

        // With any eclipse (type 1 or more), the outer legs start at C1 and end at C4; with none,
        // they run from the maximum minus one hour to the maximum plus one hour.
        if (calculator.eclipseType >= 1) {
            startLocation.setTime(JulianDateUtils.toEpochMillis(flightTimes[1]
                    - deltaUTC));
            endLocation.setTime(JulianDateUtils.toEpochMillis(flightTimes[4]
                    - deltaUTC));
        } else {
            startLocation.setTime(JulianDateUtils.toEpochMillis(flightTimes[0] - deltaUTC)
                    - 60 * 60 * 1000);
            endLocation.setTime(JulianDateUtils.toEpochMillis(flightTimes[0] - deltaUTC)
                    + 60 * 60 * 1000);
        }
        eclipseIndex = eclipseNumber;
    }

    /**
     * Restores the route that saveToPreferences wrote for one eclipse. eclipseIndex becomes -1
     * when the start, totalityStart or end point is void; only those three are checked. The
     * returned value is the stored locations_N flag, which is false when nothing was saved and
     * does not depend on whether the points loaded.
     */
    public static boolean loadFromPreferences(SharedPreferences prefs, int eclipseNumber) {
        startLocation = loadLocation(prefs, "loc1", eclipseNumber);
        totalityStart = loadLocation(prefs, "loc2", eclipseNumber);
        totalityEnd = loadLocation(prefs, "loc3", eclipseNumber);
        endLocation = loadLocation(prefs, "loc4", eclipseNumber);

        // midToEndMillis keeps its current value when no saved one exists.
        midToEndMillis = prefs.getLong("midToEndMillis", midToEndMillis);
        if (startLocation.getProvider().equals("void") ||
                totalityStart.getProvider().equals("void") ||
                endLocation.getProvider().equals("void")) {
            eclipseIndex = -1;
        } else {
            eclipseIndex = eclipseNumber;
        }

        Log.d(logTag, "****** EFlight, initEFlightLocs:");
        Log.d(logTag, "Load: " + String.format(Locale.US,
                "  %+.5f %+.5f %s",
                totalityStart.getLatitude(),
                totalityStart.getLongitude(),
                JulianDateUtils.formatDateTime(JulianDateUtils.fromEpochMillis(totalityStart.getTime()), 0)));
        return prefs.getBoolean("locations_" + eclipseNumber, false);
    }

    /**
     * Finds where and when one contact (event 0 maximum, 1 C1, 2 C2, 3 C3, 4 C4) occurs for a
     * point moving from initialLoc at its speed and bearing. Each pass places newLocation delta ms
     * along that track, recomputes the shared calculator there and measures diff, the contact time
     * minus the point's own time. delta is shifted by diff until the two agree within 50 ms. It
     * returns false and voids newLocation when no eclipse is found, when the type is too low for
     * the event, or after 99 or more passes.
     */
    public static boolean iterateEclipseTime(Location initialLoc, Location newLocation, int event,
                                             double[] times, int eclipseNumber) {

        int n = 0;
        boolean ok;
        long now = 0;
        long diff = 0;
        long delta = 0;
        double result = 0;

        Log.d(logTag, String.format(Locale.US, "**** Iteration Event %d: %+.5f"
                        + " %+.5f %s %.0fm/s %.1f", event, initialLoc.getLatitude(),
                initialLoc.getLongitude(),
                JulianDateUtils.formatDateTime(JulianDateUtils.fromEpochMillis(initialLoc.getTime()), 0),
                initialLoc.getSpeed(), initialLoc.getBearing()));

        // The first pass has diff and delta at 0, so it evaluates initialLoc's own position and
        // time.
        do {
            n++;

            delta += diff;
            // Speed in m/s times delta in ms gives millimetres, so dividing by 1e6 yields km: 250
            // m/s over 60000 ms is 15 km.
            double distanceKm = initialLoc.getSpeed() * (delta / (double) 1000000);
            LocationUtils.setDestination(initialLoc, distanceKm, initialLoc.getBearing(), newLocation);
            newLocation.setTime(initialLoc.getTime() + delta);
            calculator.setLocation(newLocation.getLatitude(), newLocation.getLongitude(),
                    newLocation.getAltitude(), timeZone, eclipseNumber);
            calculator.compute();

            // If fetching the contact throws, result keeps the previous pass's value, which is 0
            // on the first pass.
            try {
                switch (event) {
                    case 0:
                        result = EclipseCalculator.julianDayOf(calculator.ephemeris, calculator.maximum);
                        break;

                    case 1:
                        result = EclipseCalculator.julianDayOf(calculator.ephemeris, calculator.outerStart);
                        break;

                    case 2:
                        result = EclipseCalculator.julianDayOf(calculator.ephemeris, calculator.innerStart);
                        break;

                    case 3:
                        result = EclipseCalculator.julianDayOf(calculator.ephemeris, calculator.innerEnd);
                        break;

                    case 4:
                        result = EclipseCalculator.julianDayOf(calculator.ephemeris, calculator.outerEnd);
                        break;
                }

            } catch (Exception ex) {
                // keep the previous result
            }

            // For a partial eclipse, the inner contacts and the maximum are replaced by the
            // midpoint of C1 and C4. diff is measured from initialLoc and delta is reset, so the
            // next pass jumps straight to the point reached at that midpoint time.
            if (calculator.eclipseType == 1 && event != 1 && event != 4) {
                // only partial here: aim for the middle between C1 and C4
                result = (EclipseCalculator.julianDayOf(calculator.ephemeris, calculator.outerStart)
                        + EclipseCalculator.julianDayOf(calculator.ephemeris, calculator.outerEnd)) / 2;

                now = JulianDateUtils.toEpochMillis(result - deltaUTC);
                diff = now - initialLoc.getTime();
                delta = 0;
            } else {
                if (calculator.eclipseType == 0) {
                    newLocation.setProvider("void");
                    Log.d(logTag, "Iteration Break: no eclipse: " + calculator.eclipseType);
                    return false;
                }
                // A positive diff means the contact falls after this point's time, so the next
                // point moves further along the track.
                now = JulianDateUtils.toEpochMillis(result - deltaUTC);
                diff = now - newLocation.getTime();
            }

        } while (Math.abs(diff) > 50 && calculator.eclipseType >= 1
                && initialLoc.getSpeed() > 10.0F && n <= 99);

        // The loop ends when diff is within 50 ms, when the type falls below 1, when speed is 10
        // m/s or less (then after a single pass), or after 100 passes. newLocation then takes the
        // contact time, which can differ from its position's time by the last diff.
        EclipseFinder.storeTimes(times);
        newLocation.setTime(JulianDateUtils.toEpochMillis(result - deltaUTC));

        // C1 and C4 need only a partial eclipse, while C2, C3 and the maximum need a type above 1.
        // The check n < 99 rejects runs that took 99 or 100 passes.
        if ((event == 1 || event == 4)) {
            ok = calculator.eclipseType >= 1 && n < 99;
        } else {
            ok = calculator.eclipseType > 1 && n < 99;
        }
        if (!ok) {
            newLocation.setProvider("void");
        }

        return ok;
    }

    /**
     * @param initialLoc initial location before totality
     * @return true if C2 and Mid could be found
     */
    public static boolean updateC2C3(Location initialLoc, int eclipseNumber) {

        // C2, the maximum and C3 are all searched from the same initialLoc. The result is false if
        // C2 or the maximum failed, while a C3 failure only voids C3.
        boolean c2C3 = true;
        boolean ok;

        ok = iterateEclipseTime(initialLoc, c2Location,
                2, c2Times, eclipseNumber);
        if (!ok) {
            c2Location = new Location("void");
            c2Times[2] = EclipseFinder.noContact;
            c2C3 = false;
            eclipseResults[2] = null;
        } else {
            eclipseResults[2] = calculator.innerStart;
        }

        ok = iterateEclipseTime(initialLoc, midLocation,
                0, midTimes, eclipseNumber);
        if (ok) {
            maxMagnitude = calculator.getRoundedRatio();
            // totalityEnd goes along initialLoc's track, midToEndMillis after the maximum. For
            // example, a maximum 30 min after initialLoc plus 6 min gives 2160000 ms, which at 250
            // m/s is 540 km.
            long delta = midLocation.getTime() + midToEndMillis - initialLoc.getTime();
            // eclipseType still holds the previous call's type here (99 before any call), since it
            // is refreshed only after this block; a value of 1 or less doubles the margin.
            if (EclipseFlight.eclipseType <= 1) {
                delta = delta + midToEndMillis;
            }

            totalityEnd = new Location(initialLoc);
            double distanceKm = initialLoc.getSpeed() * (delta / (double) 1000000);
            LocationUtils.setDestination(initialLoc, distanceKm, initialLoc.getBearing(), totalityEnd);
            totalityEnd.setTime(initialLoc.getTime() + delta);
            totalityEnd.setSpeed(initialLoc.getSpeed());
            eclipseResults[0] = calculator.maximum;
        } else {
            c2C3 = false;
            // On failure, eclipseResults[0] still takes calculator.maximum from the last compute,
            // and totalityEnd keeps its old value.
            eclipseResults[0] = calculator.maximum;
        }

        // Captured after the maximum search and before the C3 search moves the calculator again.
        eclipseType = calculator.eclipseType;
        ok = iterateEclipseTime(initialLoc, c3Location,
                3, c3Times, eclipseNumber);
        if (!ok) {
            c3Times[3] = EclipseFinder.noContact;
            c3Location = new Location("void");
            eclipseResults[3] = null;
        } else {
            eclipseResults[3] = calculator.innerEnd;
        }
        return c2C3;
    }

    /**
     * @param t time offset from now in days
     * @return lat-lon coordinates of a location between two timestamps
     * according to the velocity of the last
     */
    public static Location interpolatedLocation(double t) {

        // Dead reckoning along the route: the point for the requested time is projected from the
        // start of its leg with that leg's speed and bearing, and its bearing is then pointed at
        // the leg's next waypoint. Outside start to end, the copy keeps startLocation's position
        // and gets speed 0.
        Location location = new Location(startLocation);
        // t is in days, so 0.5 looks 43200000 ms, twelve hours, ahead.
        long now = (long) (System.currentTimeMillis() + t * 86400.0 * 1000.0);
        location.setTime(now);

        if (now < startLocation.getTime() || now >= endLocation.getTime()) {
            location.setSpeed(0.0F);
        } else if (now < totalityStart.getTime()) {
            // m/s times ms gives mm, hence the division by 1e6 to get km: 200 m/s for ten minutes
            // is 120000000 mm, or 120 km.
            double distanceMm = startLocation.getSpeed() * (now - startLocation.getTime());
            LocationUtils.setDestination(startLocation, distanceMm / (double) 1000000,
                    startLocation.getBearing(), location);
            location.setBearing(location.bearingTo(totalityStart));
        } else if (now >= totalityStart.getTime() && now < totalityEnd.getTime()) {
            double distanceMm = totalityStart.getSpeed() * (now - totalityStart.getTime());
            LocationUtils.setDestination(totalityStart, distanceMm / (double) 1000000,
                    totalityStart.getBearing(), location);
            location.setBearing(location.bearingTo(totalityEnd));
        } else if (now >= totalityEnd.getTime() && now < endLocation.getTime()) {
            double distanceMm = totalityEnd.getSpeed() * (now - totalityEnd.getTime());
            LocationUtils.setDestination(totalityEnd, distanceMm / (double) 1000000,
                    totalityEnd.getBearing(), location);
            location.setBearing(location.bearingTo(endLocation));

        }
        return location;
    }

    /**
     * Load static entries of Eflight locations
     *
     * @param prefs         shared preferences holding the location
     * @param key           label
     * @param eclipseNumber the eclispe number used as parameter
     * @return new location created with the data
     */
    public static Location loadLocation(SharedPreferences prefs, String key, int eclipseNumber) {
        Location loc;
        // Keys are the label plus "_" and the eclipse number, for example loc2_3Lat or loc2_3Prov.
        key = key + "_" + eclipseNumber;
        // A missing provider key yields a void location, and no other fields are read.
        loc = new Location(prefs.getString(key + "Prov", "void"));
        if (!(loc.getProvider().equals("void"))) {
            loc.setLatitude(prefs.getFloat(key + "Lat",
                    0.0f));
            loc.setLongitude(prefs.getFloat(key + "Lon",
                    0.0f));
            // -999 marks an absent altitude, bearing or speed, so these stay unset when
            // saveLocation did not write them.
            if (prefs.getFloat(key + "Alt",
                    -999.0f) != -999.0f) {
                loc.setAltitude(prefs.getFloat(key + "Alt",
                        0.0f));
            }
            if (prefs.getFloat(key + "Brg",
                    -999.0f) != -999.0f) {
                loc.setBearing(prefs.getFloat(key + "Brg",
                        0.0f));
            }
            if (prefs.getFloat(key + "Spd",
                    -999.0f) != -999.0f) {
                loc.setSpeed(prefs.getFloat(key + "Spd",
                        0.0f));
            }
            // A missing time defaults to the ephemeris table entry at index 0 for
            // EclipseService.eclipseNumber, not for the eclipseNumber argument.
            loc.setTime(prefs.getLong(key + "Time",
                    JulianDateUtils.toEpochMillis(EphemerisTable.get(EclipseService.eclipseNumber, 0))));
        }
        Log.d(logTag, "Load: " + key + String.format(Locale.US,
                "  %+.5f %+.5f %s %.0fm/s %.1f", loc.getLatitude(),
                loc.getLongitude(),
                JulianDateUtils.formatDateTime(JulianDateUtils.fromEpochMillis(loc.getTime()), 0),
                loc.getSpeed(), loc.getBearing()));
        return loc;
    }

    /**
     * Save Coordinates
     *
     * @param editor        the preference editor to store to the file location
     * @param eclipseNumber index for name generation
     */
    public static void saveToPreferences(SharedPreferences.Editor editor,
                                         int eclipseNumber) {
        // Writes the four waypoints under loc1 to loc4, then the margin, then the locations_N flag
        // that loadFromPreferences returns. The flag is set even when some points were skipped as
        // void.
        saveLocation(startLocation, editor, "loc1", eclipseNumber);
        saveLocation(totalityStart, editor, "loc2", eclipseNumber);
        saveLocation(totalityEnd, editor, "loc3", eclipseNumber);
        saveLocation(endLocation, editor, "loc4", eclipseNumber);
        editor.putLong("midToEndMillis", midToEndMillis);
        editor.putBoolean("locations_" + eclipseNumber, true);
        editor.commit();
    }

    /**
     * Store a Location
     *
     * @param loc           location to be saved
     * @param editor        shared preference editor used for the write access
     * @param eclipseNumber number of the eclipse
     * @param key           label (without eclipse number)
     */
    public static void saveLocation(Location loc, SharedPreferences.Editor editor,
                                    String key, int eclipseNumber) {

        key = key + "_" + eclipseNumber;
        // Null or void points are skipped entirely.
        if (loc != null && !loc.getProvider().equals("void")) {
            // Coordinates are narrowed to float, so stored latitude and longitude keep only about
            // seven significant digits.
            editor.putFloat(key + "Lat", (float) loc.getLatitude());
            editor.putFloat(key + "Lon", (float) loc.getLongitude());

            // Altitude, bearing and speed are written only when set, which matches loadLocation's
            // -999 absence check.
            if (loc.hasAltitude()) {
                editor.putFloat(key + "Alt", (float) loc.getAltitude());
            }

            if (loc.hasBearing()) {
                editor.putFloat(key + "Brg", loc.getBearing());
            }

            if (loc.hasSpeed()) {
                editor.putFloat(key + "Spd", loc.getSpeed());
            }

            editor.putLong(key + "Time", loc.getTime());
            editor.putString(key + "Prov", loc.getProvider());
            // Each saved point is committed on its own, in addition to the final commit in
            // saveToPreferences.
            editor.commit();
        }
    }

    public static void appendLocationToFile(Location location, String fileName) {
        String line = "";
        // Each row ends with a trailing comma. A null or void point still writes a placeholder
        // row, so the CSV keeps one row per waypoint in order.
        if (location != null && ! location.getProvider().equals("void")) {
            line += location.getLatitude() + ",";
            line += location.getLongitude() + ",";
            line += location.getAltitude() + ",";
            line += location.getSpeed() + ",";
            line += location.getBearing() + ",";
            // Times are written with milliseconds and a numeric zone offset.
            line += DateFormatUtils.formatEpochMillis(location.getTime(),
                                    "yyyy-MM-dd HH:mm:ss.SSSZ", Locale.US) + ",";
            line += location.getProvider() + ",";
        }
        else {
            line = "0,0,0,0,0," + "0000-01-01 01:00:00,void,";
        }
        FileUtils.appendToFile(line + "\n", fileName);
    }

    public static void writeLocationsCsv(String fileName) {
        // The header is written first via writeFile, then rows are appended for start,
        // totalityStart, totalityEnd and endLocation in that order.
        FileUtils.writeFile("Lat, Lon, Alt, Spd, Brg, Time, Provider\n", fileName);
        appendLocationToFile(startLocation, fileName);
        appendLocationToFile(totalityStart, fileName);
        appendLocationToFile(totalityEnd, fileName);
        appendLocationToFile(endLocation, fileName);
    }


    /**
     * Update unit factors according to Settings for metric or imperial units
     */
    public static void updateUnitFactors() {
        // For example, 250 m/s shows as 900 km/h or about 486 kn, and 10000 m shows as 10000 m or
        // about 32808 ft.
        if (metric) {
            speedFactor = KMH_PER_MS;    // km/h
            altitudeFactor = 1.0;    // m
            distanceFactor = 0.001;  // km
        } else {
            speedFactor = KNOTS_PER_MS;  // kn
            altitudeFactor = FEET_PER_METRE;  // foot
            distanceFactor = NAUTICAL_MILES_PER_METRE;  // nautical miles
        }
    }

    public static void setMetric(boolean metric) {
        EclipseFlight.metric = metric;
        // The factors are recomputed at once, so the next display uses the new units.
        updateUnitFactors();
    }

    /**
     * Depending on where we are on the flight path, we should update the contact times.
     * C1 and C4 only if we are not close to totality Start and End
     * C2, C3 and Mid only if we are close to totality Start or End.
     */
    public static void updateEFlight(Location loc, double[] newTimes, int eclipseNumber) { //update_eFlight

        // Each time window is tested on its own, so one call can run several searches. All of them
        // start from the current position loc rather than from a route waypoint.
        boolean ok;
        Log.d(logTag, "** update_eFlight " + " EclNr " + eclipseNumber
                + ",  forceTotRun " + forceTotRun);

        // Before the route starts, nothing is updated unless a run is forced.
        if (loc.getTime() < startLocation.getTime() && !forceTotRun) {
            return;
        }

        // C1 is searched only while loc is on the first leg.
        if (loc.getTime() >= startLocation.getTime() && loc.getTime() < totalityStart.getTime()) {
            Log.d(logTag, "** update_eFlight: C1 has to be iterated");
            ok = iterateEclipseTime(loc, c1Location,
                    1, c1Times, eclipseNumber);
            if (!ok) {
                c1Location = new Location("void");
                c1Times[1] = EclipseFinder.noContact;
                eclipseResults[1] = null;
            } else {
                // newTimes changes only on success; on failure it keeps its earlier value while
                // c1Times gets noContact.
                newTimes[1] = c1Times[1];
                eclipseResults[1] = calculator.outerStart;
            }
        }

        // Because && binds tighter than ||, forceTotRun triggers this block at any time.
        if (loc.getTime() >= totalityStart.getTime() && loc.getTime() < totalityEnd.getTime() ||
                forceTotRun) {
            Log.d(logTag, "** update_eFlight: C2-c3 have to be iterated");
            ok = updateC2C3(loc, eclipseNumber);
            if (ok) {
                newTimes[0] = midTimes[0];
                newTimes[2] = c2Times[2];
                newTimes[3] = c3Times[3];
            }
        }

        // The C4 window ends at c4Location's time. A c4Location voided by a failed search has time
        // 0, so after that only a forced run searches for C4 again.
        if (loc.getTime() >= totalityEnd.getTime() && loc.getTime() < c4Location.getTime() ||
                forceTotRun) {
            Log.d(logTag, "** update_eFlight: C4 has to be iterated");
            ok = iterateEclipseTime(loc, c4Location,
                    4, c4Times, eclipseNumber);
            if (!ok) {
                c4Location = new Location("void");
                c4Times[4] = EclipseFinder.noContact;
                eclipseResults[4] = null;
            } else {
                eclipseResults[4] = calculator.outerEnd;
                newTimes[4] = c4Times[4];
                // maxMagnitude keeps the larger rounded ratio, as in calcEFlight.
                if (calculator.getRoundedRatio() > maxMagnitude) {
                    maxMagnitude = calculator.getRoundedRatio();
                }
            }
        }
    }
}
