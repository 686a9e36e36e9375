package app.astro;

import app.actions.EclipseService;

/**
 * Computes where and when the shadow touches the Earth and the circumstances
 * at the moment of greatest eclipse.  Points that cannot be found are marked
 * with -999 for latitude and longitude and EclipseFinder.noContact for the time.
 */
public class PassSolver {

    /** Eclipse type from 0 to 4 as returned by classify(), or -1 before it is computed. */
    public static int status = -1;

    /** Whether the normalized radius found by classify() is at most 1. */
    public static boolean isElliptic;

    /** Second diagnostic value found by classify(). */
    public static double argument;

    /** Day values of the first and last tangent solutions of the primary shadow. */
    public static double riseJd = EclipseFinder.noContact;
    public static double setJd = EclipseFinder.noContact;

    /** Day values of the first and last tangent solutions of the other shadow. */
    public static double riseJdAlt = EclipseFinder.noContact;
    public static double setJdAlt = EclipseFinder.noContact;

    /** Day value of the moment of greatest eclipse. */
    public static double maximumJd = EclipseFinder.noContact;

    /** Latitude, longitude and time of the tangent solutions. */
    public static double[] riseState = new double[3];
    public static double[] setState = new double[3];
    public static double[] riseStateAlt = new double[3];
    public static double[] setStateAlt = new double[3];

    /**
     * State at the moment of greatest eclipse:
     *   [0] latitude, [1] longitude, [2] time, [3] value derived from the
     *   shadow size and speed, 0 when the axis misses the Earth.
     */
    public static double[] result = new double[4];

    /**
     * Finds the two points where the edge of the shadow meets the Earth's limb,
     * one on each side of the axis.
     *
     * @param antumbral use the absolute value of l2 as shadow radius
     */
    public static boolean solveLimitPoints(OrbitState state, double[] first, double[] second, boolean antumbral, boolean applyRefraction) {
        // Points on the Earth's limb satisfy x² + (y/scale)² = 1, so scale stretches y to turn the
        // ellipse into a unit circle.
        double scale = state.primeVerticalScale();
        double radius = state.radius();
        double axisAngle = state.axisAngle();
        double penumbra = state.l1;
        double shadow = antumbral ? Math.abs(state.l2) : penumbra;
        double factor = 1.;
        boolean ok = false;
        // Loops 0 to 2 refine the Earth radius along the found direction and solve the first point
        // on loop 2. Loops 3 to 5 restart from radius 1, mirror the angle and solve the second
        // point on loop 5.
        for (int loop = 0; loop < 6; loop++) {
            if (loop == 3) {
                factor = 1.;
            }
            // Law of cosines for the triangle formed by the axis distance, the Earth radius and
            // the shadow radius. For example, radius 0.5, factor 1 and shadow 0.6 give (0.25 + 1 -
            // 0.36) / 1 = 0.89.
            double cosine = (radius * radius + factor * factor - shadow * shadow) / (2. * radius * factor);
            if (Math.abs(cosine) > 1.) {
                // Rounding may push the cosine just past ±1, and up to 0.0001 beyond is clamped.
                // Anything larger means the circles do not meet.
                if (!(Math.abs(cosine) - 1. < 0.0001)) {
                    // When this happens on loops 3 to 5, first already holds the first point even
                    // though false is returned.
                    return false;
                }
                cosine = Math.signum(cosine) * 1.;
            }
            double angle = Math.acos(cosine);
            if (loop >= 3) {
                angle = -angle;
            }
            angle += axisAngle;
            double x = Math.sin(angle) * factor;
            double y = Math.cos(angle) * factor;
            if (loop != 2 && loop != 5) {
                double scaledY = y / scale;
                // Rescales factor so the point at this angle lies on the ellipse rather than on
                // the unit circle.
                factor /= Math.sqrt(x * x + scaledY * scaledY);
            } else if (loop == 2) {
                ok = solveFromVector(x, y, scale, state, first, applyRefraction);
                if (first.length > 3) {
                    first[3] = x;
                }
            } else if (loop == 5) {
                if (solveFromVector(x, y, scale, state, second, applyRefraction)) {
                    ok = true;
                }
                if (second.length > 3) {
                    second[3] = x;
                }
            }
        }
        return ok;
    }

    public static void refresh() {
        reset();
        status = evaluateStatus();
        // A failed solve leaves the sentinel in the state's time, and the day value keeps it.
        solveTangent(true, false, true, riseState, false);
        riseJd = riseState[2] > EclipseFinder.noContact ? EclipseService.calculator.ephemeris.dayFromTime(riseState[2]) : EclipseFinder.noContact;
        solveTangent(false, false, true, setState, false);
        setJd = setState[2] > EclipseFinder.noContact ? EclipseService.calculator.ephemeris.dayFromTime(setState[2]) : EclipseFinder.noContact;
        // classify returns 0 or 1 only when the axis point stands more than |l2| outside
        // the normalized Earth. The other shadow and the greatest-eclipse point are then not
        // solved and get the sentinels.
        if (status <= 1) {
            riseJdAlt = EclipseFinder.noContact;
            setJdAlt = EclipseFinder.noContact;
            riseStateAlt[2] = EclipseFinder.noContact;
            setStateAlt[2] = EclipseFinder.noContact;
            result[0] = -999;
            result[1] = -999;
            result[2] = EclipseFinder.noContact;
            result[3] = 0;
            return;
        }
        solveTangent(true, true, true, riseStateAlt, false);
        // The sentinel is compared with >, so a failed solve keeps the sentinel instead of being
        // converted.
        if (riseStateAlt[2] > EclipseFinder.noContact) {
            riseJdAlt = EclipseService.calculator.ephemeris.dayFromTime(riseStateAlt[2]);
        } else {
            riseJdAlt = EclipseFinder.noContact;
        }
        solveTangent(false, true, true, setStateAlt, false);
        if (setStateAlt[2] > EclipseFinder.noContact) {
            setJdAlt = EclipseService.calculator.ephemeris.dayFromTime(setStateAlt[2]);
        } else {
            setJdAlt = EclipseFinder.noContact;
        }
        computeCulmination();
    }

    /**
     * Geographic position of the shadow axis on the surface for the given state.
     */
    public static boolean computeCenterPoint(OrbitState state, double[] out) {
        return computeCenterPointAt(state, out, 0.);
    }

    /**
     * Geographic position of the shadow axis at the given height above the
     * ellipsoid; when out has a fourth element it also receives a value derived
     * from the shadow size and speed, and out[2] the time of the state.
     *
     * @param height height in Earth radii; pass 0 for the surface
     */
    public static boolean computeCenterPointAt(OrbitState state, double[] out, double height) {
        // computeGeodetic leaves the height in out[2], which is read below as zeta before
        // out[2] is replaced by the time.
        if (!computeGeodetic(state.posX, state.posY, state, out, false, height)) {
            return false;
        }
        if (out.length > 3) {
            double zeta = out[2];
            double vx = state.l2 - EclipseService.calculator.ephemeris.tanF2 * zeta;
            double s = Math.toRadians(EclipseService.calculator.ephemeris.muLinear);
            double vy = state.derivY - state.posX * s * state.sinD;
            double vz = state.derivX + state.posY * s * state.sinD - s * zeta * state.cosD;
            out[3] = vx * 120.0 / Math.sqrt(vz * vz + vy * vy);
            out[2] = state.epoch;
        }
        // computeGeodetic returns longitudes from -π to 2π, and this shifts the negative ones so
        // out[1] ends between 0 and 2π.
        if (out[1] < 0) {
            out[1] += 6.283185307179586;
        }
        return true;
    }

    /**
     * Time offset at which a point starting at (x0, y0) and moving with
     * velocity (x1, y1) reaches the unit circle, with y scaled for the
     * ellipsoid at the given cosine; EclipseFinder.noContact when it never does.
     *
     * @param negative take the earlier root
     */
    private static double solveDistance(double x0, double y0, double x1, double y1, double cosD, boolean negative) {
        // Dividing by primeVerticalScale() stretches y so the ellipsoid's limb becomes the unit
        // circle. With cosD = 0 the scale is 1.
        double scale = Math.sqrt(1. / (1. - 0.0066943799901463714 * cosD * cosD));
        y0 *= scale;
        y1 *= scale;
        double mag = Math.sqrt(x1 * x1 + y1 * y1);
        // Signed distance of the line of motion from the centre. A magnitude above 1 means the
        // line misses the circle.
        double sine = (x1 * y0 - x0 * y1) / mag;
        double discriminant = 1. - sine * sine;
        if (discriminant < 0) return EclipseFinder.noContact;
        double cosine = -(x0 * x1 + y0 * y1) / (mag * mag);
        int sign = negative ? -1 : 1;
        // With start (-2, 0), velocity (1, 0) and cosD 0, the midpoint is 2 and the half width is
        // 1, so the roots are 1 and 3. negative gives 1, the entry time, and otherwise 3 is
        // returned. A zero velocity gives NaN.
        return cosine + sign * Math.sqrt(discriminant) / mag;
    }

    /**
     * Finds where the shadow axis first or last touches the Earth.
     */
    public static boolean searchPassDefault(boolean rise, double[] out) {
        return searchPass(rise, out, false);
    }

    /**
     * Steps from the initial guess in small time increments until the axis
     * point can be converted to geographic coordinates.
     */
    public static boolean searchPass(boolean rise, double[] out, boolean applyRefraction) {
        double lower = initialGuess(rise);
        // A sentinel from initialGuess means the axis never reaches the Earth, so no stepping is
        // tried.
        if (lower <= EclipseFinder.noContact) {
            out[0] = -999;
            out[1] = -999;
            out[2] = EclipseFinder.noContact;
            return false;
        }
        double candidate = lower;
        boolean ok;
        int loop = 0;
        OrbitState shadow;
        // Steps 0.0002 forward for rise and backward for set, at most 10 times. Stepping stops
        // early once the axis point lies more than 1.03 radii out.
        do {
            shadow = new OrbitState(candidate, EclipseService.calculator.ephemeris);
            ok = solveFromVector(shadow.posX, shadow.posY, 0., shadow, out, applyRefraction);
            out[2] = candidate;
            candidate = rise ? candidate + 0.0002 : candidate - 0.0002;
            loop++;
        } while (!ok && loop < 10 && shadow.radiusRatio() < 1.03 && candidate != EclipseFinder.noContact);
        // On failure out[2] reports the starting estimate, not the last step tried.
        if (!ok) out[2] = lower;
        return ok;
    }

    /**
     * Time at which the axis reaches the Earth's limb, refined once with the
     * state at the first estimate.
     */
    public static double initialGuess(boolean rise) {
        EphemerisBody body = EclipseService.calculator.ephemeris;
        // The first estimate uses only the linear terms of the elements, with the ellipsoid scale
        // taken at the base angle.
        double lower = solveDistance(body.xBase, body.yBase, body.xLinear, body.yLinear, Math.cos(Math.toRadians(body.dBase)), rise);
        if (lower == EclipseFinder.noContact) return EclipseFinder.noContact;
        OrbitState s0 = new OrbitState(lower, EclipseService.calculator.ephemeris);
        // One correction uses the full state at the first estimate. The result is an offset from
        // that estimate.
        return lower + solveDistance(s0.posX, s0.posY, s0.derivX, s0.derivY, s0.cosD, rise);
    }

    /**
     * Iterates the time at which a point on the edge of the shadow, placed by
     * the given factor between the two shadow radii, reaches the Earth's limb.
     *
     * @param ascend take the point on the other side of the axis
     * @param factor interpolation factor between the two shadow radii
     */
    public static boolean iterateTarget(double initial, boolean rise, boolean ascend, double factor, double[] out, boolean applyRefraction) {
        OrbitState state;
        OrbitState later;
        double scale;
        double posX;
        double posY;
        int loop = 1;
        double change = 0.;
        // Loops 1 to 8 may correct the time. Loop 9 only recomputes the point at the last
        // corrected time, and the loop stops earlier once a correction is under 0.0001.
        do {
            state = new OrbitState(initial, EclipseService.calculator.ephemeris);
            later = new OrbitState(initial + 0.1, EclipseService.calculator.ephemeris);
            scale = state.primeVerticalScale();
            double base = northComponent(state);
            // Rates are forward differences over a step of 0.1.
            double slope = (northComponent(later) - base) / 0.1;
            double base2 = l1RateTerm(state);
            base2 -= (base2 - l2RateTerm(state)) * factor;
            double base3 = eastComponent(state);
            base3 -= (base3 - eastComponentMax(state)) * factor;
            double slope2 = eastComponent(later);
            slope2 -= (slope2 - eastComponentMax(later)) * factor;
            slope2 = (slope2 - base3) / 0.1;
            double change2 = state.l1;
            // Shadow radius interpolated by factor. Factor 0 gives |l1| and factor 1 gives
            // |l2|. With factor 0.5 it is |l1 - l2| / 2.
            change2 = Math.abs(change2 - (state.l2 + change2) * factor);
            double dist = Math.sqrt(base * base + base3 * base3);
            double deriv;
            double deriv2;
            if (ascend) {
                deriv = state.derivX + slope * change2 / dist;
                deriv2 = state.derivY + slope2 * change2 / dist;
            } else {
                deriv = state.derivX - slope * change2 / dist;
                deriv2 = state.derivY - slope2 * change2 / dist;
            }
            deriv2 /= scale;
            double angle = Math.atan((base - base2 * dist) / base3);
            // Math.atan returns an angle whose cosine is positive, so ascend always turns the
            // point to the opposite side of the axis.
            if (ascend && Math.cos(angle) > 0) angle += Math.PI;
            posX = state.posX - Math.sin(angle) * change2;
            posY = state.posY - change2 * Math.cos(angle);
            double posY2 = posY / scale;
            if (loop < 9) {
                dist = deriv * deriv + deriv2 * deriv2;
                angle = (posX * deriv2 - deriv * posY2) / Math.sqrt(dist);
                if (Math.abs(angle) > 1.) {
                    if (Math.abs(angle) - 1. < 0.0001) {
                        angle = Math.signum(angle) * 1.;
                    } else {
                        out[0] = -999;
                        out[1] = -999;
                        out[2] = EclipseFinder.noContact;
                        return false;
                    }
                }
                angle = Math.asin(angle);
                if (rise) angle = Math.PI - angle;
                change = Math.cos(angle) / Math.sqrt(dist) - (posX * deriv + posY2 * deriv2) / dist;
                initial += change;
            }
            loop++;
        } while (loop <= 9 && Math.abs(change) > 0.0001);
        // state is the one at which posX and posY were computed, so out[2] gets the time that
        // matches the returned point.
        boolean ok = solveFromVector(posX, posY, scale, state, out, applyRefraction);
        out[2] = state.epoch;
        return ok;
    }

    /**
     * Iterates the time at which the edge of the shadow is tangent to the
     * Earth's limb.
     *
     * @param antumbral use the absolute value of l2 as shadow radius
     * @param external  keep the sign of the shadow radius; otherwise negate it
     */
    public static boolean solveTangent(boolean rise, boolean antumbral, boolean external, double[] out, boolean applyRefraction) {
        double initial = 0.;
        OrbitState state;
        double shadowRadius;
        double factor = 1.;
        double change;
        double scale;
        double scaledY;
        double norm;
        int loop = 0;
        // Newton-style iteration starting from time 0. It runs at most 10 passes and stops once a
        // correction is under 0.00005.
        do {
            state = new OrbitState(initial, EclipseService.calculator.ephemeris);
            double dx = state.derivX;
            double dy = state.derivY;
            scale = Math.sqrt(dx * dx + dy * dy);
            shadowRadius = antumbral ? Math.abs(state.l2) : state.l1;
            shadowRadius = external ? shadowRadius : -shadowRadius;
            double area = state.posX * state.derivY - state.derivX * state.posY;
            // Shadow radius plus Earth radius gives external tangency. With external false the
            // radius is negated and the difference gives internal tangency.
            double reach = shadowRadius + factor;
            double sine = area / (scale * reach);
            if (Math.abs(sine) > 1.) {
                if (Math.abs(sine) - 1. < 0.0001) {
                    sine = Math.signum(sine) * 1.;
                } else {
                    out[0] = -999;
                    out[1] = -999;
                    out[2] = EclipseFinder.noContact;
                    return false;
                }
            }
            double angle = Math.asin(sine);
            if (rise) angle = Math.PI - angle;
            double cross = state.posX * state.derivX + state.posY * state.derivY;
            change = reach * Math.cos(angle) / scale - cross / (scale * scale);
            initial += change;
            double radius = Math.sqrt(state.posX * state.posX + state.posY * state.posY);
            // From here shadowRadius holds the ellipsoid scale, and the final solveFromVector call
            // receives it as such.
            shadowRadius = state.primeVerticalScale();
            scaledY = state.posY / shadowRadius;
            norm = Math.sqrt(state.posX * state.posX + scaledY * scaledY);
            // Distance from the centre to the ellipse along the axis direction, used as the Earth
            // radius in the next pass.
            factor = radius / norm;
            loop++;
        } while (loop <= 9 && Math.abs(change) > 0.00005);
        // Projects the axis point radially onto the ellipse so solveFromVector accepts it as a
        // limb point.
        double posX = state.posX / norm;
        boolean ok = solveFromVector(posX, scaledY / norm * state.primeVerticalScale(), shadowRadius, state, out, applyRefraction);
        if (ok) {
            out[2] = state.epoch;
            if (out.length > 3) out[3] = posX;
        }
        return ok;
    }

    /**
     * Updates status, argument and isElliptic. statusOf leaves all three untouched.
     */
    public static int evaluateStatus() {
        double[] check = new double[2];
        status = classify(EclipseService.calculator.ephemeris, check);
        argument = check[1];
        isElliptic = check[0] <= 1;
        return status;
    }

    public static int statusOf(EphemerisBody body) {
        return classify(body, new double[2]);
    }

    /**
     * Classifies the eclipse as 0 to 4 from the shadow state at the body's
     * reference time; diagnostics receives the normalized radius and a ratio
     * of the shadow radius.
     */
    private static int classify(EphemerisBody body, double[] diagnostics) {
        double h = body.getMaxTime();
        OrbitState state = new OrbitState(h, body);
        diagnostics[0] = state.normalizedRadius();
        // A normalized radius beyond 1 by more than |l2| gives 0 or 1. Otherwise a
        // negative l2 gives 3, and the remaining cases give 2 or 4.
        if (diagnostics[0] - Math.abs(state.l2) > 1)
            if ((diagnostics[1] = (state.l1 - diagnostics[0] + 1.) / state.l1) - state.l1 > 1)
                return 0;
            else return 1;
        if (state.l2 < 0.) return 3;
        // diagnostics[1] is written only in the first branch. Here it keeps the caller's value,
        // which is 0 for the fresh arrays passed in this class.
        if (!(diagnostics[1] <= 1)) return 2;
        double axis = diagnostics[0];
        axis = state.l2 - Math.sqrt(1. - axis * axis) * body.tanF2;
        return axis < 0. ? 4 : 2;
    }

    /**
     * Converts a point of the fundamental plane into latitude and longitude on
     * the ellipsoid; out[2], when present, receives the third coordinate.
     *
     * @param farSide  use the negative square root
     * @param range    height in Earth radii; 0 for the surface
     */
    public static boolean computeGeodetic(double x, double y, OrbitState state, double[] out, boolean farSide, double range) {
        double scale = 1. / state.primeVerticalScale();
        double sine = state.sinD * scale;
        // 0.99664718933525 equals sqrt(1 - 0.0066943799901463714), the ratio of the polar to the
        // equatorial axis.
        double cosine = state.cosD * scale * 0.99664718933525;
        double mag = y * scale;
        // Turns the height into a distance from the centre in Earth radii. With range 0 the point
        // lies on the surface.
        range += 1;
        // A negative value means the point lies outside the sphere of that radius seen along the
        // axis.
        double discriminant = range * range - x * x - mag * mag;
        if (discriminant < 0) {
            out[0] = -999;
            out[1] = -999;
            return false;
        }
        double height = Math.sqrt(discriminant);
        // The negative root picks the point on the far side of the Earth.
        if (farSide) height *= -1;
        x /= range;
        mag /= range;
        double posZ = height / range;
        // asin gives the reduced latitude, and dividing its tangent by the axis ratio converts it
        // to a geodetic latitude.
        out[0] = Math.atan(Math.tan(Math.asin(cosine * mag + sine * posZ)) / 0.99664718933525);
        // deltaTSeconds is turned into an angle at the Earth's rotation rate in radians per
        // second.
        out[1] = Math.atan2(x, -sine * mag + cosine * posZ) - state.mu + EclipseService.calculator.ephemeris.deltaTSeconds * 7.292116347174743e-05;
        while (out[1] < -Math.PI) out[1] += 6.283185307179586;
        while (out[1] > 6.283185307179586) out[1] -= 6.283185307179586;
        if (out.length > 2)
            out[2] = height;
        return true;
    }

    /**
     * Converts a point that lies on the Earth's limb into geographic
     * coordinates; returns false when the point is not on the limb.
     */
    public static boolean solveFromVector(double x, double y, double yScale, OrbitState state, double[] out, boolean applyRefraction) {
        // A zero argument means the ellipsoid scale of this state is used.
        if (yScale == 0.) yScale = state.primeVerticalScale();
        double scaledY = y / yScale;
        double modulus = Math.sqrt(x * x + scaledY * scaledY);
        // Only points within 0.0001 of the limb are accepted. They are then normalized exactly
        // onto it.
        if (Math.abs(1. - modulus) < 0.0001) {
            x /= modulus;
            double posY = y / modulus;
            double posZ = scaledY / modulus;
            if (applyRefraction) {
                yScale = (state.l1 / 2. + 1. - state.radius()) * 0.009298260687634802 / state.l1 + EclipseFinder.horizon;
                modulus = Math.sqrt(x * x + posZ * posZ + yScale * yScale);
                x /= modulus;
                posY /= modulus;
            }
            if (out.length > 2)
                out[2] = state.epoch;
            // The factor 0.999999 keeps the point just inside the limb so rounding cannot make the
            // discriminant in computeGeodetic negative. applyRefraction is passed on as the
            // far-side flag. computeGeodetic overwrites out[2] with the height, so callers that
            // need the time write it again afterwards.
            boolean ok = toGeodeticAt(x * 0.999999, posY * 0.999999, state, out, applyRefraction);
            if (!ok) out[0] = out[1] = -999;
            return ok;
        }
        return false;
    }

    /**
     * Computes the circumstances at the body's reference time; when the axis
     * misses the Earth, the nearest point of the limb is used instead.
     */
    public static boolean computeCulmination() {
        OrbitState state = new OrbitState(EclipseService.calculator.ephemeris.getMaxTime(), EclipseService.calculator.ephemeris);
        double scale = 1. / state.primeVerticalScale();
        double posY = state.posY * scale;
        double posX = state.posX;
        double z = posY * posY;
        // Squared depth of the axis point below the plane of the limb. It is positive only when
        // the axis meets the Earth.
        double w = 1. - posX * posX - z;
        boolean ok;
        if (w > 0.) {
            w = Math.sqrt(w);
            double vx = state.l2 - state.tanF2 * w;
            double s = Math.toRadians(EclipseService.calculator.ephemeris.muLinear);
            double vy = state.derivY - state.posX * s * state.sinD;
            double vz = state.derivX + state.posY * s * state.sinD - s * w * state.cosD;
            double speed = Math.sqrt(vz * vz + vy * vy);
            ok = computeCenterPoint(state, result);
            // The absolute value is stored, unlike the signed value of computeCenterPointAt.
            result[3] = Math.abs(vx * 120.0 / speed);
        } else {
            ok = false;
        }
        // When the axis misses, result holds the limb point nearest the axis, found by radial
        // projection, and result[3] is 0.
        if (!ok) {
            double dx = state.posX;
            double norm = Math.sqrt(dx * dx + z);
            double rate = state.posX / norm;
            double dy = posY;
            dy = dy / (norm * scale);
            // Turns scale back into primeVerticalScale() for solveFromVector.
            scale = 1 / scale;
            solveFromVector(rate, dy, scale, state, result, false);
            result[3] = 0;
        }
        result[2] = state.epoch;
        maximumJd = EclipseService.calculator.ephemeris.dayFromTime(state.epoch);
        return ok;
    }

    /**
     * destination may hold at most 4 elements, because System.arraycopy throws when it asks for
     * more than result holds.
     */
    public static boolean copyResult(double[] destination) {
        boolean ok = computeCulmination();
        System.arraycopy(result, 0, destination, 0, destination.length);
        return ok;
    }

    /**
     * Iterates the point of the shadow edge, placed by the given factor between
     * the two shadow radii and on the side given by count, that lies on the
     * Earth's surface.
     */
    public static boolean solveIterative(OrbitState state, double[] out, double factor, int side) {
        // Alternates between the edge direction and the height of the point above the fundamental
        // plane. It runs at most 6 passes and stops once the combined change of x and height is
        // under 0.0001.
        int loop = 0;
        double height = 0.;
        double previous = state.posX;
        double yScale = state.primeVerticalScale();
        double scale = state.oblateFactor();
        double posX = l1RateTerm(state);
        posX -= (posX - l2RateTerm(state)) * factor;
        double posY = northComponent(state);
        double posZ = eastComponent(state);
        posZ -= (posZ - eastComponentMax(state)) * factor;
        EphemerisBody body = EclipseService.calculator.ephemeris;
        double sine = Math.sin(body.dLinear - body.dQuadratic);
        double cosine = Math.cos(body.dLinear - body.dQuadratic);
        double base3 = Math.atan(posY / posZ);
        while (true) {
            if (loop > 0) {
                base3 = Math.atan((posY - state.dRate * height - posX / Math.cos(base3)) / (posZ - state.muRate * height * state.cosD));
            }
            double vx = state.l1 - body.tanF1 * height;
            // The interpolated shadow radius, always taken negative. side then picks the side of
            // the axis by its sign.
            double s = -Math.abs(vx - factor * (state.l2 - body.tanF2 * height + vx));
            s *= side;
            double x = state.posX - Math.sin(base3) * s;
            double y = state.posY - s * Math.cos(base3);
            double scaledY = y / yScale;
            double w = 1. - x * x - scaledY * scaledY;
            // A negative value means the edge point lies off the Earth, and out is left unchanged.
            if (w < 0.) return false;
            double next = scale * (Math.sqrt(w) * cosine - scaledY * sine);
            loop++;
            if (loop >= 6 || !(Math.abs(x - previous) + Math.abs(next - height) > 0.0001)) {
                return toGeodetic(x, y, state, out);
            }
            height = next;
            previous = x;
        }
    }

    /**
     * Finds up to two points where the edge of the primary shadow meets the
     * Earth's limb and returns how many were converted to geographic
     * coordinates.
     */
    public static int countSolutions(OrbitState state, double[] point1, double[] point2, boolean applyRefraction) {
        // Both points are set to -999 first, so a point that is not found keeps the sentinel.
        boolean found;
        int total = 0;
        double primary = 0;
        double secondary = 1;
        double x = 0;
        double y = 0;
        point2[0] = -999;
        point2[1] = -999;
        point1[0] = -999;
        point1[1] = -999;
        double yScale = state.primeVerticalScale();
        double angle = eastComponent(state);
        double change = northComponent(state);
        double theta = Math.atan(change / angle);
        double start = theta;
        // Loops 0 to 2 refine the Earth radius and test the first point on loop 2. Loops 3 to 5
        // restart on the opposite side, turned by π.
        for (int loop = 0; loop < 6; loop++) {
            if (loop == 3) {
                primary = 0;
                secondary = 1;
                theta = start + Math.PI;
            }
            double cosine = (state.posX * Math.cos(theta) - state.posY * Math.sin(theta)) / secondary;
            if (Math.abs(cosine) <= 1) {
                cosine = Math.asin(cosine) + theta;
                x = Math.cos(cosine) * secondary;
                y = Math.sin(cosine) * secondary;
                double posY = x / yScale;
                if (loop == 2 || loop == 5) {
                    double posX = state.posX;
                    double posZ = state.posY;
                    // Squared distance between the axis point and the found limb point, with the
                    // two coordinates taken in swapped order.
                    primary = (posX - y) * (posX - y) + (posZ - x) * (posZ - x);
                } else {
                    secondary /= Math.sqrt(y * y + posY * posY);
                }
            } else {
                primary = 1;
            }
            change = state.l1;
            // A limb point counts only if it lies within the shadow radius of the axis.
            if (primary <= change * change) {
                if (loop == 2) {
                    point1[2] = state.epoch;
                    found = solveFromVector(y, x, yScale, state, point1, applyRefraction);
                    if (found) total++;
                }
                if (loop == 5) {
                    point2[2] = state.epoch;
                    found = solveFromVector(y, x, yScale, state, point2, applyRefraction);
                    if (found) total++;
                }
            } else {
                // After loop++ this jumps to loop 3 or ends the search, so a miss on one side
                // skips the rest of that side.
                loop = loop <= 2 ? 2 : 5;
            }
        }
        return total;
    }

    /**
     * The arrays are replaced rather than cleared, so arrays obtained earlier keep their old
     * values.
     */
    public static void reset() {
        status = -1;
        isElliptic = false;
        argument = 0.;

        riseJd = EclipseFinder.noContact;
        setJd = EclipseFinder.noContact;
        riseJdAlt = EclipseFinder.noContact;
        setJdAlt = EclipseFinder.noContact;
        maximumJd = EclipseFinder.noContact;
        riseState = new double[3];
        setState = new double[3];
        riseStateAlt = new double[3];
        setStateAlt = new double[3];
        result = new double[4];
        result[0] = -999;
        result[1] = -999;
        result[2] = EclipseFinder.noContact;
        result[3] = 0;
    }

    public static boolean toGeodetic(double x, double y, OrbitState state, double[] result) {
        return toGeodeticAt(x, y, state, result, false);
    }

    public static boolean toGeodeticAt(double x, double y, OrbitState state, double[] result, boolean farSide) {
        return computeGeodetic(x, y, state, result, farSide, 0);
    }

    /**
     * These terms come in pairs using tanF1 and tanF2. The solvers interpolate each pair by the
     * same factor.
     */
    public static double l1RateTerm(OrbitState config) {
        return -config.l1Rate - config.muRate * config.posX * config.cosD * EclipseService.calculator.ephemeris.tanF1;
    }

    public static double l2RateTerm(OrbitState config) {
        return -config.l2Rate - config.muRate * config.posX * config.cosD * EclipseService.calculator.ephemeris.tanF2;
    }

    public static double northComponent(OrbitState config) {
        return -config.derivY + config.muRate * config.posX * config.sinD;
    }

    public static double eastComponent(OrbitState config) {
        return config.derivX + config.posY * config.muRate * config.sinD + config.muRate * config.l1 * config.cosD * EclipseService.calculator.ephemeris.tanF1;
    }

    public static double eastComponentMax(OrbitState config) {
        return config.derivX + config.posY * config.muRate * config.sinD + config.muRate * config.l2 * config.cosD * EclipseService.calculator.ephemeris.tanF2;
    }

}
