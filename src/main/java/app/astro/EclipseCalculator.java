/*
 * Computes the local circumstances of one eclipse for a site. solve moves the epoch to the instant
 * where position is perpendicular to velocity, which is greatest eclipse, and evaluate derives
 * distance, magnitude, minorRatio and contactState there. compute starts from that maximum:
 * computeOuter and refine find the two contacts on the radiusA circle, computeInner and
 * refineWithSign find those on the radiusB circle, and classify turns the contact altitudes into
 * eclipseType and eclipsePhase. compute reads site, which this class assigns only in setLocation,
 * so setLocation has to run before compute; the instance getters all read the maximum result.
 */
package app.astro;

public class EclipseCalculator {

    /**
     * Observer position, null until setLocation runs.
     */
    public SiteLocation site;


    /**
     * Contacts where the centre distance equals radiusA, before and after maximum; compute
     * replaces them only when maximum.contactState > 0, otherwise they keep their earlier values.
     */
    public EclipseResult outerStart;

    /**
     * Contacts on the radiusB circle, replaced by computeInner only when maximum.contactState > 1.
     */
    public EclipseResult innerStart;


    public EclipseResult maximum;

    public EclipseResult innerEnd;

    public EclipseResult outerEnd;

    /**
     * Passed to the three-argument EphemerisBody by setLocation when eclipseNumber is past the
     * table, so it must be assigned before that call.
     */
    public String elementLine = "";

    /**
     * Set by classify: starts as maximum.contactState and is lowered to 1 or 0 when the relevant
     * contacts are at or below EclipseFinder.horizon.
     */
    public int eclipseType = 0;

    /**
     * Stays 0 unless the eclipse is visible and exactly one outer contact is below the horizon;
     * classify then sets 1 or 3 for a start below it, 2 or 4 for an end below it.
     */
    public int eclipsePhase = 0;

    public EphemerisBody ephemeris;


    /**
     * Contact fields are filled first so they are never null before compute(). An index above
     * EphemerisTable.rowCount() - 1 falls back to the no-argument EphemerisBody.
     */
    public EclipseCalculator(int eclipseNumber) {
        initContacts();

       if (eclipseNumber <= EphemerisTable.rowCount() - 1)
            ephemeris = new EphemerisBody(eclipseNumber);
        else
            ephemeris = new EphemerisBody();
    }

    /**
     * Finds the time of greatest eclipse, then sets contactState: 0 no contact (magnitude <= 0), 1
     * partial, 2 when distance < radiusB with radiusB >= 0, 3 when radiusB < 0.
     */
    public static EclipseResult solve(EphemerisBody body, SiteLocation site) {
        EclipseResult result = new EclipseResult(0.0, body, site);
        double correction = 1.0;
        int num_iter = 0;

        // Iterate towards the time of greatest eclipse
        while ((correction > 1e-6 || correction < -1e-6) && num_iter < 50) {
            // Newton step along a straight-line track: the dot product of position and velocity
            // over the squared speed is the time offset from closest approach, so subtracting it
            // moves the epoch there. The loop stops once the step is within 1e-6 or after 50
            // steps.
            correction = (result.posX * result.velX + result.posY * result.velY) / result.velSq;
            num_iter++;
            result = new EclipseResult(result.epoch - correction, body, site);
        }
        // The last EclipseResult was built after the final step, so evaluate describes the
        // converged time.
        evaluate(result, site);
        return result;
    }

    /**
     * Fills the circumstances at the result's own time: the angles of computeContact, distance,
     * magnitude, minorRatio and contactState.
     */
    public static void evaluate(EclipseResult result, SiteLocation site) {
        result.computeContact(0, site.latitude);
        result.distance = Math.sqrt(result.posX * result.posX + result.posY * result.posY);

        // Example: radiusA 0.55, radiusB 0.01, distance 0.27 gives magnitude 0.28 / 0.56 = 0.5 and
        // minorRatio 0.54 / 0.56 = 0.964.
        result.magnitude = (result.radiusA - result.distance) / (result.radiusA + result.radiusB);
        result.minorRatio = (result.radiusA - result.radiusB) / (result.radiusA + result.radiusB);


        if (result.magnitude > 0.0) {
            // The negated test matters only for a negative radiusB, so states 2 and 3 both mean
            // the centre distance is inside |radiusB|; radiusB -0.005 with distance 0.003 gives 3.
            if (result.distance < result.radiusB || result.distance < -result.radiusB) {
                if (result.radiusB < 0)
                    result.contactState = 3;
                else
                    result.contactState = 2;
            } else
                result.contactState = 1;
        } else {
            result.contactState = 0;
        }
    }

    /**
     * Gives every contact and maximum a non-null default so classify and the getters have objects
     * to read before compute.
     */
    private void initContacts() {
        outerStart = new EclipseResult();
        innerStart = new EclipseResult();
        innerEnd = new EclipseResult();
        outerEnd = new EclipseResult();

        maximum = new EclipseResult();
    }

    /**
     * Iterates one outer contact; the sign of mode, reused in hour as -1 or 1, picks the side.
     * Each step takes the miss distance k in units of radiusA and the half-chord time b = sqrt(1 -
     * k^2) * radiusA / speed, then moves the epoch until the time to closest approach equals ±b,
     * where distance equals radiusA. Example: radiusA 0.5, speed 0.5 and k 0.6 give b 0.8. Stops
     * within 1e-6 or after 50 steps.
     */
    private EclipseResult refine(double hour, int mode) {
        EclipseResult result = new EclipseResult(hour, ephemeris, site, mode);
        hour = result.mode < 0 ? -1 : 1;

        double accuracy = 1.0;

        for (int num_iter = 0; (accuracy > 1e-6 || accuracy < -1e-6) && num_iter < 50; num_iter++) {
            double a = Math.sqrt(result.velSq);
            double k = ((result.velX * result.posY - result.posX * result.velY) / a) / result.radiusA;
            double b = Math.sqrt(1 - k * k) * hour * result.radiusA / a;
            accuracy = ((result.posX * result.velX + result.posY * result.velY) / result.velSq) - b;
            result = new EclipseResult(result.epoch - accuracy, ephemeris, site, mode);
        }
        return result;
    }

    /**
     * eclipseType starts at the state at maximum. A central eclipse (above 1) drops to 0 when all
     * five points are at or below the horizon, and to 1 when only outer contacts can be above it;
     * a partial one becomes 0 when both outer contacts and maximum are at or below it, else stays
     * 1.
     */
    private void classify() {
        eclipseType = maximum.contactState;

        if (eclipseType > 0) {

            if (eclipseType > 1) {
                if (outerStart.altitude <= EclipseFinder.horizon &&
                        innerStart.altitude <= EclipseFinder.horizon &&
                        innerEnd.altitude <= EclipseFinder.horizon &&
                        outerEnd.altitude <= EclipseFinder.horizon &&
                        maximum.altitude <= EclipseFinder.horizon)
                    eclipseType = 0;
                else if (innerStart.altitude <= EclipseFinder.horizon &&
                        innerEnd.altitude <= EclipseFinder.horizon &&
                        maximum.altitude <= EclipseFinder.horizon)
                    eclipseType = 1;
            } else {
                if (outerStart.altitude <= EclipseFinder.horizon &&
                        outerEnd.altitude <= EclipseFinder.horizon &&
                        maximum.altitude <= EclipseFinder.horizon)
                    eclipseType = 0;
                else
                    eclipseType = 1;
            }
            // Outer start below and outer end at or above the horizon gives 1, raised to 3 when
            // maximum is below or, for a central eclipse, innerEnd is below; the mirror case gives
            // 2, raised to 4 using innerStart.
            eclipsePhase = 0;
            if (eclipseType > 0) {
                if (outerStart.altitude < EclipseFinder.horizon && outerEnd.altitude >= EclipseFinder.horizon) {
                    eclipsePhase = 1;
                    if (maximum.altitude < EclipseFinder.horizon || eclipseType > 1 && innerEnd.altitude < EclipseFinder.horizon)
                        eclipsePhase = 3;
                } else if (outerStart.altitude >= EclipseFinder.horizon && outerEnd.altitude < EclipseFinder.horizon) {
                    eclipsePhase = 2;
                    if (maximum.altitude < EclipseFinder.horizon ||
                            eclipseType > 1 &&
                            innerStart.altitude < EclipseFinder.horizon)
                        eclipsePhase = 4;
                }
            }
        }
    }

    /**
     * Replaces both site and ephemeris, so this eclipseNumber overrides the constructor's choice.
     */
    public void setLocation(double latitude, double longitude, double altitude, double timeZone, int eclipseNumber) {
        site = new SiteLocation(latitude, longitude, altitude, timeZone);
        if (eclipseNumber <= EphemerisTable.rowCount() - 1)
            ephemeris = new EphemerisBody(eclipseNumber);
        else
            ephemeris = new EphemerisBody(eclipseNumber, elementLine, 0.0);
    }

    public double hoursFromDay(double jd) {
        return ephemeris.hoursFromDay(jd);
    }

    /**
     * maximum is solved first because both contact searches start from its epoch and motion; the
     * contact angles are computed with maximum.contactState only after every contact time is
     * known, and classify needs all their altitudes.
     */
    public void compute() {
        maximum = solve(ephemeris, site);

        if (maximum.contactState > 0) {
            computeOuter();
            if (maximum.contactState > 1) {
                computeInner();
                innerStart.computeContact(maximum.contactState, site.latitude);
                innerEnd.computeContact(maximum.contactState, site.latitude);
                // The inner contacts keep this fixed distance, since evaluate is not run on them.
                innerStart.distance = 999.9;
                innerEnd.distance = 999.9;
            }
            outerStart.computeContact(maximum.contactState, site.latitude);

            outerEnd.computeContact(maximum.contactState, site.latitude);
        }
        classify();
    }

    /**
     * Seeds refine with a straight-line estimate: the half-chord time a = sqrt(1 - k^2) * radiusA
     * / speed on each side of maximum, where k is the miss distance over radiusA; modes -2 and 2
     * mark start and end.
     */
    private void computeOuter() {
        double b = Math.sqrt(maximum.velSq);
        double k = ((maximum.velX * maximum.posY - maximum.posX * maximum.velY) / b) / maximum.radiusA;
        double a = Math.sqrt(1 - k * k) * maximum.radiusA / b;
        outerStart = refine(maximum.epoch - a, -2);
        outerEnd = refine(maximum.epoch + a, 2);
    }

    /**
     * Builds a result at the given hour through initialize with mode 0; no site is involved.
     */
    public EclipseResult stateAt(double hour) {
        EclipseResult state = new EclipseResult();
        state.initialize(hour, ephemeris, 0);
        return state;
    }

    /**
     * side == -1 seeks the start contact, and any other value seeks the end. A negative radiusB
     * makes b2 negative, so the offset direction flips to keep the start first.
     */
    public static EclipseResult refineSolution(EclipseResult op, int side, EphemerisBody model, SiteLocation location) {
        double b1 = Math.sqrt(op.velSq);
        double k = (op.velX * op.posY - op.posX * op.velY) / b1;
        k /= op.radiusB;
        double b2 = Math.sqrt(1 - k * k) * op.radiusB / b1;

        if (op.radiusB < 0.0) {
            if (side == -1)
                return refineWithSign(op.epoch + b2, -1, model, location, op);
            return refineWithSign(op.epoch - b2, 1, model, location, op);
        }
        if (side == -1)
            return refineWithSign(op.epoch - b2, -1, model, location, op);
        return refineWithSign(op.epoch + b2, 1, model, location, op);
    }

    /**
     * Same iteration as refine but on the radiusB circle. Flipping sign for a negative op.radiusB
     * keeps sign * radiusB negative for mode -1 and positive for mode 1, so the start still lands
     * before closest approach.
     */
    private static EclipseResult refineWithSign(double hour, int mode, EphemerisBody model, SiteLocation location, EclipseResult op) {
        EclipseResult result = new EclipseResult(hour, model, location, mode);
        double sign = result.mode < 0 ? -1 : 1;
        if (op.radiusB < 0.0) sign = -sign;

        double tol = 1.0;
        for (int iter = 0; (tol > 1e-6 || tol < -1e-6) && iter < 50; iter++) {
            double b1 = Math.sqrt(result.velSq);
            double k = (result.velX * result.posY - result.posX * result.velY) / b1;
            k /= result.radiusB;
            double b2 = Math.sqrt(1 - k * k) * sign * result.radiusB / b1;
            tol = (result.posX * result.velX + result.posY * result.velY) / result.velSq - b2;
            result = new EclipseResult(result.epoch - tol, model, location, mode);
        }
        return result;
    }

    private void computeInner() {
        // Half-chord estimate on the radiusB circle, the same as computeOuter but without dividing
        // by the radius first.
        double d = Math.sqrt(maximum.velSq);
        double k = (maximum.velX * maximum.posY - maximum.posX * maximum.velY) / d;
        k /= maximum.radiusB;
        k = Math.sqrt(1 - k * k);
        double b = k * maximum.radiusB / d;
        // With radiusB < 0, b is negative, so maximum.epoch + b is the earlier time.
        if (maximum.radiusB < 0.0) {
            innerStart = refineWithSign(maximum.epoch + b, -1, ephemeris, site, maximum);

            innerEnd = refineWithSign(maximum.epoch - b, 1, ephemeris, site, maximum);
        } else {
            innerStart = refineWithSign(maximum.epoch - b, -1, ephemeris, site, maximum);

            innerEnd = refineWithSign(maximum.epoch + b, 1, ephemeris, site, maximum);
        }
    }

    /**
     * Uses the inner contacts for a central eclipse and the outer ones otherwise. One 24-hour wrap
     * handles a crossing of midnight: start 23.5 and end 0.5 give -23 + 24 = 1 hour, returned as
     * 60 minutes.
     */
    public double durationMinutes() {
        double end, start;
        if (maximum.contactState >= 2) {
            end = innerEnd.epoch;
            start = innerStart.epoch;
        } else {
            end = outerEnd.epoch;
            start = outerStart.epoch;
        }
        double diff = end - start;
        if (diff < 0)
            diff += 24.0;
        else {
            if (diff >= 24.0)
                diff -= 24.0;
        }
        return diff * 60;
    }


    public OrbitState timeAt(double time) {
        return new OrbitState(time, ephemeris);
    }

    /**
     * Both instance getters report the maximum result, so they reflect the last compute or the
     * default from initContacts.
     */
    public double getObscuration() {
        return computeObscuration(maximum);
    }

    public double getMagnitude() {
        return computeMagnitude(maximum);
    }

    public int getEclipseNumber() {
        return ephemeris.index;
    }

    public static double computeObscuration(EclipseResult op) {
        double ratio = op.magnitude;
        // Obscuration in percent from the two disc radii and the distance between the disc centres
        double alpha, beta, ksi;

        if (ratio <= 0)
            return 0.0;
        if (ratio >= 1)
            return 100.0;
        // contactState 2 uses the square of minorRatio as the covered fraction; any other state
        // with magnitude strictly between 0 and 1 uses the overlap formula from alpha and beta.
        if (op.contactState == 2) {
            ksi = op.minorRatio * op.minorRatio;
        } else {
            alpha = Math.acos((op.radiusA * op.radiusA + op.radiusB * op.radiusB - 2 * op.distance * op.distance) / (op.radiusA * op.radiusA - op.radiusB * op.radiusB));
            beta = Math.acos((op.radiusA * op.radiusB + op.distance * op.distance) / op.distance / (op.radiusA + op.radiusB));
            ksi = (op.minorRatio * op.minorRatio * (Math.PI - beta - alpha) + beta - op.minorRatio * Math.sin(alpha)) / Math.PI;
        }

        // Fraction to percent with one decimal: 0.4567 gives 45.7.
        return Math.floor(ksi * 1000.0 + 0.5) / 10.0;
    }

    public static double computeMagnitude(EclipseResult op) {
        // Example: distance 0.002 and radiusB 0.01 give ratio 0.2 and 1 - 0.2 = 0.8, returned as
        // 80.0; radiusB -0.01 gives the same 80.0 through the negative branch.
        double ratio = op.distance / op.radiusB;
        double magnitude = 1.0 - ratio;
        // A negative ratio comes from a negative radiusB. The result is a percent with one decimal:
        // 0.4567 gives 45.7.
        if (ratio < 0.0)
            magnitude = ratio + 1.0;
        magnitude = Math.floor(magnitude * 1000.0 + 0.5) / 10.0;
        return magnitude;


    }

    /**
     * Converts the state's epoch back to a day number through the body model.
     */
    public static double julianDayOf(EphemerisBody model, OrbitState state) {
        return model.dayFromTime(state.epoch);
    }

    public static double getAltitude(EclipseResult op) {
        return op.altitude;
    }

    public static double getAzimuth(EclipseResult op) {
        return op.azimuth;
    }

    public static double getPositionAngle(EclipseResult op) {
        return op.positionAngle;
    }

    public static double getVertexAngle(EclipseResult op) {
        return op.vertexAngle;
    }

    /**
     * Maps vertexAngle in radians to a clock position in [1, 13] with one decimal. 0 gives 12.0,
     * PI/2 gives 9.0, PI gives 6.0, and -PI/6 gives 13.0.
     */
    public static double getHour(EclipseResult op) {
        double angle;
        double hour;
        angle = op.vertexAngle;
        angle *= 60.0;
        angle /= Math.PI;
        // angle * 60 / PI counts tenths of a clock hour, PI/6 per hour; adding 0.5 before floor
        // rounds to one decimal, so PI/2 gives 90.5, floor 90, then 9.0.
        hour = 120.5 - angle;
        hour = Math.floor(hour);
        hour /= 10.0;
        // Two subtractions of 12 and one addition fold results from angles within a couple of
        // turns into [1, 13]: -4*PI gives 36.0, then 24.0, then 12.0.
        if (hour > 13.0) hour = hour - 12.0;
        if (hour > 13.0) hour = hour - 12.0;
        if (hour < 1.0) hour = hour + 12.0;

        return hour;
    }

    public double getRoundedRatio() {
        return roundedRatio(maximum);
    }

    /**
     * Rounds half up to five decimals on the scaled value: 0.123456 gives floor(12346.1) / 100000
     * = 0.12346.
     */
    public static double roundedRatio(EclipseResult op) {
        double value;
        value = op.magnitude;
        value *= 100000.0;
        value = Math.floor(value + 0.5);
        value /= 100000.0;
        return value;
    }

    public double getRoundedMinorRatio() {
        return roundedMinorRatio(maximum);
    }

    /**
     * Same five-decimal rounding, applied to minorRatio.
     */
    public static double roundedMinorRatio(EclipseResult op) {
        double value;
        value = op.minorRatio;
        value *= 100000.0;
        value = Math.floor(value + 0.5);
        value /= 100000.0;
        return value;
    }
}
