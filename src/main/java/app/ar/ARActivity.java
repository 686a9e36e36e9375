/*
 * Shows an augmented-reality sky overlay. Accelerometer and magnetometer events go to
 * onSensorChanged, which turns them into a smoothed viewing azimuth, elevation and roll held in
 * static fields. CompassView.onDraw then uses angleToPixels to project a horizon scale, the
 * ecliptic and up to eight celestial objects onto the screen around that direction.
 * updateCelestialData must run before drawing, as onResume does, because it fills the object and
 * ecliptic arrays from julianDate and location. showCalibrationProgress and onSensorChanged
 * together measure an accelerometer offset over four seconds; saveCalibration persists it and
 * loadCalibration restores it. Outside that phase calibrationCount stays -1, so the offset is
 * subtracted from every accelerometer reading.
 */
package app.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.actions.EclipseService;
import app.astro2.AngularPair;
import app.astro2.ArCameraView;
import app.astro2.AstronomyMath;
import app.astro2.DateFormatUtils;
import app.astro2.FileUtils;
import app.astro2.OrbitTracker;
import app.astro2.StorageUtil;

import astro.ephemeris.AstroMath;
import astro.ephemeris.BodyPosition;
import astro.ephemeris.Latitude;
import astro.ephemeris.Longitude;
import astro.ephemeris.ObserverLocation;

import sylelor.forms.ARSettings;

@SuppressLint("NewApi")
public class ARActivity extends Activity implements SensorEventListener, View.OnClickListener { 
	public static String logTag = "ARActivity";
	public static String prefsName = "ARPreferences";

	// Settings and texts
	public static boolean northIsTrue = true; 
	public static double declination = 0;
	public static String azElFormat = "Az. %3.0f°  El. %3.0f°";
	public static double timeZone = 0;
	/**
	 * Object labels are picked from this array by updateCelestialData: planet number 0 uses index
	 * 0, number 10 uses index 1, and other numbers use index number+1 below 3 or the number itself
	 * from 3 on.
	 */
	public static CharSequence[] directionLabels;
	public static String labelNorth;
	public static String labelEast;
	public static String labelSouth;
	public static String labelWest;
	public static String labelNE;
	public static String labelSE;
	public static String labelSW;
	public static String labelNW;
	public static String markerLabelA;
	public static String markerLabelB;
	public static String infoText;
	public static String progressMessage;
	public static String okLabel;
	public static String cancelLabel;
	public static String confirmMessage;
	public static String accelsFilePath;
	public static Locale locale = Locale.getDefault(); 
	public static int selectedLabel = 0;
	public static String timeFormat = "yyyy - MM - dd  HH:mm:ss";
	/**
	 * A value of -9 or below means the marker is not set; onDraw projects a marker only when the
	 * value is above -9, as an azimuth in radians on the horizon.
	 */
	public static double markerA = -9;
	public static double markerB = -9;
	public static boolean showPoints = true;
	public static boolean plusCrosshair = false;
	/**
	 * azimuth and elevation are the smoothed viewing direction in radians, written by
	 * onSensorChanged and read by every drawing method as the screen centre.
	 */
	public static double azimuth = 0, elevation = 0, shiftFactor = 5;
	public static long startTime = 0L;

	// Azimuth and elevation of selectable objects based on current time and location 
	public static double[] sunAzimuths = new double[8], sunElevations = new double[8];
	/**
	 * Slot 7 of these parallel arrays is always the object chosen by selectedLabel; slots 0 to 6
	 * are fixed bodies filled by updateCelestialData.
	 */
	public static String[] labelTexts = new String[8];

	/** Text size for labels: 22 scaled by the display density */
	static int baseTextSize;  
	/** Size of symbols, a tenth of the canvas height */
	public static int symbolSize;
	/** Center of the canvas */
	public static int centerX, centerY;
	protected static float labelY; 

	// Points along the ecliptic as azimuth and elevation
	static double[] pointAzimuths = new double[12*12], pointElevations = new double[12*12];
	
	/** Width of the sliding average window */
	public static int averageWindow = 10; 
	public static volatile float filterAlpha = 0;
	public static volatile float hintText = 0;
	public static volatile float calibrationDialog = 0.05f;
	public static float angleThreshold = 0;
	/** Minimum change of azimuth or elevation that triggers a redraw */
	public static final double REDRAW_THRESHOLD = Math.toRadians(0.5);
	static String extraText = "";

	public Location location = null;
	public static boolean hideCamera;
	public double julianDate = 0.0;
	public double rollAngle = 0;
	
	protected boolean busy = false;
	private ProgressDialog progressDialog;

	/**
	 * During calibration these hold running sums of raw accelerometer values; afterwards they hold
	 * the per-axis offset, applied by dividing by calibrationCount, which is then -1.
	 */
	double sumX, sumY, sumZ;

	public RelativeLayout rootLayout;
	public ArCameraView cameraView; 
	public CompassView compassView;
	/** SensorManager to access sensors */
	public SensorManager sensorManager;
	/**
	 * The arrays are 4x4 because SensorManager.getRotationMatrix and remapCoordinateSystem accept
	 * 16-element matrices as well as 9-element ones.
	 */
	float[] rotationMatrix = new float[16], remappedMatrix = new float[16], tempMatrix = new float[16];
	float[] orientation = new float[3];
	private float[] magnetometer;
	private float[] accelerometer;
	/**
	 * Ring buffers for the sliding average; they hold 200 entries, so averageWindow must stay
	 * between 1 and 200 or onSensorChanged indexes past the end or divides by zero.
	 */
	double[] cosAzimuths = new double[200], sinAzimuths = new double[200], pitchHistory = new double[200];
	double[] accelXHistory = new double[200], accelYHistory = new double[200];
	/**
	 * -1 means the ring buffers have not been seeded yet; the first sensor pair fills every slot
	 * before normal cycling starts.
	 */
	int historyIndex = -1;
	/**
	 * Elevation and azimuth at the last redraw; they set the redraw threshold and feed the azimuth
	 * drift correction.
	 */
	private double lastElevation, lastAzimuth;

	/** Number of sensor data samples to store */
	final int historySize = 30;
	float[][] rawHistory = new float[historySize][];
	int pendingIndex = -1;
	/**
	 * -1 outside calibration; 0 or more while samples are being summed, counting accelerometer
	 * events since the start.
	 */
	int calibrationCount = -1;
	long calibrationStart = 0;
	final long calibrationDuration = 4000L; // [ms] fixed length

	/**
	 * Pinhole projection: the pixel offset is tan(delta) scaled so that half the horizontal field
	 * of view maps to half the width. With a 60° view angle and width 1000, delta = 30° gives
	 * 0.577*1000/(2*0.577) = 500 px, the screen edge.
	 */
	public static double angleToPixels(double delta, int canvasWidth, double cameraHViewAngle) {
		return (Math.tan(delta) * canvasWidth) / (Math.tan(Math.toRadians(cameraHViewAngle / 2)) * 2);
	}

	/**
	 * Returns true only when the device lists at least one accelerometer and at least one magnetic
	 * field sensor, the two inputs onSensorChanged needs.
	 */
	public static boolean hasRequiredSensors(Context ctx) {
		SensorManager sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> accelList = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		List<Sensor> magList = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		return accelList.size() > 0 && magList.size() > 0;
	}

	/**
	 * Any failure, such as a null location, is caught at the end and only logged, so the arrays
	 * keep whatever they held before.
	 */
	public void updateCelestialData() {

		try {
			// Points along the ecliptic  
			if(showPoints) {
				double jd = julianDate, lon = location.getLongitude();
				// Sidereal time in hours becomes radians by multiplying by π/12, e.g. 6 h gives
				// π/2.
				double h = AstronomyMath.computeSiderealTime(jd, lon) * Math.PI / 12; // Zum Zeitpunkt t
				double obliquity = AstroMath.obliquity(AstroMath.julianCenturies(jd));
				// Samples the ecliptic at 144 longitudes spaced 2.5° apart, all at ecliptic
				// latitude 0, storing each as azimuth and elevation.
				for(int i=0; i < 12*12; i++) {
					double[] alpha_delta = new double[2];
					double[] h_delta = new double[2];
					alpha_delta[0] = i * Math.PI * 2 / (12*12); alpha_delta[1] = 0; 
					AstronomyMath.eclipticToEquatorial(alpha_delta, obliquity, h_delta);
					// Hour angle equals local sidereal time minus right ascension, and
					// computeAltitudeAzimuth expects it in place of the right ascension.
					h_delta[0] = h - h_delta[0];
					double[] azimuth_elevation = new double[2];
					AstronomyMath.computeAltitudeAzimuth(h_delta, Math.toRadians(location.getLatitude()), azimuth_elevation);
					pointAzimuths[i] = azimuth_elevation[0] + Math.PI;
					pointElevations[i] = azimuth_elevation[1];
				}
			}

			// The time zone is rounded to whole hours here, so 5.5 becomes 6.
			ObserverLocation observerLocation = new ObserverLocation(
					new Latitude(location.getLatitude()),
					new Longitude(location.getLongitude()),
					(int) Math.round(timeZone)
					);

			// Indices 0 to 2 use planet numbers 0 to 2, indices 3 to 5 skip to numbers 4 to 6,
			// index 6 uses number 10 and index 7 uses selectedLabel.
			for(int i=0; i <= 7; i++) {
				int planetNumber = i < 3 ? i : i + 1;
				if (i == 6) { planetNumber = 10; }
				if (i == 7) { planetNumber = selectedLabel; }
				BodyPosition pos = new OrbitTracker(
						planetNumber,
						null,
						julianDate,
						1/1440.0, // one minute in days
						observerLocation,
						false
						);
				// The azimuth is stored as π minus the value OrbitTracker returns, and this form
				// is compared with the viewing azimuth.
				sunAzimuths[i] = Math.PI - pos.getAzimuth();
				sunElevations[i] = pos.getAltitude();
				// Planet number 11 throws, and the catch below turns that into a logged stack
				// trace; the entry's azimuth and elevation are already stored, but its label keeps
				// its previous text.
				if (planetNumber == 0) { labelTexts[i] = (String) directionLabels[0]; }
				else if(planetNumber == 11) throw new NullPointerException();
				else if(planetNumber == 10) { labelTexts[i] = (String) directionLabels[1]; } 
				else labelTexts[i] = (String) directionLabels[planetNumber < 3 ? planetNumber + 1 : planetNumber]; 
			}			
		}
		catch (Exception e) {e.printStackTrace();}
	}

	void showCalibrationProgress() {
		// Progress runs from 0 to 100 because the elapsed milliseconds are divided by 40, so the
		// 4000 ms calibration reaches 100.
		progressDialog = new ProgressDialog(this); // create a progress bar dialog
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(progressMessage);
		progressDialog.setProgress(0);
		progressDialog.show();

		final Runnable runnable = new Runnable() {
			@Override
			public void run() 
			{
				// Sums are cleared and the start time set before the count becomes 0, because
				// onSensorChanged starts adding and timing samples as soon as the count is
				// non-negative.
				sumX = sumY = sumZ = 0.0;
				calibrationStart = System.currentTimeMillis();
				calibrationCount = 0;
				// Polls every 100 ms until onSensorChanged ends the phase by setting
				// calibrationCount back to -1; only then is the dialog dismissed.
				while (calibrationCount >= 0) { 
					try { Thread.sleep(100); } 
					catch (InterruptedException e) { e.printStackTrace(); }
					progressDialog.setProgress((int)((System.currentTimeMillis() - calibrationStart)/40L));
				}
				progressDialog.dismiss();
			} // end of Runnable.run()
		};

		// The wait loop runs on its own thread so that sleeping does not block the UI thread,
		// which must keep delivering sensor events.
		Thread thread = new Thread(runnable); // instantiate a new thread using our Runnable implementation
		thread.start();   
	}

	/**
	 * Draws an arrow on the given canvas.
	 * @param canvas canvas to draw on
	 * @param x1 - src x coordinate
	 * @param y1 - src y coordinate
	 * @param x2 - dest x coordinate
	 * @param y2 - dest y coordinate
	 * @param start style of the start: 1 = bar, 2 = open arrowhead, 4 = dot
	 * @param end style of the end: 1 = bar, 2 = open arrowhead, 4 = dot
	 * @param arrowSize size of the arrowhead
	 */
	protected void drawArrow(Canvas canvas, double x1, double y1, double x2, double y2, int start, int end, double arrowSize, Paint paint) {
		double dx = x2 - x1, dy = y2 - y1;
		double angle = Math.atan2(dy, dx);
		// The length is twice the segment length, so the bar half-widths below come out as
		// arrowSize/2. With dx=10, dy=0 and arrowSize=4, the offset is 2, giving a bar 4 px long.
		double length = Math.sqrt(dx*dx + dy*dy) * 2;
		double shaftLength = length;
		double x, y, angleB, angleC;
		// draw endpoints
		if(start == 4) {
			// angleB serves here as the dot radius; the segment end is pulled in by that radius so
			// the shaft starts at the dot's edge.
			angleB = (arrowSize / 2);
			canvas.drawCircle((float)x1, (float)y1, (float)angleB, paint);
			x1 += Math.cos(angle) * angleB;
			y1 += Math.sin(angle) * angleB;
			shaftLength -= angleB;				
		}
		if(end == 4) {
			angleB = (arrowSize / 2);
			canvas.drawCircle((float)x2, (float)y2, (float)angleB, paint);
			x2 -= Math.cos(angle) * angleB;
			y2 -= Math.sin(angle) * angleB;
			shaftLength -= angleB;				
		}
		// draw shaft
		if(shaftLength > 0) canvas.drawLine((float)x1, (float)y1, (float)x2, (float)y2, paint);
		// draw bar
		if (start == 1 || end == 1) {
			// Bars and heads need a direction, so a zero-length arrow skips them.
			if (Math.abs(dx) + Math.abs(dy) > 0) {
				if(start == 1) {
					// (dy, -dx) is perpendicular to the shaft, so the bar is drawn across it.
					x = dy * arrowSize / length;	y = dx * arrowSize / length;
					canvas.drawLine((float)(x1 + x), (float)(y1 - y), (float)(x1 - x), (float)(y1 + y), paint);
				}
				if(end == 1) {
					x = dy * arrowSize / length;	y = dx * arrowSize / length;
					canvas.drawLine((float)(x2 + x), (float)(y2 - y), (float)(x2 - x), (float)(y + y2), paint);
				}
			}
		}
		// draw open head 
		if (start == 2 || end == 2) {
			if (Math.abs(dx) + Math.abs(dy) > 0) {
				if(start == 2) {
					// At the start, both strokes go forward at ±45° along the shaft direction, so
					// the head points away from the destination; at the end they go backward, so
					// the head points at it.
					angleB = angle - Math.PI/4;
					x = (arrowSize * Math.cos(angleB));							
					y = (arrowSize * Math.sin(angleB));
					canvas.drawLine((float)x1, (float)y1, (float)(x1 + x), (float)(y1 + y), paint);
					angleC = angle + Math.PI / 4;
					x = (arrowSize * Math.cos(angleC));							
					y = (arrowSize * Math.sin(angleC));
					canvas.drawLine((float)x1, (float)y1, (float)(x1 + x), (float)(y1 + y), paint);
				}
				if(end == 2) {
					angleB = angle - Math.PI/4;
					x = (arrowSize * Math.cos(angleB));							
					y = (arrowSize * Math.sin(angleB));
					canvas.drawLine((float)x2, (float)y2, (float)(x2 - x), (float)(y2 - y), paint);
					// left angle
					angleC = angle + Math.PI/4;
					x = (arrowSize * Math.cos(angleC));							
					y = (arrowSize * Math.sin(angleC));
					canvas.drawLine((float)x2, (float)y2, (float)(x2 - x), (float)(y2 - y), paint);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The path is set before loadCalibration because that method reads the file at this path.
		accelsFilePath = StorageUtil.getDataDirectory(this) + "/accels.txt";
		rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		compassView = new CompassView(this);
		// Label size scales with display density, e.g. density 2 gives 44 px.
		float fontScaleFactor = getBaseContext().getResources().getDisplayMetrics().density; 
		baseTextSize = (int)(fontScaleFactor * 22); 
		loadCalibration();

		// Load averaging window, shift factor and field of view from the preferences
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		averageWindow = prefs.getInt("arSUM_SIZE", averageWindow);
		shiftFactor = prefs.getFloat("shiftFactor", (float)shiftFactor);
		// Falls back to the "getViewAngle" key when "autoViewAngle" is missing; onPause writes
		// both with the same value.
		ArCameraView.autoFov = prefs.getBoolean("autoViewAngle", prefs.getBoolean("getViewAngle", true));
		ArCameraView.horizontalFov = prefs.getFloat("horizontalViewAngle", (float)ArCameraView.horizontalFov);
		Log.d(logTag, String.format("AR_Activity_Class.onCreate, read FoV %1.0f°, Auto: " + ArCameraView.autoFov, ArCameraView.horizontalFov));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Item 1 opens the settings screen; item 2 asks for confirmation before starting
		// calibration. Other ids return false so the framework handles them.
		case 1:
			startActivity(new Intent(this, ARSettings.class));
			return true;
		case 2:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(confirmMessage).setCancelable(true)
			.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					showCalibrationProgress();
				} }).setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					} 	});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		default: return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering stops sensor callbacks while paused.
		sensorManager.unregisterListener(this);
		// Views are removed because onResume creates a new camera view and re-adds compassView
		// each time, and Android rejects adding a view that already has a parent.
		if (cameraView != null) {rootLayout.removeView(cameraView); cameraView.releaseCamera();}
		if (compassView != null) {rootLayout.removeView(compassView); }
		Log.d(logTag, String.format("AR_Activity_Class.onPause, save FoV %1.0f °, Auto: " + ArCameraView.autoFov, ArCameraView.horizontalFov));
		// Save the settings and the field of view to the preferences
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("arSUM_SIZE", averageWindow);
		e.putFloat("shiftFactor", (float)shiftFactor);
		e.putFloat("horizontalViewAngle", (float)ArCameraView.horizontalFov);
		e.putBoolean("getViewAngle", ArCameraView.autoFov);
		e.putBoolean("autoViewAngle", ArCameraView.autoFov);
		e.commit();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(logTag, "ARActivity_Class.onResume");
		// Positions are recomputed first so the arrays are filled before the first draw triggered
		// by sensor events.
		updateCelestialData();
		cameraView = new ArCameraView(this); 
		// The camera view is always created but only shown when hideCamera is false.
		if(!hideCamera) rootLayout.addView(cameraView);
		rootLayout.addView(compassView);
		// Listen for clicks onto compass to open the options menu in case of absence of a hardware menu key
		if(!ViewConfiguration.get(this).hasPermanentMenuKey()) compassView.setOnClickListener(this); 
		sensorManager.registerListener( this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener( this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onClick(View v) {
		openOptionsMenu();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { } 
	@Override
	public void onSensorChanged(SensorEvent event) { 
		switch (event.sensor.getType()) {
		// Values are cloned because the framework may reuse the event's array for later events.
		case Sensor.TYPE_MAGNETIC_FIELD: magnetometer = event.values.clone(); break;
		case Sensor.TYPE_ACCELEROMETER: 
			accelerometer = event.values.clone();
			// calibration phase
			if(calibrationCount >= 0) {
				sumX += accelerometer[0]; sumY += accelerometer[1]; sumZ += accelerometer[2];
				calibrationCount++;
				Log.d(logTag, String.format("Acc:  x= %5.2f, y= %5.2f, z= %5.2f", event.values[0], event.values[1], event.values[2]));
				if(System.currentTimeMillis() - calibrationStart > calibrationDuration) {
					// Average the sums and remove gravity from the axis that carries it
					if(Math.abs(sumX/calibrationCount) > 8) {
						sumZ = sumZ / calibrationCount;
						sumY = sumY / calibrationCount;
						sumX = sumX / calibrationCount - Math.signum(sumX) * SensorManager.GRAVITY_EARTH;
					}
					else if(Math.abs(sumY/calibrationCount) > 8) {
						sumX = sumX / calibrationCount;
						sumZ = sumZ / calibrationCount;
						sumY = sumY / calibrationCount - Math.signum(sumY) * SensorManager.GRAVITY_EARTH;
					}
					else if(Math.abs(sumZ/calibrationCount) > 8) {
						sumX = sumX / calibrationCount;
						sumY = sumY / calibrationCount;
						sumZ = sumZ / calibrationCount - Math.signum(sumZ) * SensorManager.GRAVITY_EARTH;
					}
					else { sumX /= calibrationCount; sumY /= calibrationCount; sumZ /= calibrationCount; }
					Log.d(logTag, String.format(Locale.US, 
							"Calibration complete: n= %d, x= %5.2f, y= %5.2f, z= %5.2f", calibrationCount, sumX, sumY, sumZ));
					// calibrationCount must be -1 before saveCalibration, which divides by it to
					// negate the sums.
					calibrationCount = -1;
					saveCalibration();
				}				
			}
			// Outside calibration calibrationCount is -1, so this subtracts the stored offset,
			// e.g. a raw z of 9.90 with offset 0.09 becomes 9.81.
			accelerometer[0] += sumX / calibrationCount;
			accelerometer[1] += sumY / calibrationCount;
			accelerometer[2] += sumZ / calibrationCount;
			break;
		}

		if (magnetometer != null && accelerometer != null) {
			SensorManager.getRotationMatrix(
					rotationMatrix, tempMatrix, 
					accelerometer, magnetometer);
			// Remap the axes for a device held upright  
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedMatrix); 
			SensorManager.getOrientation(remappedMatrix, orientation);

			// Sliding average over last values  
			if(historyIndex < 0) { // startup: init values with first values 
				for(int i = 0; i < averageWindow; i++) {
					cosAzimuths[i] = Math.cos(orientation[0]);         // azimuth
					sinAzimuths[i] = Math.sin(orientation[0]);
					pitchHistory[i] = -orientation[1];         // elevation 
					accelXHistory[i] = accelerometer[0];
					accelYHistory[i] = accelerometer[1];
				}
			} 
			if(historyIndex < averageWindow - 1 ) historyIndex++; else historyIndex = 0;
			// Drift correction of the azimuth, scaled by the shift factor
			orientation[0] = (float) (orientation[0] + ((-orientation[1]) - lastElevation) * shiftFactor * Math.sin(orientation[0]));

			// write new values into circular buffer
			cosAzimuths[historyIndex] = Math.cos(orientation[0]);
			sinAzimuths[historyIndex] = Math.sin(orientation[0]);
			pitchHistory[historyIndex] = -orientation[1];
			accelXHistory[historyIndex] = accelerometer[0];
			accelYHistory[historyIndex] = accelerometer[1];
			// sum most recent values
			double cos_sum = 0, sin_sum = 0, elevation_sum = 0, accelXsum = 0, accelYsum = 0;
			// loop for vector average over azimuth  
			for(int i = 0; i < averageWindow; i++) {
				cos_sum += cosAzimuths[i]; sin_sum += sinAzimuths[i]; elevation_sum += pitchHistory[i];  
				accelXsum  += accelXHistory[i]; accelYsum += accelYHistory[i]; 
			}
			// Magnetic north, corrected by the declination
			azimuth = AstronomyMath.normalizeAngle(Math.atan2(sin_sum / averageWindow, cos_sum / averageWindow) + declination);
			elevation = elevation_sum / averageWindow;
			// Roll comes from the averaged gravity direction and is offset by a quarter turn per
			// display rotation step. Upright in portrait, ay≈9.8 and ax≈0 give π/2, and rotation 0
			// adds -π/2, so the roll is 0.
			rollAngle = Math.atan2(accelYsum / averageWindow, accelXsum / averageWindow)
					+ (double)(getWindowManager().getDefaultDisplay().getRotation() - 1) * Math.PI / 2; 
			// Redraws only when azimuth or elevation has moved more than 0.5° since the last
			// redraw, which limits redraws caused by sensor jitter.
			if(Math.abs(azimuth - lastAzimuth) > REDRAW_THRESHOLD || Math.abs(elevation - lastElevation) > REDRAW_THRESHOLD) {
				lastAzimuth = azimuth; lastElevation = elevation;
				compassView.invalidate();
			}
		}
	}	



	/** 
	 * Loads the accelerometer calibration from the calibration file
	 */
	public void loadCalibration() {
		// Setting -1 ends any calibration phase, so onSensorChanged subtracts the loaded offsets
		// at once.
		calibrationCount = -1;
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// Preference values are read first; a calibration file, if present, overrides them.
		sumX = prefs.getFloat("AccelsX", 0);
		sumY = prefs.getFloat("AccelsY", 0);
		sumZ = prefs.getFloat("AccelsZ", 0);
		if (FileUtils.fileExists(accelsFilePath)) { 
			try {
				BufferedReader br = new BufferedReader(new FileReader(accelsFilePath));
				br.readLine(); // header line
				// The file holds a header line and then the three offsets. If a line is missing or
				// unparsable, the values parsed before it are kept and the rest stay at their
				// preference values.
				try {
					sumX = Double.parseDouble(br.readLine());
					sumY = Double.parseDouble(br.readLine());
					sumZ = Double.parseDouble(br.readLine());   										
				}
				catch(Exception e) {e.printStackTrace();}
				br.close();
			} 
			catch (FileNotFoundException e) {e.printStackTrace(); Log.d(logTag, "ReadAccelCalib: FileNotFound Exception: " + accelsFilePath);}
			catch (IOException e) { e.printStackTrace(); Log.d(logTag, "ReadAccelCalib: IO Exception"); }    					
		}
		Log.d(logTag, String.format(Locale.US, "Calibration loaded: n= %d, x= %5.2f, y= %5.2f, z= %5.2f", calibrationCount, sumX, sumY, sumZ));
	}



	public void saveCalibration() {
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		// Called only with calibrationCount at -1, so -sum/count equals the measured offset
		// itself.
		e.putFloat("AccelsX", (float)(-sumX / calibrationCount));
		e.putFloat("AccelsY", (float)(-sumY / calibrationCount));
		e.putFloat("AccelsZ", (float)(-sumZ / calibrationCount));
		e.commit();
		// Locale.US keeps a decimal point, which Double.parseDouble in loadCalibration requires.
		FileUtils.writeFile(String.format(Locale.US,"Accelerator bias [m/s^2]\n%.5f\n%.5f\n%.5f", 
				-sumX/calibrationCount, -sumY/calibrationCount, -sumZ/calibrationCount), accelsFilePath);        	
	}

	/**
	 * Empty hooks called by onDraw, one before the roll-following rotation and one after all
	 * overlay items, for subclasses to draw extra content.
	 */
	public void drawBackground(Canvas canvas, Paint paint) { } 
	public void drawForeground(Canvas canvas, Paint paint) { }
	
	/** 
	 * Draws on canvas the location of an object 
	 * at its azimuth and elevation, e.g. sun azimuth, sun elevation
	 * - in radian. 
	 * @param canvas
	 * @param paint 
	 * @param index number of the object; 7 is the object selected in settings
	 */
	public void drawSunLabel(Canvas canvas, Paint paint, int index) {
		// Half the symbol size is the arm length, so a plus or diamond spans symbolSize in total.
		int symbol = symbolSize / 2;
		// Actual difference of objects related to our view direction 
		AngularPair dist = AstronomyMath.computeDistanceBearing(ARActivity.azimuth, ARActivity.elevation, sunAzimuths[index], sunElevations[index]);
		// Convert to pixel distance
		double diff = angleToPixels(dist.distance, canvas.getWidth(), ArCameraView.horizontalFov);
		double bearing = dist.bearing;
		// Draw only objects in the view angle - limit position drawn to 80% of screen
		if(diff < 0.8 * canvas.getWidth() && dist.distance < Math.toRadians(ArCameraView.horizontalFov)) { 
			// Transform into (left, up) coordinates
			int _x = (int) (centerX + diff * Math.sin(bearing));
			int _y = (int) (centerY - diff * Math.cos(bearing));
			paint.setStrokeWidth(1);
			// Draw the object as a plus or as a diamond  
			if(plusCrosshair) {
				paint.setStrokeWidth((float)1.5);
				canvas.drawLine(_x - symbol, _y, _x + symbol, _y, paint);
				canvas.drawLine(_x, _y - symbol, _x, _y + symbol, paint);
				paint.setStrokeWidth((float)1);
			}
			else { 
				canvas.drawLine(_x - symbol, _y, _x, _y + symbol, paint);
				canvas.drawLine(_x, _y + symbol, _x + symbol, _y, paint);
				canvas.drawLine(_x + symbol, _y, _x, _y - symbol, paint);
				canvas.drawLine(_x, _y - symbol, _x - symbol, _y, paint);
			}
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(labelTexts[index], _x + symbolSize / 2, (float) (_y + paint.getTextSize() / 2), paint);
		}
		// only at the selected object
		if(index == 7) {
			paint.setStrokeWidth(2);
			double netElevation = AstronomyMath.normalizeSigned(sunElevations[index] - elevation);
			// Let the needle point to the side on which the object lies   
			if(( netElevation > 0 && Math.cos(bearing) < 0) || ( netElevation < 0 && Math.cos(bearing) > 0))
				bearing = (Math.PI * (1 - Math.signum(Math.sin(bearing))/2    ));


			// The needle is shortened to half the pixel distance for a nearby object, e.g.
			// symbolSize 100 and an object 300 px away give 150 instead of 200.
			double needleLength = 2 * symbolSize;
			if(dist.distance < Math.toRadians(ArCameraView.horizontalFov) && diff < 2*needleLength) {
				needleLength = diff/2;
			}
			float _x = (float) (centerX + Math.sin(bearing) * needleLength);
			float _y = (float) (centerY - Math.cos(bearing) * needleLength);

			canvas.drawLine(centerX, centerY, _x, _y, paint);
			// The two head strokes are 0.4 of the needle length, angled 144° to each side of the
			// needle direction.
			canvas.drawLine(_x, _y, (float) (Math.sin(bearing - Math.PI * 4 / 5) * needleLength * 0.4 + _x), (float) (_y - Math.cos(bearing - Math.PI * 4 / 5) * needleLength * 0.4), paint);
			canvas.drawLine(_x, _y, (float) (_x + Math.sin(bearing + Math.PI * 4 / 5) * needleLength * 0.4), (float) (_y - needleLength * Math.cos(bearing + Math.PI * 4 / 5) * 0.4), paint);
		}
	}

	public void drawSunMarkers(Canvas canvas, Paint paint) {
		for(int i = 0; i <= 7; i++) {
			try {  
				// Skip an entry that repeats the selected object
				if(i < 7 && labelTexts[i].equals(labelTexts[7])) i++;
				drawSunLabel(canvas, paint, i);
			}
			catch (Exception e) {e.printStackTrace();}
		}
	}

	/** Similar to drawSunLabel
	 *  project selected markers onto the screen if within angle 
	 * @param markerAzimuth absolute azimuth in radian
	 * @param markerElevation elevation in radian 
	 * @param point double[x, y] located at center of marker */	
	public boolean projectToScreen(Canvas canvas, double markerAzimuth, double markerElevation, double[] point) {
		// The point is always filled, even when the marker is off screen; the result is true only
		// when the angular distance is within 80% of the view angle.
		AngularPair dist = AstronomyMath.computeDistanceBearing(azimuth, elevation, markerAzimuth, markerElevation);
		// Convert to pixel distance
		double diff = angleToPixels(dist.distance, canvas.getWidth(), ArCameraView.horizontalFov);
		double bearing = dist.bearing;
		// Transform into (left, up) coordinates
		point[0] = centerX + diff * Math.sin(bearing);
		point[1] = centerY - diff * Math.cos(bearing);
		return (dist.distance < Math.toRadians(ArCameraView.horizontalFov) * 0.8);
	}

	public class CompassView extends View {
		public CompassView(Context context) { super(context); }

		@Override 
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The busy flag stops a second overlapping draw from running while one is in progress.
			if(busy) { Log.d(logTag, "onDraw refused, busy"); return; }
			busy = true;
			// These statics are recomputed on every draw and used by drawSunLabel, projectToScreen
			// and the marker drawing.
			symbolSize = canvas.getHeight() / 10;
			centerX = canvas.getWidth() / 2;
			centerY = canvas.getHeight() / 2;
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setColor(Color.RED);
			paint.setTextSize(baseTextSize);
			paint.setTextAlign(Paint.Align.CENTER);

			// Roll is snapped to the nearest quarter turn so the text stays upright, e.g. a roll
			// of -100° gives 90°.
			float angle = Math.round(Math.toDegrees(AstronomyMath.normalizeAngle(-rollAngle))/90) * 90;
			canvas.rotate(angle, centerX, centerY);
			// adjust text position if portrait/landscape changed 
			if(angle == 90 || angle == 270) labelY = (float)((centerY + centerX) - paint.getTextSize() * 1.20); 
			else labelY = canvas.getHeight() - paint.getTextSize();
			// show the info text for the first 10 seconds 
			if(startTime == 0) startTime = System.currentTimeMillis();
			if(System.currentTimeMillis() - startTime < 10000) {
				int y = (int)(centerY + symbolSize + paint.getTextSize());
				for(String line : infoText.split("\n")) {
					canvas.drawText(line, centerX, y, paint);
					y += paint.getTextSize();
				}
			}
			// Without true north the shown azimuth is rotated by 180°.
			canvas.drawText(String.format(azElFormat, 
					Math.toDegrees(northIsTrue ? azimuth : AstronomyMath.normalizeSigned(azimuth - Math.PI)),
					Math.toDegrees(elevation)), centerX, labelY, paint);
			canvas.drawText(DateFormatUtils.formatPattern(julianDate - EclipseService.deltaUTC, (timeZone), timeFormat, locale), centerX, labelY + paint.getTextSize(), paint);

			drawBackground(canvas, paint);
			// Camera heading 
			canvas.rotate((float)-Math.toDegrees(rollAngle) - angle, centerX, centerY);
			// Draw a small red cross at the center of the screen
			paint.setColor(Color.RED);
			paint.setStrokeWidth(2);
			canvas.drawLine(centerX - symbolSize, centerY, centerX + symbolSize, centerY, paint);
			canvas.drawLine(centerX, centerY - symbolSize, centerX, centerY + symbolSize, paint);

			// Horizontal center line
			paint.setColor(0xff009000);  
			paint.setStrokeWidth(4);
			// Looking up moves the horizon down by the projected elevation; it is drawn only while
			// that offset is within 80% of the width.
			double diff = angleToPixels(elevation, canvas.getWidth(), ArCameraView.horizontalFov);
			int maxLineLengthPixels = (int) (canvas.getWidth() * 0.80);
			if(Math.abs(diff) < maxLineLengthPixels) {
				int _y = (int) ((centerY + diff));
				canvas.drawLine(centerX - maxLineLengthPixels, _y, centerX + maxLineLengthPixels, _y, paint);
				paint.setStrokeWidth(2);
				// Ticks every 10° span the azimuth ±fov/1.5, starting at a multiple of 10. With
				// azimuth 95° and fov 60°, ticks run from 60° to 130°.
				for(int lineHeading = (int)(Math.round((Math.toDegrees(ARActivity.azimuth) - ArCameraView.horizontalFov/1.5)/10) * 10); 
						lineHeading <= (int)(Math.toDegrees(ARActivity.azimuth) + ArCameraView.horizontalFov/1.5); lineHeading += 10) {
					int tickX = (int) angleToPixels(Math.toRadians(lineHeading) - ARActivity.azimuth, canvas.getWidth(), ArCameraView.horizontalFov);
					paint.setStrokeWidth(2);
					canvas.drawLine(centerX + tickX, _y - symbolSize * 0.3f,	centerX + tickX, symbolSize * 0.3f + _y, paint);
					paint.setStrokeWidth(1);					
					// Reference heading in deg.
					double heading = northIsTrue ? AstronomyMath.modulo(lineHeading,  360.0) : AstronomyMath.modulo(lineHeading,  360.0) - 180.0;
					// North is 0°, East is 90°, South is 180°, West is 270°, North is 360° 
					canvas.drawText(String.format("%1.0f°", heading), centerX + tickX, (float)(symbolSize * 0.3 + _y + paint.getTextSize()), paint); 
					paint.setTextSize(baseTextSize * 2);
					// Labels are matched on the heading within 0..359, as ticks near north run below 0 or past 360.
					int dir = (lineHeading % 360 + 360) % 360;
					if(dir == 0) canvas.drawText(labelNorth,	centerX + tickX, (float)(_y - symbolSize * 0.3), paint);
					if(dir == 90) canvas.drawText(labelEast,	centerX + tickX, (float)(_y - symbolSize * 0.3), paint);
					if(dir == 180) canvas.drawText(labelSouth,	centerX + tickX, (float)(_y - symbolSize * 0.3), paint);
					if(dir == 270) canvas.drawText(labelWest,	centerX + tickX, (float)(_y - symbolSize * 0.3), paint);
					// Intermediate ticks and directions, 5° further
					tickX = (int) angleToPixels(Math.toRadians(lineHeading + 5) - ARActivity.azimuth, canvas.getWidth(), ArCameraView.horizontalFov);
					canvas.drawLine(centerX + tickX, _y - symbolSize * 0.3f,	centerX + tickX, _y + symbolSize * 0.3f, paint);
					// Intercardinal labels sit on the 5° tick after these headings, e.g. NE on
					// 45°.
					if(dir == 40) canvas.drawText(labelNE,	centerX + tickX, (float)(_y - symbolSize * 0.3), paint);
					if(dir == 130) canvas.drawText(labelSE,	centerX + tickX, (float)(_y - symbolSize * 0.3), paint);
					if(dir == 220) canvas.drawText(labelSW,	centerX + tickX, (float)(_y - symbolSize * 0.3), paint);
					if(dir == 310) canvas.drawText(labelNW,	centerX + tickX, (float)(_y - symbolSize * 0.3), paint);
					paint.setTextSize(baseTextSize);
				}
			}

			paint.setStrokeWidth(1);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			// Draw the line through the points 
			if(showPoints) {
				paint.setColor(Color.BLUE);
				// Each on-screen point is joined to the next one, and the index wraps from 143 to
				// 0 to close the ring.
				for(int i = 0; i < 12*12; i ++) {
					// A point counts as on screen when its azimuth is within one full horizontal
					// view angle of the view direction.
					boolean on_screen = (Math.toDegrees(Math.abs(AstronomyMath.normalizeSigned(pointAzimuths[i] - azimuth))) < ArCameraView.horizontalFov);
					if(on_screen) {
						AngularPair dist = AstronomyMath.computeDistanceBearing(azimuth, elevation, pointAzimuths[i], pointElevations[i]);
						double pointDiff = angleToPixels(dist.distance, canvas.getWidth(), ArCameraView.horizontalFov);
						double bearing = dist.bearing;
						// Transform into (left, up) coordinates
						int _x1 = (int)(centerX + pointDiff * Math.sin(bearing));
						int _y1 = (int)(centerY - pointDiff * Math.cos(bearing));

						dist = AstronomyMath.computeDistanceBearing(azimuth, elevation, pointAzimuths[(i + 1) % (12*12)], pointElevations[(i + 1) % (12*12)]);
						pointDiff = angleToPixels(dist.distance, canvas.getWidth(), ArCameraView.horizontalFov);
						bearing = dist.bearing;
						// Transform into (left, up) coordinates
						int _x2 = (int)(centerX + pointDiff * Math.sin(bearing));
						int _y2 = (int)(centerY - pointDiff * Math.cos(bearing));
						canvas.drawLine(_x1, _y1, _x2, _y2, paint);
					}
				}
			}

			// Draw selectable objects
			paint.setColor(0xffffff00);
			drawSunMarkers(canvas, paint);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize((float)(baseTextSize * 0.7));
			// Draw markers
			if(markerA > -9) {
				double[] axy = new double[2]; // has to be floating point
				// Markers are projected at elevation 0, on the horizon. A gets an upward arrow
				// with its label above it, and B a downward arrow with its label below it.
				if(projectToScreen(canvas, markerA, 0, axy)) {
					paint.setStrokeWidth(2);
					drawArrow(canvas, axy[0], axy[1] + symbolSize / 1.5, axy[0], axy[1] - symbolSize / 1.5, 0, 2, symbolSize * 0.3, paint);	
					paint.setStrokeWidth(0);
					canvas.drawText(markerLabelA, (float)axy[0], (float)(axy[1] - symbolSize / 1.5 - baseTextSize * 0.1), paint);
				}
			}
			if(markerB > -9) {
				double[] bxy = new double[2];
				if(projectToScreen(canvas, markerB, 0, bxy)) {  
					paint.setStrokeWidth(2);
					drawArrow(canvas, bxy[0], bxy[1] - symbolSize / 1.5, bxy[0], bxy[1] + symbolSize / 1.5, 0, 2, 0.3 * symbolSize, paint);
					paint.setStrokeWidth(0);
					canvas.drawText(markerLabelB, (float)bxy[0], (float)(bxy[1] + symbolSize / 1.5 + baseTextSize), paint);
				}
			}

			drawForeground(canvas, paint);
			// Drawing is complete here, so the next onDraw may run.
			busy = false;
		}
	}
}
