package astro.ephemeris;

import lombok.SneakyThrows;

public class BodyPosition {

	protected double julianDay;
	protected double julianCentury;
	protected double hourAngle;
	protected double rightAscension;
	protected double declination;

	protected Vector3 earthVector;
	protected Vector3 bodyVector;
	protected Vector3 geocentricVector;
	protected Vector3 equatorialVector;
	protected Vector3 horizonVector;


	protected int bodyCode = -1;
	protected boolean computed = false;


	/**
	 * Moves a geocentric ecliptic position to the observer. The offset is built in equatorial axes
	 * from the sidereal angle and latitude.
	 */
	static protected void subtractOffset( double
	position[], double longitude, double latitude, double obliquity ) {
		double
			offset[] = new double[3];

		// radius of the Earth in astronomical units
		CoordinateMath.polarToRectangular(
			offset, longitude, latitude,
			4.256745079716637e-05
			);
		// Turning by minus the obliquity about x takes the offset into ecliptic axes, matching
		// position.
		CoordinateMath.rotateAxis( offset, -obliquity, 0 );
		position[0] -= offset[0];
		position[1] -= offset[1];
		position[2] -= offset[2];

	}


	/**
	* Compute apparent coordinates of a body for a given date.
	*
	* Arguments:
	*
	* body = code of the body desired
	*
	* jd = Julian date
	*
	* deltaT = offset subtracted from jd for the sidereal time
	*
	* observerLoc = location on Earth of observer
	*
	* topocentric subtracts the observer's offset from the Earth's centre if true
	*
	* correctLightTime corrects for light-travel time if true
	*
	* doNutation applies nutation and aberration if true
	*/

	public void computePosition( int body, double jd, double deltaT,
		ObserverLocation observerLoc,
		boolean topocentric, boolean correctLightTime, boolean doNutation ) {
		double sid;
		double obliquity;
		double earthPos[] = new double[3];
		double position[] = new double[3];
		double lightTime = 0.0;
		Nutation nu;

		sid = AstroMath.siderealTime(jd - deltaT );
		sid += observerLoc.getLongitude();
		obliquity = AstroMath.obliquity( AstroMath.julianCenturies(jd) );

		int iter;
		// iter 2 means a single pass; iter 1 adds a first pass that only measures light time.
		if ( !correctLightTime )
			iter = 2;
		else
			iter = 1;

		do {
			compute( body, jd - lightTime, observerLoc );
			CoordinateMath.polarToRectangular( position, bodyVector.getLongitude(), bodyVector.getLatitude(), bodyVector.getRadius() );
			earthVector = new Vector3();
			// the Earth's heliocentric position (code 3)
			if ( body != 3 && body != 0 && ( iter == 1 || !correctLightTime ) ) {
				FrameUtils.fillPlanetVector( earthVector, AstroMath.julianCenturies(jd), 3 );
				CoordinateMath.polarToRectangular( earthPos, earthVector.getLongitude(), earthVector.getLatitude(), earthVector.getRadius() );
			}
			// Codes 3 and 0 already give the Sun as seen from the Earth, and code 10 is already
			// geocentric, so none of them subtract the Earth.
			if ( body != 10 && body != 3 && body != 0 ) {
				position[0] -= earthPos[0];
				position[1] -= earthPos[1];
				position[2] -= earthPos[2];
			}
			if ( body == 10 || body == 3 || body == 0 )
				iter = 2;

			if ( iter == 2 ) {
				if ( topocentric )
					subtractOffset( position, sid, observerLoc.getLatitude(), obliquity );
				if ( body == 10 ) {
					// heliocentric position of the geocentric body
					earthPos[0] += position[0];
					earthPos[1] += position[1];
					earthPos[2] += position[2];
					double
					polar[] = new double[3];

					CoordinateMath.rectangularToPolar( earthPos, polar );
					bodyVector = new Vector3( polar );
				}
			} else {
				// Example: 1 AU gives 149597870.691 / 25902068371.2, about 0.005776 days, near 499
				// seconds.
				double distance = Math.sqrt( position[0]*position[0] + position[1]*position[1] + position[2]*position[2] );
				// astronomical units to light days
				lightTime = distance * 1.49597870691E08 / 2.5902068371199997E10;
			}
			iter++;
		} while ( iter <= 2 );

		if ( doNutation ) {
			nu = new Nutation( AstroMath.julianCenturies(jd) );
			obliquity += Math.toRadians( nu.getDeltaEpsilon()/3600.0 );
			CoordinateMath.rotateAxis( position, Math.toRadians( nu.getDeltaPsi()/3600.0 ), 2 );

			// earthPos is reused as a polar scratch array and no longer holds the Earth after
			// this.
			CoordinateMath.rectangularToPolar( position, earthPos );
			SunAberration.applyAberration( jd, earthPos );
			CoordinateMath.polarArrayToRectangular( position, earthPos );
		}

		geocentricVector = new Vector3( position );
		CoordinateMath.rotateAxis( position, obliquity, 0 );
		equatorialVector = new Vector3( position );
		rightAscension = Math.atan2( equatorialVector.getY(), equatorialVector.getX() );
		declination = Math.atan2( equatorialVector.getZ(),Math.sqrt( equatorialVector.getX() * equatorialVector.getX() + equatorialVector.getY() * equatorialVector.getY() ));

		CoordinateMath.rotateAxis( position, -sid, 2 );
		// After the turn by minus sid, this equals sid minus right ascension, within -pi..pi.
		hourAngle = Math.atan2( -position[1], position[0] );
		// Turning about y by latitude minus 90 degrees puts z at the zenith and x at the south
		// horizon point, so horizonVector holds horizon coordinates.
		CoordinateMath.rotateAxis( position, observerLoc.getLatitude() - Math.PI/2, 1 );
		horizonVector = new Vector3( position );
		
		computed = true;
	}

	/**
	* Compute heliocentric ecliptic coordinates (polar) of the given body
	* and return its longitude. Code 0 is treated as 3.
	*
	* Arguments:
	*
	* body = code for the body desired
	*
	* julianDay = Julian date
	*
	* observer = location on Earth of observer
	*/
	public double compute( int body, double julianDay, ObserverLocation observer ) {
		if ( body == 0 )
			body = 3;


		this.julianDay = julianDay;
		bodyCode = body;
		julianCentury = AstroMath.julianCenturies(julianDay);
		bodyVector = new Vector3();

		// If calculate throws, bodyVector stays a fresh Vector3 and the radius is not rescaled.
		if ( 10 == body ) {
			MoonPosition moon = new MoonPosition();
			try {
				moon.calculate( bodyVector, julianCentury );
				// kilometres to astronomical units
				bodyVector.setRadius( bodyVector.getRadius() / 1.49597870691E08 );
			} catch ( EphemerisException ex ) {
				// the position stays empty
			}
		} else if ( 9 == body ) {
			double[] coeff = new double[3];
			PlutoOrbit.computeEcliptic( julianDay, coeff );
			bodyVector.setLongitude(coeff[0]);
			bodyVector.setLatitude(coeff[1]);
			bodyVector.setRadius(coeff[2]);
		} else {
			FrameUtils.fillPlanetVector( bodyVector, julianCentury, body );

			if ( 3 == body ) {
				// reverse the Earth's direction to get the Sun as seen from the Earth
				bodyVector.setLongitude( bodyVector.getLongitude() + Math.PI );
				bodyVector.setLatitude( bodyVector.getLatitude() * -1.0 );
			}
		}

		return bodyVector.getLongitude();
	}

   /**
    * SneakyThrows lets the checked exception escape undeclared. computed is set only by
    * computePosition, so calling compute alone leaves every getter throwing. The value is
    * altitude, taken from the horizon-frame vector.
    */
   @SneakyThrows
   public double getAltitude() {
      if ( !computed )
         throw new EphemerisException( "Call PlanetData.calc() first." );
      return Math.atan2( horizonVector.getZ(),Math.sqrt( horizonVector.getX() * horizonVector.getX() + horizonVector.getY() * horizonVector.getY() ));
   }

   /**
    * Angle from the south horizon point in the horizon frame.
    */
   @SneakyThrows
   public double getAzimuth() {
      if ( !computed )
         throw new EphemerisException( "Call PlanetData.calc() first." );
      return Math.atan2( horizonVector.getY(), horizonVector.getX() );
   }

   public double getDeclination() throws EphemerisException {
      if ( !computed )
         throw new EphemerisException( "Call PlanetData.calc() first." );
      return declination; 
   }

   public double getRightAscension() throws EphemerisException {
      if ( !computed )
         throw new EphemerisException( "Call PlanetData.calc() first." );
      return rightAscension;
   }

   public double getHourAngle() throws EphemerisException {
   	if ( !computed )
   		throw new EphemerisException( "Call PlanetData.calc() first." );
   	return hourAngle;
   }
}
