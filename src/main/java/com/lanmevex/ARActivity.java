/*
 * Sets up an augmented-reality sky overlay for an eclipse seen from the observer held by
 * EclipseService. onCreate fills inherited fields and the ARSettings form text from EclipseService
 * and string resources, then hands over to the base activity. onResume turns the local magnetic
 * declination into radians and starts a 30-second timer. The timer writes Sun and Moon azimuth and
 * elevation into slots 0 and 6 of the inherited sunAzimuths and sunElevations arrays; onPause
 * stops it. drawSunMarkers draws the slot labels, then a curved eclipse path with contact markers
 * and event labels.
 */
package com.lanmevex;

import app.actions.EclipseService;
import app.astro.EclipseCalculator;
import app.astro2.AstronomyMath;
import app.astro2.JulianDateUtils;
import app.astro2.OrbitTracker;
import astro.ephemeris.BodyPosition;
import astro.ephemeris.EphemerisException;
import astro.ephemeris.Latitude;
import astro.ephemeris.Longitude;
import astro.ephemeris.ObserverLocation;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.GeomagneticField;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.eclipsedroidfree.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import sylelor.eclipse_utils.Local_Circumstances;
import sylelor.forms.ARSettings;

public class ARActivity extends app.ar.ARActivity {

	public static String arLogTag = "LanmeVex_AR";
	
	String eventLabelFirst;
	String eventLabelSecond;
	
	/**
	 * Null whenever no timer is running; startUpdateTimer sets it and stopUpdateTimer clears it.
	 */
	Timer updateTimer = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Replaces the static tag for the whole class, so every later log call here uses the app
		// tag.
		arLogTag = LanmeVex.appLogTag;
		
		locale = EclipseService.ttsLocale;
		
		// use the configured locale
		if(locale != Locale.getDefault() && ! AstronomyMath.locale.getLanguage().equals(getString(R.string.language))){	  

			Configuration config = new Configuration();
			config.locale = EclipseService.ttsLocale;
			try{
				getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());			
			}catch (Exception e) {e.printStackTrace();}   
		}		
		
		prefsName = EclipseService.settingsName;
		azElFormat = getString(R.string.AZI_ELE_STRING);
		location = EclipseService.observer.location;
		// julianDate holds the time of the maximum (contactTimes[0]); drawSunMarkers compares it
		// with the current Julian day.
		julianDate = EclipseService.contactTimes[0];
		timeZone = EclipseService.timeZone;
		northIsTrue = true;
		selectedLabel = 0;
		
		
		double sunPosition[] = new double[3];
		double sunHorizon[] = new double[2];
		double[] result = new double[3];
		// Only the first two entries of result are read afterwards; sunPosition and sunHorizon are
		// not used again in this method.
		Local_Circumstances.computeSunPosition(sunPosition,sunHorizon,result);
		markerA = result[0];
		markerB = result[1];
		
		labelNorth = getString(R.string.ShortNord);
		labelEast = getString(R.string.ShortEast);
		labelSouth = getString(R.string.ShortSouth);
		labelWest = getString(R.string.ShortWest);
		
		// For Chinese the east/west part comes first, so northeast is labelEast + labelNorth;
		// other languages give labelNorth + labelEast.
		if (getString(R.string.language).startsWith("zh")){
			labelNE = labelEast + labelNorth;
			labelSE = labelEast + labelSouth;
			labelSW = labelWest + labelSouth;
			labelNW = labelWest + labelNorth;
		}else{
			labelNE = labelNorth + labelEast;
			labelSE = labelSouth + labelEast;
			labelSW = labelSouth + labelWest;
			labelNW = labelNorth + labelWest;
		}
		
		// Newlines and colons are stripped before trimming, so a resource such as "Rise:\n"
		// becomes "Rise".
		markerLabelA = getString(R.string.Rise).replace("\n", "").replace(":", "").trim();
		markerLabelB = getString(R.string.Set).replace("\n", "").replace(":", "").trim();

		infoText = getString(R.string.CalibToast); 
		progressMessage = getString(R.string.doNotMove); 
		confirmMessage = getString(R.string.Calib) + ":\n" + getString(R.string.CalibInstruction); 
		okLabel = getString(R.string.OK); 
		cancelLabel = getString(R.string.Abort);
		
		super.onCreate(savedInstanceState);
		
		ARSettings.logTag = LanmeVex.appLogTag;

		ARSettings.title = getString(R.string.settings_name);
		ARSettings.pointsLabel = getString(R.string.Settings_ARAverage);
		ARSettings.pointsUnitLabel = getString(R.string.Settings_ARAvComm);
		ARSettings.fovValueText= getString(R.string.Settings_ViewAngle);
		ARSettings.autoLabel = getString(R.string.Settings_AutoViewAngle);
		ARSettings.eclipticLabel = getString(R.string.Settings_Ecliptic);
		ARSettings.shiftFactorLabel = getString(R.string.shiftFactorTxt);
		
		directionLabels = getResources().getTextArray(R.array.planets_array);
		
		// Entries 1 and 4 of eventTextLocal lose colons and periods. They are drawn next to the
		// two outer contact markers of the path.
		eventLabelFirst = getResources().getTextArray(R.array.eventTextLocal)[1].toString().replace(":","").replace(".","");
		eventLabelSecond = getResources().getTextArray(R.array.eventTextLocal)[4].toString().replace(":","").replace(".","");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with startUpdateTimer in onResume, so each resume starts with no timer left
		// running.
		stopUpdateTimer();
		Log.d(arLogTag, "ARActivity onPause");
	}
	
	/**
	 * rebuilds the options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first because this runs before each display; without it the items
		// would pile up. Item ids are 1 for settings and 2 for calibration.
		menu.clear();
		menu.add(0, 1, 0, getString(R.string.Settings));
		// The icon goes on the last item, which is the one just added.
		menu.getItem(menu.size() -1).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 2, 0, getString(R.string.Calib));
		menu.getItem(menu.size() -1).setIcon(android.R.drawable.arrow_up_float);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * applies the configured locale, gets the magnetic declination and starts the update timer 
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// use the configured locale
		try{		
			if(EclipseService.ttsLocale != Locale.getDefault() && ! AstronomyMath.locale.getLanguage().equals(getString(R.string.language))){	  						
				Configuration config = new Configuration(); 	
				config.locale = EclipseService.ttsLocale; 
				getBaseContext().getResources().updateConfiguration(config
						, getBaseContext().getResources().getDisplayMetrics());			 
			} 
		}catch (Exception e) {e.printStackTrace();}	
		
		// get the geomagnetic field data
		GeomagneticField geomagneticField = new GeomagneticField(
				(float) EclipseService.observer.getLatitude(), 
				(float) EclipseService.observer.getLongitude(), 
				(float) EclipseService.observer.getAltitude(), 
				System.currentTimeMillis());

		// The declination is computed for the observer's latitude, longitude and altitude at the
		// current time. GeomagneticField gives degrees, and the field declination stores radians.
		double declinationDeg = geomagneticField.getDeclination();
		declination = Math.toRadians(declinationDeg);
		
		// Slots 0 and 6 are the two bodies that recalcSunAndMoon refreshes, labelled with their
		// names plus "now"; slot 7 carries the mid mark.
		labelTexts[0] = directionLabels[0] + " " + getString(R.string.jetzt);
		labelTexts[6] = directionLabels[1] + " " + getString(R.string.jetzt);
		labelTexts[7] = getString(R.string.ARMidMark);
		
		startUpdateTimer();
	}

	/**
	 * draws the eclipse path to the AR overlay 
	 */
	@Override
	public void drawSunMarkers(Canvas canvas, Paint paint){
		// Slots 0 and 6 are drawn without the plus crosshair. The time gaps are in days: slot 0
		// needs more than 24 h from the maximum, slot 6 more than 12 h.
		for (int i = 0; i <= 7; i++){
			plusCrosshair = true;
			if (i == 0 || i == 6)
				plusCrosshair = false;
			
			// labels 0 and 6 only when the current time is far enough from the event time
			if ((i==0 && Math.abs(julianDate - JulianDateUtils.getCurrentJulianDay()) > 1) ||
					(i==6 && Math.abs(julianDate - JulianDateUtils.getCurrentJulianDay()) > 0.5) ||
					(i!=6 && i!= 0))
				drawSunLabel(canvas, paint, i);
				
		}
	
		// Marker circles get one eighth of the symbol size, for example a symbolSize of 40 gives a
		// radius of 5.
		double markerSize = symbolSize / 8.;
		float markerRadius = (float)markerSize;

			
		Path path = new Path();

		paint.setStrokeWidth(3);
		paint.setStyle(Paint.Style.STROKE);

		double screenCoordinates1[] = new double[2];
		double screenCoordinates2[] = new double[2];
		double screenCoordinates3[] = new double[2];
		double screenCoordinates4[] = new double[2];
		double maxCoordinates[] = new double[2];
		
		boolean draw = true;
		// projectToScreen fills the array and returns a flag that serves as the visibility test
		// for the maximum.
		boolean drawMid = projectToScreen(canvas, EclipseCalculator.getAzimuth(EclipseService.calculator.maximum), EclipseCalculator.getAltitude(EclipseService.calculator.maximum), maxCoordinates);
		// With a negative rounded ratio only the maximum is marked (else branch); otherwise the
		// full path is drawn.
		if (EclipseService.calculator.getRoundedRatio() >= 0){
			boolean drawC1 = projectToScreen(canvas, EclipseCalculator.getAzimuth(EclipseService.calculator.outerStart), EclipseCalculator.getAltitude(EclipseService.calculator.outerStart), screenCoordinates1);
			draw = drawC1;
			boolean drawC4 = projectToScreen(canvas, EclipseCalculator.getAzimuth(EclipseService.calculator.outerEnd), EclipseCalculator.getAltitude(EclipseService.calculator.outerEnd), screenCoordinates4);
			// This reduces to drawC1 || drawC4. The path is drawn when either outer contact or the
			// maximum projects visibly.
			draw = draw || drawC4 || drawC1;
			
			if (draw || drawMid){
				path.addCircle((float)screenCoordinates1[0], (float)screenCoordinates1[1], markerRadius, Path.Direction.CW);
				path.addCircle((float)screenCoordinates4[0], (float)screenCoordinates4[1], markerRadius, Path.Direction.CW);
				
				// Inner contacts are used only for a magnitude of at least 1 lasting over 3
				// minutes. Otherwise both control points collapse onto the maximum, and the
				// "middle 2" circle then marks the maximum.
				if (EclipseService.calculator.maximum.magnitude >= 1 && EclipseService.calculator.durationMinutes() > 3){
					projectToScreen(canvas, EclipseCalculator.getAzimuth(EclipseService.calculator.innerStart), EclipseCalculator.getAltitude(EclipseService.calculator.innerStart), screenCoordinates2);
					projectToScreen(canvas, EclipseCalculator.getAzimuth(EclipseService.calculator.innerEnd), EclipseCalculator.getAltitude(EclipseService.calculator.innerEnd), screenCoordinates3);
					path.addCircle((float)screenCoordinates2[0], (float)screenCoordinates2[1], markerRadius, Path.Direction.CW); //middle 1
				} else {
					screenCoordinates2 = maxCoordinates;
					screenCoordinates3 = maxCoordinates;
				}
				path.addCircle((float)screenCoordinates3[0], (float)screenCoordinates3[1], markerRadius, Path.Direction.CW); //middle 2
		
				// end points
				path.moveTo((float)screenCoordinates1[0], (float)screenCoordinates1[1]);
				// The cubic Bezier passes through the outer contacts but only bends toward the two
				// control points, so the inner markers usually sit off the curve.
				path.cubicTo((float)screenCoordinates2[0], 
						(float)screenCoordinates2[1], 
						(float)screenCoordinates3[0], 
						(float)screenCoordinates3[1], 
						(float)screenCoordinates4[0], 
						(float)screenCoordinates4[1]);
				canvas.drawPath(path, paint);
				
				// The path was stroked with width 3; text needs fill style and a thin stroke.
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setStrokeWidth(1);
				
				// left or right depends on orientation
				if (screenCoordinates1[0] > screenCoordinates4[0]){
					paint.setTextAlign(Paint.Align.LEFT);
					canvas.drawText(eventLabelFirst, (float)(screenCoordinates1[0] + markerRadius) , (float)(screenCoordinates1[1] + paint.getTextSize() / 2f) , paint);
					
					paint.setTextAlign(Paint.Align.RIGHT);
					canvas.drawText(eventLabelSecond, (float)(screenCoordinates4[0] - markerRadius ), (float)(screenCoordinates4[1] + paint.getTextSize() / 2f) , paint);
				}else{
					paint.setTextAlign(Paint.Align.RIGHT);
					canvas.drawText(eventLabelFirst, (float)(screenCoordinates1[0] - markerRadius) , (float)(screenCoordinates1[1] + paint.getTextSize() / 2f) , paint);
					
					paint.setTextAlign(Paint.Align.LEFT);
					canvas.drawText(eventLabelSecond, (float)(screenCoordinates4[0] + markerRadius ), (float)(screenCoordinates4[1] + paint.getTextSize() / 2f) , paint);				
				}
	
				
			}
		} else{
			if (drawMid){
				path.addCircle((float)maxCoordinates[0], (float)maxCoordinates[1], markerRadius, Path.Direction.CW);
				canvas.drawPath(path, paint);
			}
		}
	}
		
	/**
	 * draws the local location name
	 */
	@Override
	public void drawBackground(Canvas canvas, Paint paint){
		// The observer's name is drawn one text line above labelY.
		canvas.drawText(EclipseService.observer.getName(), centerX, labelY - paint.getTextSize(), paint);
	}
	
	/**
	 * draws nothing
	 */
	@Override
	public void drawForeground(Canvas canvas, Paint paint){}
	
	/**
	 * periodically updates angular coordinates of Sun and Moon
	 */
	public void recalcSunAndMoon(){
		// The time zone is rounded to whole hours, for example 5.5 becomes 6.
		ObserverLocation observer = new ObserverLocation(new Latitude(location.getLatitude()), new Longitude(location.getLongitude()), (int)Math.round(timeZone));

		BodyPosition bodyPosition;
		
		for(int bodyId = 0; bodyId <= 1; bodyId++){
			int slot = bodyId;
			
			// The second pass asks for body 10 and stores it in slot 6. Setting bodyId to 10 also
			// ends the loop, because the next increment gives 11, so there are exactly two passes.
			if(bodyId == 1){
				slot = 6;
				bodyId = 10;
			}
			try {
				// clockCorrection is already in days, as on the main screen and in the service.
				bodyPosition = new OrbitTracker(bodyId, null, JulianDateUtils.getCurrentJulianDay() + EclipseService.clockCorrection , 0.0006944444444444445, observer, false);

				// Example: a computed azimuth of 0 is stored as π, and π/2 stays π/2.
				sunAzimuths[slot] = Math.PI - bodyPosition.getAzimuth(); // convert to the overlay's azimuth convention
				sunElevations[slot] = bodyPosition.getAltitude();
			} catch (Exception e) {
				e.printStackTrace();
				// After a failure the remaining body keeps its previous values until the next
				// tick.
				break;
			}
		}
	}
	
	protected void startUpdateTimer(){

		updateTimer = new Timer("ARActivityTimer");
		final Runnable updateTask = new Runnable(){
			@Override
			public void run() {
				Log.d(arLogTag,"ARActivity updateTask recalc Sun and Moon");
				recalcSunAndMoon();
			}
		};

		TimerTask timerTask = new TimerTask(){
			@Override
			public void run() {
				// The timer thread only posts the work, so recalcSunAndMoon runs on the main
				// thread with the other activity code.
				runOnUiThread(updateTask);
			}};

		// The first run is immediate, and then it repeats every 30000 ms.
		updateTimer.schedule(timerTask, 0, 30000);
	}
	
	protected void stopUpdateTimer() {
		// The null check makes repeated calls harmless. A cancelled Timer cannot schedule again,
		// so the field is cleared for the next startUpdateTimer.
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer.purge();
			updateTimer = null;
			Log.d(arLogTag,"stopTimer");
		}
	}
}
