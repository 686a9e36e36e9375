/*
 * Builds the text of the local circumstances screen for the eclipse held in the static state of
 * EclipseService, EclipseFlight and PassSolver. onCreate sets the layout. fillHeader writes date,
 * type, place and time zone into the header view, and fillCircumstances writes the contact table,
 * sun data and magnitudes into the results view. appendDetails and appendAltitudeTable can add
 * further sections. fillCircumstances must run before appendDetails because it fills
 * equatorialCoords, and it also sets riseTime, setTime and resultText, which the calendar menu
 * item turns into an event; the other menu items copy both views to the clipboard or open the
 * eclipse link.
 */
package sylelor.eclipse_utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.ar.ARActivity;

import app.astro.EclipseCalculator;
import app.astro.EclipseFinder;
import app.astro.EclipseFlight;
import app.astro.EclipseResult;
import app.astro.EphemerisBody;
import app.astro.PassSolver;

import app.actions.EclipseActivity;
import app.actions.EclipseService;

import astro.ephemeris.EphemerisException;
import astro.ephemeris.Latitude;
import astro.ephemeris.Longitude;
import astro.ephemeris.ObserverLocation;
import astro.ephemeris.RiseSetResult;
import astro.ephemeris.TimeFormat;

import com.eclipsedroidfree.R;

import app.astro2.AstronomyMath;
import app.astro2.CalendarEventIntent;
import app.astro2.DateFormatUtils;
import app.astro2.GeoCoordinate;
import app.astro2.JulianDateUtils;
import app.astro2.LocationUtils;
import app.astro2.OrbitTracker;
import app.astro2.PermissionUtils;
import app.astro2.RiseSetCalculator;
import app.astro2.SystemUtils;

/**
 * Shows the local circumstances of the selected eclipse: contact times, the sun's
 * rise and set and the magnitudes, optionally with further details.
 */
public class Local_Circumstances extends Activity {
	
	/**
	 * Epoch milliseconds for the end and start of the calendar event; fillCircumstances starts
	 * both at the maximum and moves them to the fourth and first contact when those are above the
	 * cutoff.
	 */
	protected long setTime;
	protected long riseTime;
	/**
	 * Plain-text list of the contacts shown above the cutoff, closed by the UTC offset, built by
	 * fillCircumstances and used as the calendar event body.
	 */
	protected String resultText;
	/**
	 * Sun right ascension and declination filled by fillCircumstances through computeSunPosition;
	 * appendDetails reads it, so it is null until fillCircumstances has run.
	 */
	private double[] equatorialCoords;
	
	/**
	 * Coordinate format keys; each array is indexed by EclipseActivity.dmsMode, so it needs an
	 * entry for every value that mode can take.
	 */
	public static final String[] coordFormatKeysDms   = {"dms1", "dm3", "d6"};
	public static final String[] coordFormatKeysShort = {"dm0", "dm0", "d2"};
	public static final String[] coordFormatKeysDeg   = {"dm1", "dm1", "d3"};
	public static final String[] sunFormatKeys        = {"dm0", "dm0", "d2"};
	
	/**
	 * When set, onCreate adds the appendDetails section, except in packages whose name contains
	 * free.
	 */
	public static boolean showExtraDetails = false;
	
	TextView headerView;
	TextView resultsView;

	/**
	 * Lists the contacts with time, altitude and angles, then the sun's rise and set
	 * and the magnitudes of the eclipse.
	 */
	protected void fillCircumstances() {
		CharSequence[] phaseLabels = getResources().getTextArray(R.array.eclipse_phase_labels);
		resultsView.setText(getString(R.string.circ_details) + "\n");
		resultText = "";
		// Both event times start at the maximum, contactTimes[0] minus deltaUTC converted to epoch
		// milliseconds, so the calendar event has an instant even when no contact is visible.
		riseTime = setTime = JulianDateUtils.toEpochMillis(EclipseService.contactTimes[0] - EclipseService.deltaUTC);
		Location eclipseLoc = EclipseService.observer.location;

		// rows in the order first contact, second contact, maximum, third contact, fourth contact
		for (int j=1; j<=4; j++) {
			EclipseResult eclipseResult =  null;
			// Each case also picks the flight location of that contact, which is printed only by
			// the flight location line further down.
			switch (j) {
			case  0: eclipseResult =  EclipseService.calculator.maximum; eclipseLoc = EclipseFlight.midLocation; break;
			case  1: eclipseResult =  EclipseService.calculator.outerStart; eclipseLoc = EclipseFlight.c1Location;  break;
			case  2: eclipseResult =  EclipseService.calculator.innerStart; eclipseLoc = EclipseFlight.c2Location;  break;
			case  3: eclipseResult =  EclipseService.calculator.innerEnd; eclipseLoc = EclipseFlight.c3Location;  break;
			case  4: eclipseResult =  EclipseService.calculator.outerEnd; eclipseLoc = EclipseFlight.c4Location; break;
			}
			// results of a flight session replace those of the calculator
			if (EclipseFlight.enabled) {
				// Flight results use the same indices as the labels: 0 for the maximum and 1 to 4
				// for the contacts.
				eclipseResult = EclipseFlight.eclipseResults[j];
			}
			// noContact marks a missing time here and in contactTimes.
			double jd = EclipseFinder.noContact;
			if(eclipseResult != null) {
				jd = EclipseCalculator.julianDayOf(EclipseService.calculator.ephemeris, eclipseResult);
			}
			resultsView.append(phaseLabels[j]);
			// Dashes are shown for a missing second or third contact, or for any missing contact
			// when the maximum magnitude is negative; other contacts with a result are printed
			// even if their time is missing.
			if ((j == 2 || j == 3 || EclipseService.calculator.maximum.magnitude < 0) && EclipseService.contactTimes[j] == EclipseFinder.noContact) {
				resultsView.append(" --:--:--.- ");
			} else if(eclipseResult != null) {
				// contacts more than half a degree below the horizon are shown in brackets
				if (EclipseCalculator.getAltitude(eclipseResult) < -0.008726646259971648)
					resultsView.append("(");
				else
					resultsView.append(" ");
				// Time with one decimal, after removing deltaUTC and shifting to the observer's
				// time zone.
				resultsView.append(JulianDateUtils.formatTimeDecimals(jd - EclipseService.deltaUTC, EclipseService.timeZone,1) + " ");
				// Altitudes under 10 degrees in size keep one decimal: 5.23 prints as " 5.2°",
				// while 23.6 prints as "  24°".
				if (Math.abs(180 * EclipseCalculator.getAltitude(eclipseResult)/Math.PI) < 10)
					resultsView.append(String.format("%4.1f°",180 * EclipseCalculator.getAltitude(eclipseResult)/Math.PI));
				else
					resultsView.append(String.format("%4.0f°",180 * EclipseCalculator.getAltitude(eclipseResult)/Math.PI));
				
				resultsView.append(String.format("%4.0f°",180 * AstronomyMath.normalizeAngle(EclipseCalculator.getAzimuth(eclipseResult))/Math.PI));
				if (EclipseCalculator.getAltitude(eclipseResult) < -0.008726646259971648)
					resultsView.append(")");
				else {
					resultsView.append(" ");
					// Only contacts above the cutoff get the position angle and the getHour value;
					// bracketed rows end after the azimuth.
					resultsView.append(String.format("%3.0f°",180 * AstronomyMath.normalizeAngle(EclipseCalculator.getPositionAngle(eclipseResult))/Math.PI));
					resultsView.append(String.format(" %4.1f", EclipseCalculator.getHour(eclipseResult)));
					// The event moves to first or fourth contact only when that contact is above
					// the cutoff; otherwise the maximum time set earlier stays.
					if (j==1)
						riseTime = JulianDateUtils.toEpochMillis(EclipseService.contactTimes[1] - EclipseService.deltaUTC);
					if (j==4)
						setTime = JulianDateUtils.toEpochMillis(EclipseService.contactTimes[4] - EclipseService.deltaUTC);
					// The maximum (j == 0) is left out of the calendar text; times there are
					// formatted with 0 decimals instead of 1.
					if (j>0) resultText += phaseLabels[j] + "  " + JulianDateUtils.formatTimeDecimals(jd - EclipseService.deltaUTC, EclipseService.timeZone,0) + "\n";
				}
			} else {
				resultsView.append(" --:--:--.- ");
			}

			resultsView.append("\n");
			// For flights computed from the route rather than typed-in times, each contact with a
			// result also gets its flight location on an extra line.
			if (EclipseFlight.enabled && !EclipseFlight.manualTimes) {
				if (eclipseResult != null) {
					String locLabel = "    " + getString(R.string.circ_rise_set)+ 
										      ": " + LocationUtils.formatCoordinates(
														new GeoCoordinate(eclipseLoc),
														coordFormatKeysDms[EclipseActivity.dmsMode]);
					resultsView.append(locLabel + "\n");
				}
			}				
						
			// These jumps give the row order: after 2, j becomes -1 and the increment gives 0
			// (maximum); after 0, j becomes 2 and the increment gives 3; then 4, and 5 ends the
			// loop, so each index 0 to 4 is visited once.
			if (j == 0) j = 2;
			else if (j == 2) j = -1;
		}

		// Sized for rise, set and transit; RA and declination; and the azimuths filled by the
		// crossing search.
		double[] sunTimes     = new double[3];
 		equatorialCoords  = new double[2];
		double[] sunAzimuths  = new double[3];
		// On return, sunTimes holds rise, set and transit, equatorialCoords holds RA and
		// declination, and sunAzimuths holds the horizon azimuths.
		computeSunPosition(sunTimes, equatorialCoords, sunAzimuths);
		// Sun rise and set are listed only for a fixed observer, not in flight mode.
		if (!EclipseFlight.enabled) {
			// An azimuth above -900 selects the format with rise and set azimuths; otherwise the
			// format without azimuths is used, with the same three times.
			if (sunAzimuths[0] > -900) {
				try {
					resultsView.append(String.format(getString(R.string.circ_sun_ra),
									  TimeFormat.formatDayFraction(sunTimes[0]),
									  180*sunAzimuths[0]/Math.PI,
									  TimeFormat.formatDayFraction(sunTimes[2]),
									  TimeFormat.formatDayFraction(sunTimes[1]),
									  180*sunAzimuths[1]/Math.PI));
					// Debug log comparing the computed right ascension with the ephemeris value at
					// its epoch; any exception in this block is only printed.
					EphemerisBody ephemeris = EclipseService.calculator.ephemeris;
					Log.d(EclipseService.logTag , "RA: " + AstronomyMath.formatHours(AstronomyMath.normalizeAngle(equatorialCoords[0]),coordFormatKeysDeg[EclipseActivity.dmsMode]) + 
							"   " + AstronomyMath.formatHours(AstronomyMath.normalizeAngle(ephemeris.rightAscensionAt(ephemeris.epoch)),coordFormatKeysDeg[EclipseActivity.dmsMode]));
				} catch (Exception ex) {ex.printStackTrace();}
			} else
				resultsView.append(String.format(getString(R.string.circ_sun_norise),
						TimeFormat.formatDayFraction(sunTimes[0]),
						TimeFormat.formatDayFraction(sunTimes[2]),
						TimeFormat.formatDayFraction(sunTimes[1])));
		}
		
		// Positive eclipse types get a duration line from getPhaseLabel, skipped when that text is
		// blank.
		if (EclipseService.calculator.eclipseType > 0) {
			String phaseDuration = getPhaseLabel();
			if (!phaseDuration.trim().equals("")) resultsView.append(String.format(getString(R.string.circ_phase_at), phaseDuration));
		};
		if (!EclipseFlight.enabled) {
			resultsView.append(String.format(getString(R.string.circ_magnitude),EclipseService.calculator.getRoundedRatio()));
			// The percent form is the rounded ratio times 100 and is added only when the ratio is
			// not negative.
			if (EclipseService.calculator.getRoundedRatio()>= 0)
					resultsView.append(" " + String.format(getString(R.string.circ_magnitude_percent),EclipseService.calculator.getRoundedRatio()*100));
			int eclipsePhase = EclipseService.calculator.eclipsePhase;
			// Phase values of 3 and above add the maximum visible magnitude as a percentage,
			// labelled by whether the phase is exactly 3.
			if (eclipsePhase >= 3){
				String phaseLabel = (eclipsePhase == 3)?
									getString(R.string.circ_phase) : getString(R.string.circ_saros_phase);
				resultsView.append(String.format(getString(R.string.circ_phase_maxmag),
						phaseLabel, 100 * EclipseService.maxVisibleMag));
				}
			resultsView.append(String.format(getString(R.string.circ_obscuration),EclipseService.calculator.getObscuration()));
			resultsView.append(String.format(getString(R.string.circ_minor_mag),EclipseService.calculator.getRoundedMinorRatio()));
			try {
				// Magnitudes of -100 or below are not printed; an exception from getMagnitude only
				// skips this line.
				if (EclipseService.calculator.getMagnitude() > -100) 
					resultsView.append(String.format(getString(R.string.circ_magnitude_mmag),EclipseService.calculator.getMagnitude()));
			} catch (Exception x)
			{
				x.printStackTrace();
			}
			// A negative range means the distances are not computed yet: locateContact runs once
			// and the value is checked again, and a range that is still negative skips both
			// distance lines.
			if (EclipseService.centralLineRange[0] < 0) {
				EclipseService.locateContact();
			}
			if (EclipseService.centralLineRange[0] >= 0) {
				// Distances are multiplied by distanceScale to convert them to the chosen display
				// unit.
				resultsView.append(String.format(getString(R.string.circ_d1max),EclipseService.centralLineRange[0] * EclipseActivity.distanceScale, EclipseActivity.distanceUnit));
				if (EclipseService.nearestContactRange[0] >= 0)
						resultsView.append(String.format(getString(R.string.circ_dist_1),EclipseService.nearestContactRange[0] * EclipseActivity.distanceScale, EclipseActivity.distanceUnit));
			}

			// Shadow speed and its second value are shown for types above 1, and only when the
			// speed is not negative.
			if (EclipseService.calculator.eclipseType > 1) {
				if (EclipseService.shadowVelocity[0] >= 0)
					resultsView.append(String.format(getString(R.string.circ_tangent_speed),EclipseService.shadowVelocity[0] * EclipseActivity.speedScale,EclipseActivity.speedUnit,
							EclipseService.shadowVelocity[1]));
			};

			if (EclipseService.calculator.eclipseType == 3) {
				// inner edge angles of the second and third contact
				resultsView.append(String.format(getString(R.string.circ_edge_angles),
						AstronomyMath.formatSignedAngle(EclipseFinder.angleOf(EclipseService.calculator.innerStart),"d0"),
						AstronomyMath.formatSignedAngle(EclipseFinder.angleOf(EclipseService.calculator.innerEnd),"d0")));
			};
		} else if (!EclipseFlight.manualTimes) {
			// In flight mode the magnitudes come from the flight result at the maximum (index 0)
			// instead of the calculator; with manual times this whole block is skipped.
			resultsView.append(String.format(getString(R.string.circ_magnitude),EclipseCalculator.roundedRatio(EclipseFlight.eclipseResults[0])));
			if (EclipseCalculator.roundedRatio(EclipseFlight.eclipseResults[0])>= 0)
				resultsView.append(" " + String.format(getString(R.string.circ_magnitude_percent),EclipseCalculator.roundedRatio(EclipseFlight.eclipseResults[0])*100));
			int eclipsePhase = EclipseService.calculator.eclipsePhase;
			if (eclipsePhase >= 3){
				String phaseLabel = (eclipsePhase == 3)?
									getString(R.string.circ_phase_flight) : getString(R.string.circ_saros_phase_flight);
				resultsView.append(String.format(getString(R.string.circ_phase_maxmag),
						phaseLabel, 100 * EclipseService.maxVisibleMag));
			}
			resultsView.append(String.format(getString(R.string.circ_obscuration),EclipseCalculator.computeObscuration(EclipseFlight.eclipseResults[0])));
			resultsView.append(String.format(getString(R.string.circ_minor_mag),EclipseCalculator.roundedMinorRatio(EclipseFlight.eclipseResults[0])));
			if (EclipseCalculator.computeMagnitude(EclipseFlight.eclipseResults[0]) > -100) 
				resultsView.append(String.format(getString(R.string.circ_magnitude_mmag),EclipseCalculator.computeMagnitude(EclipseFlight.eclipseResults[0])));

			if (EclipseService.calculator.eclipseType == 3) {
				// inner edge angles of the second and third contact
				resultsView.append(String.format(getString(R.string.circ_edge_angles),
						AstronomyMath.formatSignedAngle(EclipseFinder.angleOf(EclipseFlight.eclipseResults[2]),"d0"),
						AstronomyMath.formatSignedAngle(EclipseFinder.angleOf(EclipseFlight.eclipseResults[3]),"d0")));
			};
		};
		// The calendar text always ends with the UTC offset in brackets, even when no contact was
		// added.
		resultText += "(" + JulianDateUtils.formatUtcOffset(EclipseService.timeZone) + ")";
	}
	
	/**
	 * Computes the sun's position and its rise, transit and set for the observer.
	 * 
	 * @param riseTransitSet returns the sun's rise, set and transit time.
	 * @param equatorialCoords array of 2 values to return RA and DEC of the sun.
	 * @param riseSetAzimuths filled by the search for the horizon crossings.
	 */
	public static void computeSunPosition(double[] riseTransitSet, double[] equatorialCoords, double[] riseSetAzimuths) {
		// The time zone is rounded to whole hours for this observer: 5.5 becomes 6 and -3.5
		// becomes -3.
		ObserverLocation observer = new ObserverLocation(
										new Latitude(EclipseService.observer.getLatitude()),
										new Longitude(EclipseService.observer.getLongitude()),
										(int) Math.round(EclipseService.timeZone)
										);
		int start = 0;
		// Index 0 is the maximum, so RA and declination are taken at contactTimes[0]; if the
		// ephemeris throws, the array keeps its earlier values.
		OrbitTracker sunOrbit = new OrbitTracker(start, EclipseService.contactTimes[start], observer);
		try {
			equatorialCoords[0] = sunOrbit.getRightAscension();
			equatorialCoords[1] = sunOrbit.getDeclination();
		} catch (EphemerisException ex) {ex.printStackTrace();};
		
		// Gives the local midnight that starts the day of the maximum, as a Julian day. Example:
		// maximum 2460000.7, zone +2 h (0.0833 d), deltaUTC 0.0008 d gives floor(2460000.2825) =
		// 2460000, plus 0.5 minus 0.0833 = 2460000.4167, which is 22:00 UTC, or local midnight.
		double jdStart = Math.floor(EclipseService.contactTimes[0]-.5+EclipseService.timeZone/24.0 - EclipseService.deltaUTC) + 0.5 -EclipseService.timeZone/24.0;
		// Searches the horizon crossings from that midnight; the azimuth array is filled by the
		// search itself.
		RiseSetResult riseSet = RiseSetCalculator.findCrossings(0, jdStart, observer, sunOrbit, riseSetAzimuths);
		
		riseTransitSet[0] = riseSet.riseCrossing;
		riseTransitSet[1] = riseSet.setCrossing;
		riseTransitSet[2] = riseSet.transitCrossing;
		
	}

    /**
     * Lists ingress and egress times for magnitudes in steps of 0.1 below the maximum, then the
     * magnitude and obscuration for each minute from five minutes before to five minutes after the
     * maximum.
     */
    void appendAltitudeTable() {
		resultsView.append(getString(R.string.coloured_detail));
		// mag picks up rounding error (the third value is 0.30000000000000004), so the extra rows
		// below compare with a 0.001 tolerance; after 0.9 the next value, just under 1, fails mag
		// < 0.99 and ends the loop.
		for (double mag = .1; mag < EclipseService.calculator.maximum.magnitude && mag < 0.99; mag+=.1){
			appendAltitudeRow(mag);
			// Rows for one third, two thirds, three quarters and 0.95 are added after 0.3, 0.6,
			// 0.7 and 0.9; appendAltitudeRow drops any that exceed the maximum magnitude.
			if (Math.abs(mag-0.3) < .001) appendAltitudeRow(0.333333);
			if (Math.abs(mag-0.6) < .001) appendAltitudeRow(0.666667);
			if (Math.abs(mag-0.7) < .001) appendAltitudeRow(0.75);
			if (Math.abs(mag-0.9) < .001) appendAltitudeRow(0.95);
		}
		resultsView.append(getString(R.string.at_maximum));

		for (int i = -5; i <= 5; i += 1){
				// i/(24*60) of a day is i minutes, so i from -5 to 5 spans five minutes on each
				// side of the maximum.
				double time = EclipseService.contactTimes[0] + i/(24.0*60);
				EclipseResult eclipseResult = EclipseFinder.resultAt(EclipseService.calculator.hoursFromDay(time));
				resultsView.append(String.format(getString(R.string.at_max_values),
					i, 
					JulianDateUtils.formatTimeShort(time - EclipseService.deltaUTC, EclipseService.timeZone),
					100 * eclipseResult.magnitude,
					EclipseCalculator.computeObscuration(eclipseResult)));
		}
    }
	
	protected void appendDetails() {
		resultsView.append("\n\n\n" + getString(R.string.circuitry));
		// The special-case prefix is added for status above 1 when the pass is not elliptic; the
		// type name is then looked up by status.
		String status = (PassSolver.status > 1 && !PassSolver.isElliptic)? getString(R.string.special_case) + " " : "";
		status += getResources().getTextArray(R.array.eclipseTypeText)[PassSolver.status];
		// Status 1 also shows the argument as a percentage, e.g. 0.42 gives " 42%".
		if (PassSolver.status == 1) status += String.format(" %.0f%%",PassSolver.argument * 100);
		// Capitalises the first character; this needs a non-empty status string.
		status = status.substring(0, 1).toUpperCase() + status.substring(1,status.length());
		resultsView.append(status);
		// The culmination is computed only while maximumJd still holds the missing marker.
		if (PassSolver.maximumJd <= EclipseFinder.noContact) PassSolver.computeCulmination();
		// Checked again because the culmination may still hold the marker; in that case no maximum
		// line is written.
		if (PassSolver.maximumJd > EclipseFinder.noContact) {
			resultsView.append("\n" + getString(R.string.midLabel) + ": " +
				JulianDateUtils.formatDateTime(PassSolver.maximumJd - EclipseService.deltaUTC, EclipseService.timeZone).replace(" - ","-") + "\n");
			// A positive result[3] is passed to formatDelayLabel as minutes; the angle pair needs
			// result[0] above -999, and the " | " separator depends only on result[3] being
			// positive.
			if (PassSolver.result[3] > 0.0) {
				resultsView.append(getString(R.string.closest_approach).replace(", ","") +
					formatDelayLabel(PassSolver.result[3]));
			}
			if (PassSolver.result[0] > -999) {
				if (PassSolver.result[3] > 0) resultsView.append(" | ");
				resultsView.append(AstronomyMath.formatSignedAngle(PassSolver.result[0],coordFormatKeysShort[EclipseActivity.dmsMode]) +
								   ", " + AstronomyMath.formatSignedAngle(PassSolver.result[1],coordFormatKeysShort[EclipseActivity.dmsMode]));
			}
		}
		
		resultsView.append("\n" + getString(R.string.riseLabel) + ": " +
				JulianDateUtils.formatTimeShort(PassSolver.riseJd - EclipseService.deltaUTC, EclipseService.timeZone));  
		// The extra rise and set times are listed only for status values above 1.
		if (PassSolver.status > 1) {
			resultsView.append("\n" + getString(R.string.riseAltLabel) + ": " +
					JulianDateUtils.formatTimeShort(PassSolver.riseJdAlt - EclipseService.deltaUTC, EclipseService.timeZone));  
			resultsView.append("\n" + getString(R.string.setAltLabel) + ": " +
					JulianDateUtils.formatTimeShort(PassSolver.setJdAlt - EclipseService.deltaUTC, EclipseService.timeZone));  
		}
		resultsView.append("\n" + getString(R.string.setLabel) + ": " +
				JulianDateUtils.formatTimeShort(PassSolver.setJd - EclipseService.deltaUTC, EclipseService.timeZone));  
		
		// Sun data at the maximum; the RA and declination come from equatorialCoords, so
		// fillCircumstances must have run first.
		resultsView.append("\n\n" + getString(R.string.sundata_label) + " " + EclipseFinder.describeTime(EclipseService.contactTimes[0]));
		resultsView.append(String.format(getString(R.string.solar_declination),EclipseService.calculator.ephemeris.getGamma()));
		resultsView.append(String.format(getString(R.string.sun_ra), 
				AstronomyMath.formatHours(AstronomyMath.normalizeAngle(equatorialCoords[0]),coordFormatKeysDeg[EclipseActivity.dmsMode]),
				AstronomyMath.formatSignedAngle(equatorialCoords[1],sunFormatKeys[EclipseActivity.dmsMode])));

		resultsView.append("\n");
	}
	
	/**
	 * Fill the text box at the top of the screen, above the detail table.
	 * @param view the header text box
	 */
    protected void fillHeader(TextView view) {
		// Day names are indexed by the weekday of the maximum in the observer's time zone.
		CharSequence[] dayNames = getResources().getTextArray(R.array.ShortDays);
		int dayOfWeek = JulianDateUtils.getDayOfWeek(EclipseService.contactTimes[0], EclipseService.timeZone);
		CharSequence dayOfWeekString = dayNames[dayOfWeek];
		view.setText(dayOfWeekString +
			", " + JulianDateUtils.formatDate(EclipseService.contactTimes[0], EclipseService.timeZone));
		view.append("  " + getPhaseName());
		// The flight location is used only for flights computed from the route whose mid location
		// exists with a latitude above -999.9; otherwise the observer's place and altitude are
		// shown, plus the accuracy when it is positive.
		if (EclipseFlight.enabled && !EclipseFlight.manualTimes
				&& !(EclipseFlight.midLocation == null || EclipseFlight.midLocation.getLatitude() <= -999.9)) {
			try {
				view.append("\n" + LocationUtils.formatCoordinates(new GeoCoordinate(EclipseFlight.midLocation),coordFormatKeysDms[EclipseActivity.dmsMode]));
				view.append(String.format(getString(R.string.location_altitude),
						EclipseFlight.midLocation.getAltitude() * EclipseActivity.altitudeScale, EclipseActivity.altitudeUnit));
			} catch (Exception e) {
				Log.d(EclipseActivity.logTag,"dispHeader format Location, lanuage " + getString(R.string.language));
			}
		} else {
			try {
				view.append("\n" + LocationUtils.formatLocationLabel(EclipseService.observer,coordFormatKeysDms[EclipseActivity.dmsMode], false));
				view.append(String.format(getString(R.string.location_altitude),
						EclipseService.observer.getAltitude()*EclipseActivity.altitudeScale, EclipseActivity.altitudeUnit));
				if (EclipseService.observer.getAccuracy() > 0.0) {
					view.append(String.format(getString(R.string.location_accuracy),EclipseService.observer.getAccuracy()));
				}
			} catch (Exception x) {x.printStackTrace();};
		}
		// Zone with sign and one decimal, e.g. 2 prints as "  +2.0"; deltaUTC is held in days, so
		// 0.0008 days prints as 69.12 seconds.
		view.append(String.format("\n" + getString(R.string.label_timezone).trim() + ": " + getString(R.string.UTC) + "%+6.1f " +
				getString(R.string.hours),EclipseService.timeZone));
		view.append(String.format(",  " + getString(R.string.deltaUTC) + " %.2f " + getString(R.string.shortSeconds),EclipseService.deltaUTC*86400));    	 
    }
	
	private void appendAltitudeRow(double mag) {
		// Magnitudes above the maximum are never reached, so they produce no row.
		if (mag <= EclipseService.calculator.maximum.magnitude) {
			EclipseResult eclipseResult = new EclipseResult();
			// Searches from the first outer contact for the ingress time of mag; the same result
			// object is reused for the egress search from the last outer contact, so its altitude
			// is read before that search overwrites it.
			double julianDate = EclipseFinder.findTime(EclipseCalculator.julianDayOf(EclipseService.calculator.ephemeris, EclipseService.calculator.outerStart), mag,eclipseResult);
			String firstStr  = "--:--:--";
			// Times at or below the half-degree cutoff keep the dashed placeholder.
			if (EclipseCalculator.getAltitude(eclipseResult) > -0.008726646259971648) {
				firstStr  = JulianDateUtils.formatTimeShort(julianDate - EclipseService.deltaUTC, EclipseService.timeZone);
			}
			julianDate = EclipseFinder.findTime(EclipseCalculator.julianDayOf(EclipseService.calculator.ephemeris, EclipseService.calculator.outerEnd), mag, eclipseResult);
			String secondStr = "--:--:--";
			if (EclipseCalculator.getAltitude(eclipseResult) > -0.008726646259971648) {
				secondStr = JulianDateUtils.formatTimeShort(julianDate - EclipseService.deltaUTC, EclipseService.timeZone);
			}
			// The label rounds the magnitude, e.g. 0.333333 prints as "33%".
			resultsView.append(String.format("\n%2.0f%%:   %1s,   %1s", mag * 100, firstStr, secondStr));
		}
	}
	
	public String getPhaseLabel() {
		// Type 1 asks formatEclipseTime for contact index 1; every other type uses index 2.
		int contactIndex = (EclipseService.calculator.eclipseType != 1)? 2 : 1;
		return EclipseActivity.formatEclipseTime(contactIndex, getString(R.string.duration));
	}

	public String formatDelayLabel(double delayMinutes) {
		// Minutes become seconds. Example: 90 minutes is 5400 s, formatted in hours as the day
		// fraction 0.0625, while 30 minutes is 1800 s, formatted from 30 minutes. Any delay that
		// is not between 0 and 4 hours, such as 300 minutes, returns an empty string.
		double delay = delayMinutes * 60.0;
		String delayStr = (delay >= 3600)?
			JulianDateUtils.formatHoursLocal(delay/86400.0, false)
		:
			JulianDateUtils.formatDegreesLocal(delay/60.0, false, 1);
		
		if (Math.abs(delay) < 4*3600 && delay > 0)
			return  getString(R.string.duration).trim() + " " + delayStr;
		else return "";
	}

	/**
 	 * Get the name of the type of eclipse (total, ringed, ...).
	 * @return the type name, or the phase at maximum in brackets if there is no type
	 */
	public String getPhaseName() {
		try {
			CharSequence[] typeNames = getResources().getTextArray(R.array.eclipseTypeText);
			String phaseTypeDescription = "";
			// Type 0 with a positive contact state at maximum returns that state's name in
			// brackets; in every other case the type name is returned.
			if (EclipseService.calculator.eclipseType == 0) {
	    		int phase = EclipseService.calculator.maximum.contactState;
	    		if (phase > 0){
	    			phaseTypeDescription = "(" + typeNames[phase] + ")";
	    			return phaseTypeDescription;
	    		} 
			}
			phaseTypeDescription = (String) typeNames[EclipseService.calculator.eclipseType];
			return phaseTypeDescription;
		} catch (Exception x) {
			// Any exception, such as an index outside the type names, returns the happened_nil
			// text.
			return getString(R.string.happened_nil);
		}
	}

	
	
	/**
	 * Construct the text for the red warning at the bottom of the window
	 * @return Html text object.
	 */
	public Spanned buildWarningHtml() {
		int eclipseType = EclipseService.calculator.eclipseType;
		String accuracyString = "";
		// Types 3 and up fill the contour warning with the second and third contact times, in the
		// full time pattern and ttsLocale.
		String resultString = (eclipseType >= 3) ?
			String.format(getString(R.string.contour_warning),
			DateFormatUtils.formatJulianDay(
					EclipseService.contactTimes[2] - EclipseService.deltaUTC,
					EclipseService.timeZone,
					DateFormatUtils.getFullTimePattern(this),
					EclipseService.ttsLocale
			),
			DateFormatUtils.formatJulianDay(
					EclipseService.contactTimes[3] - EclipseService.deltaUTC,
					EclipseService.timeZone,
					DateFormatUtils.getFullTimePattern(this),
					EclipseService.ttsLocale
			)
		) : "";

		getString(R.string.contour_estimate);
		// The contour text is used only when PassSolver.status is 3 or more; otherwise the warning
		// gets an empty accuracy string.
		if (PassSolver.status >= 3) {
			getString(R.string.accuracy_warning);
			accuracyString = String.format(getString(R.string.accuracy_warning_ex),resultString);
		}
		
	    // A red heading followed by the accuracy label text, with the accuracy string formatted
	    // into it.
	    return Html.fromHtml("<H2><font color = 'red'>" + getString(R.string.warning_label) + "</font></H2>"
	    		+ String.format(getString(R.string.accuracy_warning_label), accuracyString));
	}
	
	/**
	 * handle the click event of both the 'Return' and the camera button
	 * by quitting the current Activity or launching the Camera intent.
	 */
	public void BtnClick(View v) {
		 if (v.getId() == R.id.returnButton) {
			 finish(); 
		 } else if (v.getId() == R.id.cameraButton && EclipseActivity.cameraIntent != null) {
			// Without access, the flag is set before the request, so that onRequestPermissionsResult
			// can start the camera once access is granted; with access, the camera starts at once.
			if (!PermissionUtils.hasCameraPermission(this))
				EclipseActivity.cameraPermissionPending = true;
			if (PermissionUtils.requestCameraPermission(this, false)) {
				startActivity(EclipseActivity.cameraIntent);
			}
		 };
	}

	/**
	 * Offers copying the results, a map (not in the free version) and a calendar entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// onPrepareOptionsMenu runs before each showing of the menu, so clearing first stops items
		// from repeating; ids 3, 4 and 5 match the cases in onOptionsItemSelected.
		menu.clear();
		menu.add(0, 3, 0, getString(R.string.copy));
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_upload);
		if (!getPackageName().contains("free")) { 
			menu.add(0, 4, 0, getString(R.string.show_map));
			menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_mapmode);
		}
		menu.add(0, 5, 0, getString(R.string.calendar));
		menu.getItem(menu.size()-1).setIcon(android.R.drawable.ic_menu_my_calendar);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	
	
/**
 * Process a click on the option-menu item "Copy" by copying all details
 * to the clipboard, "Map" by opening the eclipse's page and "Calendar"
 * by adding a calendar event.
 */
@SuppressWarnings("deprecation")
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) { 
		case 3: 
	        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	        // Copies the header and results exactly as they are shown.
	        clipboard.setText(headerView.getText() + "\n" + resultsView.getText());
	        return true;
		case 4: 
			// Opens the eclipse link for the ephemeris epoch in a viewer chosen by the system.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(EclipseFinder.linkFor(EclipseService.calculator.ephemeris.epoch))));
	        return true;
        
		case 5: 
			String summary = DateFormatUtils.capitalize((String) getResources().getTextArray
					  (R.array.eclipseTypeText)[EclipseService.calculator.eclipseType]);
			String body = DateFormatUtils.capitalize(resultText);
			// The event title is the eclipse type name, the body is resultText and the event runs
			// from riseTime to setTime as set by fillCircumstances.
			CalendarEventIntent.addCalendarEvent(this, summary, body, EclipseService.observer.getName(),
					riseTime, setTime, 0, 0, 0
					);
	        return true;
 	    default:
	        return false;
	   } 
 }

@Override
@SuppressLint("NewApi")
public void onCreate(Bundle savedInstanceState) {
		// The theme comes from the caller's intent extra, defaulting to Holo, and is set before
		// super.onCreate and setContentView so the views use it.
		setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Holo));
		super.onCreate(savedInstanceState);

		setContentView(R.layout.solar_eclipse_contacts);
		headerView  = (TextView) findViewById(R.id.eclipseHeader);
		resultsView = (TextView) findViewById(R.id.eclipseCircumstances);
		try {
				fillHeader(headerView);
				// Must run before appendDetails, which reads equatorialCoords filled here.
				fillCircumstances();
				if (showExtraDetails && !getPackageName().contains("free")) 
					appendDetails();
				if (EclipseActivity.showMagTable && !EclipseFlight.enabled && !getPackageName().contains("free") &&
							(EclipseService.calculator.eclipseType>0))
					appendAltitudeTable();
				// The camera button is hidden in free packages, when there is no camera intent, or
				// when the device lacks the sensors ARActivity requires.
				if (getPackageName().contains("free") || EclipseActivity.cameraIntent==null || !ARActivity.hasRequiredSensors(this))
					findViewById(R.id.cameraButton).setVisibility(View.GONE);
				// The red warning is shown unless the package name contains lanmevex.
				if (!getPackageName().contains("lanmevex")) {
					TextView warning = (TextView) findViewById(R.id.warningBox);
					warning.setText(buildWarningHtml());
					warning.setVisibility(View.VISIBLE);
				}
		} catch (Exception x) { 
			// An exception while filling the screen is only printed; text written before it stays
			// visible.
			x.printStackTrace();
		};
    	// Runs even when filling the screen failed.
    	SystemUtils.applyDefaultActionBarStyle(this);
	}

@Override
public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    switch (requestCode) {
        // Request code 14 starts the pending camera; the flag is cleared first so that a later
        // grant does not start the camera again.
        case 14:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // resume pending camera start
                if (EclipseActivity.cameraPermissionPending) {
                    EclipseActivity.cameraPermissionPending = false;
                    startActivity(EclipseActivity.cameraIntent);
                }
            }
            break;
    }
}
    
}
