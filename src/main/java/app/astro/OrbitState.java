package app.astro;

/**
 * State of the shadow at a given instant, with the basic geometric functions
 * used by the solvers in PassSolver.
 */
public class OrbitState {

    public int mode;
    public double ratio, equatorialRadius, polarRadius, epoch;
    public double posX, posY, angleH, sinH, cosH;
    public double kValue, quadratic, quadraticY;
    public double derivX, derivY;
    public double longitude, latitude;
    public double size, distance;

    public OrbitState(double angle, EphemerisBody b, int mode) {
        initialize(angle, b, mode);
    }

    /**
     * State in mode 0, in which every quantity is computed.
     *
     * @param angle time of the state
     * @param b     elements of the body
     */
    public OrbitState(double angle, EphemerisBody b) {
        this(angle, b, 0);
    }

    /**
     * Leaves every field at 0 until initialize is called.
     */
    public OrbitState() { }

    /** Scale factor sqrt(1 - e^2 cos^2 h) of the Earth ellipsoid. */
    public double primeVerticalScale() {
        return Math.sqrt(1 - 0.0066943799901463714 * cosH * cosH);
    }

    /** Distance of the axis point from the centre with y scaled by the polar flattening. */
    public double radiusRatio() {
        // 0.9933056200098537 is 1 minus the squared eccentricity, so this equals
        // normalizedRadius() when cosH is ±1.
        return Math.sqrt(posX * posX + posY * posY / 0.9933056200098537);
    }

    /** Scale factor sqrt(1 - e^2 sin^2 h) of the Earth ellipsoid. */
    public double oblateFactor() {
        return Math.sqrt(1 - 0.0066943799901463714 * sinH * sinH);
    }

    /** Position angle of the axis point, measured from the y axis. */
    public double azimuth() {
        return Math.atan2(posX, posY);
    }

    /** Distance of the axis point from the centre of the plane. */
    public double radius() {
        return Math.sqrt(posX * posX + posY * posY);
    }

    /** Distance of the axis point from the centre with y scaled by primeVerticalScale(). */
    public double normalizedRadius() {
        double u = primeVerticalScale();
        return Math.sqrt(posX * posX + posY * posY / (u * u));
    }

    /**
     * Mode 0 computes every quantity; modes -2 and 2 leave quadraticY and
     * distance as NaN, modes -1 and 1 leave quadratic and size as NaN.
     */
    protected void initialize(double hour, EphemerisBody thisBody, int mode) {
        // Outside mode 0, equatorialRadius, polarRadius and ratio are not assigned and keep their
        // previous values.
        this.mode = mode;
        epoch = hour;
        posX = thisBody.xAt(hour);
        posY = thisBody.yAt(hour);
        angleH = thisBody.dRadAt(hour);
        sinH = Math.sin(angleH);
        cosH = Math.cos(angleH);
        kValue = thisBody.muRadAt(hour);
        derivX = thisBody.firstDerivativeX(hour);
        derivY = thisBody.firstDerivativeY(hour);
        longitude = thisBody.dRateAt(hour);
        latitude = thisBody.muRateAt(hour);
        if (mode == 0) {
            equatorialRadius = thisBody.tanF1;
            polarRadius = thisBody.tanF2;
            ratio = thisBody.dayFromTime(0.);
        }
        // Any mode not listed below leaves all four of these NaN.
        distance = size = quadratic = quadraticY = Double.NaN;
        if (mode == 0 || mode == -2 || mode == 2) {
            quadratic = thisBody.l1At(hour);
            size = thisBody.l1RateAt(hour);
        }
        if (mode == 0 || mode == -1 || mode == 1) {
            quadraticY = thisBody.l2At(hour);
            distance = thisBody.l2RateAt(hour);
        }
    }
}
