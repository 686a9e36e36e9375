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
    double initialDistance=0;

    public OrbitTracker(int bodyCode, CelestialBody planetInfo, double currentJd,
                        double deltaT, ObserverLocation obs, boolean nutation) {

        // Topocentric parallax and light-time correction are always on. The last argument controls
        // nutation.
        initOrbit(bodyCode, null, currentJd, deltaT, obs,
                true, true, nutation);
    }

    public void initOrbit(int bodyCode, CelestialBody planetInfo, double currentJd,
                   double deltaT, ObserverLocation obs,
                   boolean topocentricParallax, boolean correctLightTime,
                   boolean nutation) {
        computePosition(bodyCode, currentJd, deltaT, obs, topocentricParallax, correctLightTime, nutation);
    }

    // body code 11 is computed by this class, all others by the base class
    @Override
    public void computePosition(int bodyCode, double currentJd, double deltaT, ObserverLocation obs,
                                boolean topocentricParallax, boolean correctLightTime, boolean nutation) {
        if (bodyCode == 11) {
            computeOrbit(currentJd, deltaT, obs, topocentricParallax, correctLightTime, nutation);
        } else {
            super.computePosition(bodyCode, currentJd, deltaT, obs, topocentricParallax, correctLightTime, nutation);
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
        // No time offset, parallax, light-time correction or nutation.
        initOrbit(bodyCode, null, currentJd, 0., obs,
                false, false, false);
    }

    public void computeOrbit(double jd, double deltaT, final ObserverLocation obs,
                             boolean topocentricParallax, boolean correctLightTime, boolean nutation) {
        double sid = AstroMath.siderealTime(jd - deltaT) + obs.getLatitude();
        // The obliquity, with nutation added further down, rotates ecliptic coordinates into
        // equatorial ones.
        double obliquity = AstroMath.obliquity(AstroMath.julianCenturies(jd));
        double[] earthPos = new double[3];
        double[] rectGeo = new double[3];
        // light time in days (173.14... AU per day)
        double lightTime = initialDistance / 173.1446326846569;
        // with light-time correction two passes are made, otherwise only the second one
        int step;
        // initialDistance defaults to 0, so without light-time correction the single pass uses zero
        // light time.
        if (!correctLightTime) {
            step = 2;
        } else {
            step = 1;
        }
        do {
            double[] sph = new double[3];
            SolarPosition.computePosition(jd - lightTime, null, sph);
            bodyVector = new Vector3();
            bodyVector.setLongitude(sph[0]);
            bodyVector.setLatitude(sph[1]);
            bodyVector.setRadius(sph[2]);
            AstronomyMath.sphericalToCartesian(sph, rectGeo);
            earthVector = new Vector3();
            // With light-time correction, the Earth vector is computed only on step 1, and step 2
            // reuses earthPos. Otherwise earthPos would still be all zeros on the single pass.
            if (step == 1 || !correctLightTime) {
                julianCentury = AstroMath.julianCenturies(jd);
                FrameUtils.fillPlanetVector(earthVector,
                        AstroMath.julianCenturies(jd), 3);
                CoordinateMath.polarToRectangular(earthPos, earthVector.getLongitude(), earthVector.getLatitude(),
                        earthVector.getRadius());
            }
            rectGeo[0] -= earthPos[0];
            rectGeo[1] -= earthPos[1];
            rectGeo[2] -= earthPos[2];
            if (step == 2) {
                if (topocentricParallax) {
                    // Parallax is applied only on the final pass, so it does not feed into the
                    // light-time distance.
                    subtractOffset(rectGeo, sid, obs.getLongitude(), obliquity);
                }
            } else {
                // Divides the distance by 173.1446326846569 AU per day to get the light time used
                // by step 2.
                lightTime = Math.sqrt(rectGeo[0] * rectGeo[0] + rectGeo[1] * rectGeo[1] + rectGeo[2] * rectGeo[2]) / 173.1446326846569;
            }
            step++;
        } while (step <= 2);

        // The nutation flag also triggers SolarPosition.applyAberration. Nutation terms are in
        // arcseconds, so /3600 gives degrees before the conversion to radians.
        if (nutation) {
            Nutation nu = new Nutation(AstroMath.julianCenturies(jd));
            obliquity += Math.toRadians(nu.getDeltaEpsilon() / 3600.0);
            CoordinateMath.rotateAxis(rectGeo, Math.toRadians(nu.getDeltaPsi() / 3600.0), 2);
            CoordinateMath.rectangularToPolar(rectGeo, earthPos);
            SolarPosition.applyAberration(jd, earthPos);
            CoordinateMath.polarArrayToRectangular(rectGeo, earthPos);
        }
        // rotate works on rectGeo in place, so each vector must be taken before the next rotation.
        geocentricVector = new Vector3(rectGeo);
        CoordinateMath.rotateAxis(rectGeo, obliquity,0);
        equatorialVector = new Vector3(rectGeo);
        // Right ascension lies in (-π, π] and is not shifted to [0, 2π). Declination stays within
        // [-π/2, π/2].
        rightAscension = Math.atan2(equatorialVector.getY(), equatorialVector.getX());
        declination= Math.atan2(equatorialVector.getZ(),
                 Math.sqrt(equatorialVector.getX()*equatorialVector.getX()+equatorialVector.getY()* equatorialVector.getY()));
        CoordinateMath.rotateAxis(rectGeo, -sid, 2);
        hourAngle = Math.atan2(-rectGeo[1], rectGeo[0]);
        CoordinateMath.rotateAxis(rectGeo, obs.getLongitude() - Math.PI /2., 1);
        horizonVector = new Vector3(rectGeo);

        // Set only after every output field has been filled.
        computed = true;
    }
}
