package app.astro2;

import astro.ephemeris.AstroMath;
import astro.ephemeris.BodyPosition;
import astro.ephemeris.CoordinateMath;
import astro.ephemeris.FrameUtils;
import astro.ephemeris.Nutation;
import astro.ephemeris.ObserverLocation;
import astro.ephemeris.Vector3;

/**
 * Body code 11 is computed here from SolarPosition. Every other code is passed to BodyPosition.
 */
public class OrbitTracker extends BodyPosition {
    public int modeIndex=0;
    public int countIndex=0;
    double offset=0;
    double distanceScale=0;

    public OrbitTracker(int bodyCode, CelestialBody planetInfo, double currentJd,
                        double perturbationDT, ObserverLocation obs, boolean onlyType) {

        // Topocentric parallax and aberration are always on. The last argument controls nutation.
        initOrbit(bodyCode, null, currentJd, perturbationDT, obs,
                true, true, onlyType);
    }

    public void initOrbit(int bodyCode, CelestialBody planetInfo, double currentJd,
                   double perturbationDT, ObserverLocation obs,
                   boolean topocentricParallax, boolean applyAberration,
                   boolean nutation) {
        computePosition(bodyCode, currentJd, perturbationDT, obs, topocentricParallax, applyAberration, nutation);
    }

    // body code 11 is computed by this class, all others by the base class
    @Override
    public void computePosition(int bodyCode, double currentJd, double perturbationDT, ObserverLocation obs,
                                boolean topocentricParallax, boolean applyAberration, boolean nutation) {
        if (bodyCode == 11) {
            computeOrbit(currentJd, perturbationDT, obs, topocentricParallax, applyAberration, nutation);
        } else {
            super.computePosition(bodyCode, currentJd, perturbationDT, obs, topocentricParallax, applyAberration, nutation);
        }
    }

    @Override
    public double compute(int bodyCode, double currentJd, ObserverLocation obs) {
        if (11 != bodyCode) {
            return super.compute(bodyCode, currentJd, obs);
        }
        // As side effects, julianDay, bodyCode and julianCentury are set. bodyVector is filled from the
        // longitude, latitude and distance slots in that order, and its longitude is returned.
        julianDay = currentJd;
        this.bodyCode = bodyCode;
        julianCentury = AstroMath.julianCenturies(currentJd);
        double[] sph = new double[3];
        SolarPosition.computePosition(currentJd, null, sph);
        bodyVector = new Vector3();
        bodyVector.setLongitude(sph[0]);
        bodyVector.setLatitude(sph[1]);
        bodyVector.setRadius(sph[2]);
        return bodyVector.getLongitude();
    }


    public OrbitTracker(int bodyCode, double currentJd, ObserverLocation obs) {
        // No time offset, parallax, aberration or nutation.
        initOrbit(bodyCode, null, currentJd, 0., obs,
                false, false, false);
    }

    public void computeOrbit(double jd, double perturbationDT, final ObserverLocation obs,
                             boolean topocentricParallax, boolean applyAberration, boolean nutation) {
        double timeOffset = AstroMath.siderealTime(jd - perturbationDT) + obs.getLatitude();
        // theta0 starts as the ecliptic obliquity and rotates ecliptic coordinates into equatorial
        // ones further down.
        double theta0 = AstroMath.obliquity(AstroMath.julianCenturies(jd));
        double[] sph2 = new double[3];
        double[] rectGeo = new double[3];
        // light time in days (173.14... AU per day)
        double distance = distanceScale / 173.1446326846569;
        // with light-time correction two passes are made, otherwise only the second one
        int step;
        // distanceScale defaults to 0, so without aberration the single pass uses zero light time.
        if (!applyAberration) {
            step = 2;
        } else {
            step = 1;
        }
        do {
            double[] sph = new double[3];
            SolarPosition.computePosition(jd - distance, null, sph);
            bodyVector = new Vector3();
            bodyVector.setLongitude(sph[0]);
            bodyVector.setLatitude(sph[1]);
            bodyVector.setRadius(sph[2]);
            AstronomyMath.sphericalToCartesian(sph, rectGeo);
            earthVector = new Vector3();
            // With aberration, the Earth vector is computed only on step 1, and step 2 reuses
            // sph2. Otherwise sph2 would still be all zeros on the single pass.
            if (step == 1 || !applyAberration) {
                julianCentury = AstroMath.julianCenturies(jd);
                FrameUtils.applyFrame(earthVector,
                        AstroMath.julianCenturies(jd), 3);
                CoordinateMath.polarToRectangular(sph2, earthVector.getLongitude(), earthVector.getLatitude(),
                        earthVector.getRadius());
            }
            rectGeo[0] -= sph2[0];
            rectGeo[1] -= sph2[1];
            rectGeo[2] -= sph2[2];
            if (step == 2) {
                if (topocentricParallax) {
                    // Parallax is applied only on the final pass, so it does not feed into the
                    // light-time distance.
                    subtractOffset(rectGeo, timeOffset, obs.getLongitude(), theta0);
                }
            } else {
                // Divides the distance by 173.1446326846569 AU per day to get the light time used
                // by step 2.
                distance = Math.sqrt(rectGeo[0] * rectGeo[0] + rectGeo[1] * rectGeo[1] + rectGeo[2] * rectGeo[2]) / 173.1446326846569;
            }
            step++;
        } while (step <= 2);

        // The nutation flag also triggers SolarPosition.applyAberration. Nutation terms are in
        // arcseconds, so /3600 gives degrees before the conversion to radians.
        if (nutation) {
            Nutation nutation_ = new Nutation(AstroMath.julianCenturies(jd));
            theta0 += Math.toRadians(nutation_.getDeltaEpsilon() / 3600.0);
            CoordinateMath.rotateAxis(rectGeo, Math.toRadians(nutation_.getDeltaPsi() / 3600.0), 2);
            CoordinateMath.rectangularToPolar(rectGeo, sph2);
            SolarPosition.applyAberration(jd, sph2);
            CoordinateMath.polarArrayToRectangular(rectGeo, sph2);
        }
        // rotate works on rectGeo in place, so each vector must be taken before the next rotation.
        geocentricVector = new Vector3(rectGeo);
        CoordinateMath.rotateAxis(rectGeo, theta0,0);
        equatorialVector = new Vector3(rectGeo);
        // Right ascension lies in (-π, π] and is not shifted to [0, 2π). Declination stays within
        // [-π/2, π/2].
        rightAscension = Math.atan2(equatorialVector.getY(), equatorialVector.getX());
        declination= Math.atan2(equatorialVector.getZ(),
                 Math.sqrt(equatorialVector.getX()*equatorialVector.getX()+equatorialVector.getY()* equatorialVector.getY()));
        CoordinateMath.rotateAxis(rectGeo, -timeOffset, 2);
        hourAngle = Math.atan2(-rectGeo[1], rectGeo[0]);
        CoordinateMath.rotateAxis(rectGeo, obs.getLongitude() - Math.PI /2., 1);
        horizonVector = new Vector3(rectGeo);

        // Set only after every output field has been filled.
        computed = true;
    }
}
