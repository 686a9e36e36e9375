/*
 * Turns the geocentric shadow state computed by OrbitState into values relative to one observer.
 * The constructor first lets OrbitState evaluate the elements at time t. It then projects the site
 * onto the fundamental plane as xi, eta and zeta and subtracts that from the shadow's position,
 * velocity and cone radii. computeContact is a separate, later step that uses the stored hour
 * angle to fill the sky-position fields. distance, magnitude, minorRatio and contactState are not
 * assigned in this class.
 */
package app.astro;

/**
 * Local circumstances at one time and site: the shadow state of OrbitState seen from a
 * SiteLocation, by the Besselian method (Meeus, Elements of Solar Eclipses; Explanatory
 * Supplement). posX and posY hide the OrbitState fields of those names: here they are
 * u = x - xi and v = y - eta; distance is the distance m of the site from the shadow axis.
 */
public class EclipseResult extends OrbitState {

    public double posX, posY, distance, magnitude;
    /** a = x' - xi', b = y' - eta' (per hour), velSq = a^2 + b^2. */
    public double velX, velY, velSq;
    /** L1' and L2', the penumbral and umbral radii in the plane of the site. */
    public double radiusA, radiusB;
    public double minorRatio;
    public int contactState;
    /** Sun's altitude (rad) and its sine, azimuth from north through east (rad). */
    public double altitude, sinAltitude, azimuth;
    /** Position angle P of the contact point from north through east, vertex angle V from the zenith (rad). */
    public double positionAngle, vertexAngle;
    /**
     * Kept from construction, so computeContact can reuse the hour angle and the site's projection
     * without the SiteLocation.
     */
    private double xi, eta, localHour;

    public EclipseResult() { }

    public EclipseResult(double t, EphemerisBody e, SiteLocation s) {
        this(t, e, s, 0);
    }

    /**
     * Mode 0 is any time, modes -2 and 2 the outer contacts (L1'), -1 and 1 the inner ones (L2').
     */
    public EclipseResult(double t, EphemerisBody e, SiteLocation s, int mode) {
        // super must run first, because mu, sinD, cosD, derivX, derivY, l1 and l2 used below come
        // from it.
        super(t, e, mode);
        // H = mu - longitude (west positive) - 0.00417807 deg per second of delta T; sinD and cosD
        // of OrbitState are those of the declination d, muRate and dRate its mu' and d'.
        localHour = mu - s.longitude - Math.toRadians(0.00417807 * e.deltaTSeconds);
        xi = s.rhoCoordinate * Math.sin(localHour);
        eta = s.zCoordinate * cosD - s.rhoCoordinate * Math.cos(localHour) * sinD;
        double zeta = s.zCoordinate * sinD + s.rhoCoordinate * Math.cos(localHour) * cosD;
        posX = super.posX - xi;
        posY = super.posY - eta;
        // The site moves with Earth's rotation, so its own rates are taken off the shadow's rates
        // to give motion relative to the observer.
        velX = derivX - muRate * s.rhoCoordinate * Math.cos(localHour);
        velY = derivY - (muRate * xi * sinD - zeta * dRate);
        velSq = velX * velX + velY * velY;
        // Each cone radius changes with the site's height zeta above the fundamental plane, scaled
        // by that cone's tangent.
        radiusA = l1 - zeta * e.tanF1;
        radiusB = l2 - zeta * e.tanF2;
    }

    /**
     * Fills altitude, azimuth, position angle and vertex angle; the inner contacts of a total
     * eclipse (eclipseType 3) touch the Sun's limb opposite the Moon's centre.
     */
    public void computeContact(int eclipseType, double lat) {
        double cosLocal = Math.cos(localHour);
        sinAltitude = sinD * Math.sin(lat) + cosD * Math.cos(lat) * cosLocal;
        altitude = Math.asin(sinAltitude);
        azimuth = Math.atan2(-cosD * Math.sin(localHour), sinD * Math.cos(lat) - cosD * cosLocal * Math.sin(lat));
        positionAngle = Math.atan2(posX, posY);
        // mode is the contact mode given to the constructor and passed on to OrbitState.
        if (eclipseType == 3 && (mode == 1 || mode == -1))
            positionAngle += Math.PI;
        // atan2(xi, eta) is the site's parallactic direction; subtracting it turns the angle
        // counted from north into one counted from the zenith.
        vertexAngle = positionAngle - Math.atan2(xi, eta);
    }
}
