package app.astro;

/**
 * State of the shadow at a given instant, with the basic geometric functions
 * used by the solvers in PassSolver.
 */
public class OrbitState {

    public int mode;
    public double t0Day, tanF1, tanF2, epoch;
    public double posX, posY, declination, sinD, cosD;
    public double mu, l1, l2;
    public double derivX, derivY;
    public double dRate, muRate;
    public double l1Rate, l2Rate;

    public OrbitState(double hour, EphemerisBody b, int mode) {
        initialize(hour, b, mode);
    }

    /**
     * State in mode 0, in which every quantity is computed.
     *
     * @param hour  time of the state
     * @param b     elements of the body
     */
    public OrbitState(double hour, EphemerisBody b) {
        this(hour, b, 0);
    }

    /**
     * Leaves every field at 0 until initialize is called.
     */
    public OrbitState() { }

    /** Scale factor sqrt(1 - e^2 cos^2 d) of the Earth ellipsoid. */
    public double primeVerticalScale() {
        return Math.sqrt(1 - 0.0066943799901463714 * cosD * cosD);
    }

    /** Distance of the axis point from the centre with y scaled by the polar flattening. */
    public double radiusRatio() {
        // 0.9933056200098537 is 1 minus the squared eccentricity, so this equals
        // normalizedRadius() when cosD is ±1.
        return Math.sqrt(posX * posX + posY * posY / 0.9933056200098537);
    }

    /** Scale factor sqrt(1 - e^2 sin^2 d) of the Earth ellipsoid. */
    public double oblateFactor() {
        return Math.sqrt(1 - 0.0066943799901463714 * sinD * sinD);
    }

    /** Position angle of the axis point, measured from the y axis. */
    public double axisAngle() {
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
     * Mode 0 computes every quantity; modes -2 and 2 leave l2 and
     * l2Rate as NaN, modes -1 and 1 leave l1 and l1Rate as NaN.
     */
    protected void initialize(double hour, EphemerisBody thisBody, int mode) {
        // Outside mode 0, tanF1, tanF2 and t0Day are not assigned and keep their
        // previous values.
        this.mode = mode;
        epoch = hour;
        posX = thisBody.xAt(hour);
        posY = thisBody.yAt(hour);
        declination = thisBody.dRadAt(hour);
        sinD = Math.sin(declination);
        cosD = Math.cos(declination);
        mu = thisBody.muRadAt(hour);
        derivX = thisBody.firstDerivativeX(hour);
        derivY = thisBody.firstDerivativeY(hour);
        dRate = thisBody.dRateAt(hour);
        muRate = thisBody.muRateAt(hour);
        if (mode == 0) {
            tanF1 = thisBody.tanF1;
            tanF2 = thisBody.tanF2;
            t0Day = thisBody.dayFromTime(0.);
        }
        // Any mode not listed below leaves all four of these NaN.
        l2Rate = l1Rate = l1 = l2 = Double.NaN;
        if (mode == 0 || mode == -2 || mode == 2) {
            l1 = thisBody.l1At(hour);
            l1Rate = thisBody.l1RateAt(hour);
        }
        if (mode == 0 || mode == -1 || mode == 1) {
            l2 = thisBody.l2At(hour);
            l2Rate = thisBody.l2RateAt(hour);
        }
    }
}
