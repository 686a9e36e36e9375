/*
 * Answers questions about the selected eclipse at the observer's site by evaluating EclipseResult
 * at chosen hours against the shared EclipseService.calculator. storeTimes reads contacts the
 * calculator has already found. compute, findNearest and findTime build fresh results through
 * circumstances, which creates an EclipseResult and lets EclipseCalculator.evaluate fill it. The
 * two searches set activeSearch while they run and clear it in a finally block, so it is null
 * again even when an evaluation throws. Julian days and hours are converted through the
 * calculator's ephemeris.
 */
package app.astro;

import java.util.Locale;

import app.actions.EclipseService;
import app.astro2.DateFormatUtils;
import app.astro2.JulianDateUtils;

import com.eclipsedroidfree.R;

/**
 * Circumstances of the selected eclipse (EclipseService.calculator) at the observer's place:
 * the contact times, the state at a given time, at sunrise or sunset and at a given magnitude,
 * and the web page of the eclipse. Hours count from the element epoch as in EphemerisBody;
 * Julian days are on the scale of EclipseService.contactTimes.
 */
public class EclipseFinder {

    /** Time of a contact that does not happen. */
    public static final double noContact = -9.999999999E08;

    /** Sun altitude at sunrise and sunset (refraction and semi-diameter), in radians. */
    public static final double horizon = -0.014538592669112763;

    /** Circumstances at the time given to compute(); null while no eclipse is in progress. */
    public static EclipseResult current;

    /** The elements being searched; non-null while findNearest or findTime runs. */
    public static Object activeSearch;

    /**
     * Julian days of the maximum (times[0]) and of C1 to C4 (times[1..4]) after
     * calculator.compute(); contacts that do not happen get noContact.
     */
    public static void storeTimes(double[] times) {
        // Reads the calculator's stored state, so it reflects whatever eclipse and site were
        // computed last.
        EclipseCalculator c = EclipseService.calculator;
        // contactState 0 leaves C1 to C4 all as noContact, 1 fills only C1 and C4, and 2 or more
        // fills all four; times[0] is always filled.
        int state = c.maximum.contactState;
        times[0] = EclipseCalculator.julianDayOf(c.ephemeris, c.maximum);
        times[1] = state > 0 ? EclipseCalculator.julianDayOf(c.ephemeris, c.outerStart) : noContact;
        times[2] = state > 1 ? EclipseCalculator.julianDayOf(c.ephemeris, c.innerStart) : noContact;
        times[3] = state > 1 ? EclipseCalculator.julianDayOf(c.ephemeris, c.innerEnd) : noContact;
        times[4] = state > 0 ? EclipseCalculator.julianDayOf(c.ephemeris, c.outerEnd) : noContact;
    }

    /** Circumstances at the given hours from the element epoch (EclipseCalculator.evaluate). */
    static EclipseResult circumstances(double hours, EphemerisBody body, SiteLocation site) {
        // Each call makes a new object, so results for different times never share state.
        EclipseResult result = new EclipseResult(hours, body, site);
        EclipseCalculator.evaluate(result, site);
        return result;
    }

    /** Circumstances at the observer's place at the given hours from the element epoch. */
    public static EclipseResult resultAt(double hours) {
        EclipseCalculator c = EclipseService.calculator;
        return circumstances(hours, c.ephemeris, c.site);
    }

    /** Circumstances at the given Julian day, e.g. at sunrise or sunset (contactTimes[5..6]). */
    public static EclipseResult resultAtContact(double jd) {
        // hoursFromDay turns the Julian day into the hour count that the ephemeris works in.
        return resultAt(EclipseService.calculator.ephemeris.hoursFromDay(jd));
    }

    /** Sets current to the circumstances at the given Julian day, or null outside the eclipse. */
    public static void compute(double jd) {
        // Only a positive magnitude counts, so a time when the discs just touch or are apart
        // leaves current null.
        EclipseResult result = resultAtContact(jd);
        // Outside the elements' span the polynomials do not hold.
        current = result.magnitude > 0.0 && EclipseService.calculator.ephemeris.inRange(result.epoch) ? result : null;
    }

    /**
     * Circumstances when the Sun stands on the horizon, searched from the given hours (a sunrise
     * or sunset near the maximum); null when the eclipse is over by then.
     */
    public static EclipseResult findNearest(double hours, EphemerisBody body, SiteLocation site) {
        activeSearch = body;
        try {
            // Secant steps on the Sun's altitude; it changes nearly linearly within minutes.
            double t0 = hours, t1 = hours + 0.05;
            // The root sought is where the altitude equals horizon, so horizon is subtracted; t1
            // starts 0.05 h, that is 3 minutes, after t0.
            double a0 = circumstances(t0, body, site).altitude - horizon;
            EclipseResult result = circumstances(t1, body, site);
            double a1 = result.altitude - horizon;
            // The loop stops after 20 steps, when two times differ by under 1e-5 h (about 0.04 s),
            // or when two equal altitudes would make the division below zero.
            for (int i = 0; i < 20 && Math.abs(t1 - t0) > 1e-5 && a1 != a0; i++) {
                // This is where the secant through (t0, a0) and (t1, a1) crosses zero; for example
                // a0 = 0.002 at t0 = 0 and a1 = 0.001 at t1 = 0.05 give t2 = 0.1.
                double t2 = t1 - a1 * (t1 - t0) / (a1 - a0);
                t0 = t1;
                a0 = a1;
                t1 = t2;
                result = circumstances(t1, body, site);
                a1 = result.altitude - horizon;
            }
            // The last evaluated result is returned, also when the loop stopped on the step limit.
            return result.magnitude > 0.0 ? result : null;
        } finally {
            activeSearch = null;
        }
    }

    /**
     * Julian day at which the magnitude reaches the given value between the contact at jdFrom (C1
     * or C4) and the maximum; out receives the circumstances then.
     */
    public static double findTime(double jdFrom, double magnitude, EclipseResult out) {
        EclipseCalculator c = EclipseService.calculator;
        activeSearch = c.ephemeris;
        try {
            // The magnitude grows from the contact to the maximum, so halving the span converges.
            double from = c.ephemeris.hoursFromDay(jdFrom), to = c.maximum.epoch;
            // Thirty halvings shrink the span by 2^30; a two-hour span ends near 7 microseconds.
            for (int i = 0; i < 30; i++) {
                double middle = (from + to) / 2.0;
                // Below the target means the crossing lies nearer the maximum, so from moves. This
                // works for C4 too, where from is later than to, because from always stays on the
                // contact side.
                if (circumstances(middle, c.ephemeris, c.site).magnitude < magnitude)
                    from = middle;
                else
                    to = middle;
            }
            // to is the side that reached the target, so the returned time has a magnitude at or
            // above it.
            EclipseResult result = circumstances(to, c.ephemeris, c.site);
            // Only these five fields are copied; the other fields of out keep their previous
            // values.
            out.altitude = result.altitude;
            out.azimuth = result.azimuth;
            out.positionAngle = result.positionAngle;
            out.vertexAngle = result.vertexAngle;
            out.magnitude = result.magnitude;
            return c.ephemeris.dayFromTime(to);
        } finally {
            activeSearch = null;
        }
    }

    /**
     * Where the inner shadow's edge meets the Sun at C2 or C3, in radians from the direction of
     * the shadow's motion: 0 on the central line, ±π/2 at the limits of the path.
     */
    public static double angleOf(EclipseResult contact) {
        // (a·v − u·b)/√(a²+b²) is the signed distance of the site from the line the shadow axis
        // moves along, and dividing by L2' gives it in umbral radii.
        double k = (contact.velX * contact.posY - contact.posX * contact.velY) / Math.sqrt(contact.velSq) / contact.radiusB;
        // Clamping keeps asin defined when rounding pushes k a little past ±1, so 1.0000001
        // becomes 1 and gives π/2.
        return Math.asin(Math.max(-1.0, Math.min(1.0, k)));
    }

    /** Date and local time of the given Julian day, as the other times are shown. */
    public static String describeTime(double jd) {
        // deltaUTC is subtracted before formatting in EclipseService.timeZone, and every " - " in
        // the text becomes "-".
        return JulianDateUtils.formatDateTime(jd - EclipseService.deltaUTC, EclipseService.timeZone).replace(" - ", "-");
    }

    /** Web page of the eclipse whose elements have the given epoch: the base plus its date. */
    public static String linkFor(double jd) {
        // The date is formatted with offset 0 and Locale.US, so it uses ASCII digits in the
        // yyyy-MM-dd pattern.
        return EclipseService.serviceContext.getString(R.string.eclipseLinkBase)
                + DateFormatUtils.formatPattern(jd, 0.0, "yyyy-MM-dd", Locale.US);
    }
}
