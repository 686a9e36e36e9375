/*
 * Base Android screen for an eclipse app whose state lives mostly in static fields, its own and
 * EclipseService's, so subclasses and the service read the same units, flags, timers and animation
 * range. onCreate picks a theme and configures osmdroid. onResume starts the service when it is
 * not running, reapplies the locale, refreshes texts and starts two timers. onPause stops both
 * timers and drops the eclipse view. Each timer hops to the UI thread with runOnUiThread before
 * doing work. Geocoding replies, menu choices and permission results write back into the same
 * shared state, and refreshUi, onLocationResolved and onTimerTick are hooks that do little or
 * nothing here.
 */
package app.actions;

import app.astro.EclipseFinder;
import app.astro.EclipseFlight;
import app.astro.EclipseResult;
import app.astro.EclipseView;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.ar.LocationInputActivity;
import app.astro2.AstronomyMath;
import app.astro2.DateFormatUtils;
import app.astro2.FileUtils;
import app.astro2.GeocodeTask;
import app.astro2.JulianDateUtils;
import app.astro2.PermissionUtils;
import app.astro2.SystemUtils;

import osmdroid.config.OsmdroidConfig;

import org.osmdroid.compatibility.OsmMapView;

import sylelor.eclipse_utils.EclipseMap;
import sylelor.eclipse_utils.EclipseOSM;
import sylelor.eclipse_utils.Local_Circumstances;
import sylelor.eclipse_utils.Location_Input_Map;

import com.eclipsedroidfree.R;

public class EclipseActivity extends Activity {
	public static String pendingText;
	public static Intent locationInputIntent;
	public static Intent mapIntent;
	public static boolean useOsm = true;
	/**
	 * Multiplier from metres to the shown distance unit; loadUnits rewrites this together with
	 * distanceUnit, speedScale, speedUnit, altitudeScale and altitudeUnit, so the three scale and
	 * unit pairs change as a set.
	 */
	public static double distanceScale = 0.001;
	public static String distanceUnit = "km";
	public static double speedScale = 3.6;
	public static String speedUnit = "km/h";
	public static double altitudeScale = 1.0;
	public static String altitudeUnit = "m";
	public static boolean wasPaused;
	public static boolean destroyed;
	public static boolean classicLayout;
	public static int maxEvents = 5;
	public static int sunRadius = 70;
	public static String localeName;
	public static String logTag = "EclipseApp";
	/**
	 * Set when the camera menu item is chosen without camera permission; a later grant under
	 * request code 14 or 100 clears it and starts cameraIntent.
	 */
	public static boolean cameraPermissionPending;
	public static boolean pendingAction;
	/**
	 * Persisted under "dmsMode" and used as an index into LocationInputActivity.formatCodes, so it
	 * must stay within that array.
	 */
	public static int dmsMode;
	/**
	 * Animation time on the same scale as rangeStart and rangeEnd; whenever it lies outside the
	 * window, handleAnimTimer resets it to the window start on the next tick.
	 */
	public static double animationPosition = -10.0;
	public static boolean animationRunning = false;
	public static boolean visible = true;
	public static String locationLabel = "";
	public static boolean expertMode = false;
	public static boolean showMagTable = true;
	public static boolean isBeta = false;

	/**
	 * updateRange subtracts this before outerStart and adds it after outerEnd; it is also half the
	 * window width when an outer contact is missing.
	 */
	protected final double threshold = 0.3;				// For determination of Animation range
	protected Timer animationTimer = new Timer();
	protected boolean useUserTime = false;
	/**
	 * updateInfoTexts uses only indexes 0 to 2 and the array starts full of nulls, so those three
	 * must be set before EclipseService.initialized lets it run.
	 */
	protected TextView[] infoViews = new TextView[5];
	protected TextView titleText, subtitleText, timeText, dateText, countdownText, statusText;
	protected EclipseView eclipseView = null;
	protected RelativeLayout container; 
	protected PowerManager.WakeLock wakeLock = null;
	public static Intent cameraIntent;
	public ComponentName serviceName; 
	/** The service this screen starts and stops; a subclass that runs another service sets it. */
	protected Class<? extends EclipseService> serviceClass = EclipseService.class;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registers this instance in a static field of EclipseService before any other setup; a
		// later onCreate on another instance replaces it.
		EclipseService.activity = this;

		// The theme comes from the "theme" intent extra, defaulting to Material on Lollipop and
		// later and to Holo before it; it is set before super.onCreate so it applies when the
		// window is built.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Material));
		else
			setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Holo));
		super.onCreate(savedInstanceState);
		try {
			// isBeta becomes true when the version name contains "beta" or "debug" in any case;
			// any exception leaves it unchanged, and it decides in onResume where the language is
			// read from.
			isBeta=getPackageManager().getPackageInfo(getPackageName(),0).versionName.toLowerCase().contains("beta") || 
							getPackageManager().getPackageInfo(getPackageName(),0).versionName.toLowerCase().contains("debug");
		} catch (Exception e) {}

		Log.d(logTag, "* EclipseApp.onCreate,   isTaskRoot: "+isTaskRoot()+"  isBeta: "+isBeta);
		SystemUtils.applyDefaultActionBarStyle(this);

		OsmdroidConfig.setOsmPath(this); 
		OsmdroidConfig.setUserAgent("example.eclipse_utils");

		// Without write storage permission initServices is deferred; the result for request code
		// 10 calls it whether or not the permission was granted.
		if (PermissionUtils.hasWriteStoragePermission(this)) {
			initServices();
		}
		// Installs a VM policy built with no detections, replacing any VM policy set earlier in
		// the process.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
	}
 
	/**
	 * Maps a language code to the speech locale, saves it under "language", applies it to the app
	 * resources, recomputes localeName and restarts speech only when it already exists. For
	 * example "zh_HK" gives Traditional Chinese, while "en_GB" on an English device keeps the full
	 * device locale, country included.
	 */
	public void changeLocale(String lang) {
		Log.d(logTag, "***** changeLocale: "+lang+"   isBeta: "+isBeta+", default: "+Locale.getDefault().getLanguage()+" "+Locale.getDefault().getCountry());
			 
		// Indonesian is normalised to Java's legacy code "in", and that code is what gets saved.
		if (lang.equals("id"))
			lang = "in";

		if (lang.startsWith("en") && Locale.getDefault().getLanguage().equals("en"))
			EclipseService.ttsLocale = Locale.getDefault();
		else if (lang.equals("zh") || lang.equals("zh_CN"))
			EclipseService.ttsLocale = Locale.SIMPLIFIED_CHINESE;
		else if (lang.equals("zh_TW") || lang.equals("zh_HK"))
			EclipseService.ttsLocale = Locale.TRADITIONAL_CHINESE;
		else
			EclipseService.ttsLocale = new Locale(lang);

		SharedPreferences.Editor ed = getSharedPreferences(EclipseService.settingsName, 0).edit();
		ed.putString("language", lang);
		ed.commit();

		AstronomyMath.locale = EclipseService.ttsLocale;
		Configuration config = new Configuration();
		config.locale = EclipseService.ttsLocale; 
		// The new Configuration carries only the locale, so other fields take their defaults when
		// it is applied.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		// localeName depends on the locale just applied, so it must be computed after
		// updateConfiguration.
		localeName = DateFormatUtils.getFullTimePattern(this);
		if (EclipseService.tts != null)
			EclipseService.initTts();
	}

	// Handler for Location request results
	protected Handler locationHandler = new Handler() {
		@Override 
		public void handleMessage(Message msg) {
			if (msg.what==1) {
				Address address = (Address) msg.obj;
				if (address != null) {
					// The name changes only for a non-empty locality, while description takes the
					// country name on every reply, even a null one.
					if (address.getLocality()!=null && !address.getLocality().equals("")) {
						EclipseService.locationSet = false;
						EclipseService.observer.name = address.getLocality();
					}
					else
						Log.d(logTag, "locDisplayHandler: No valid Location name!");
					EclipseService.observer.description = address.getCountryName();
					// A sub-locality that differs from the locality is appended after " - ", so
					// locality "A" with sub-locality "B" gives "A - B"; with no usable locality it
					// is appended to the earlier name.
					if (address.getSubLocality()!=null && !address.getSubLocality().equals(address.getLocality())) {
						if (!EclipseService.observer.name.equals(""))
							EclipseService.observer.name+=" - ";
						EclipseService.observer.name+=address.getSubLocality();
						Log.d(logTag, "locDisplayHandler: New Name: "+EclipseService.observer.name);
					}
					// Exceptions from the hook are printed and kept inside the handler.
					try {
						onLocationResolved();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			else
				EclipseService.locationSet = true;
		}
	};
 
	public void onLocationResolved() {}
 
	/**
	 * A new geocoding request goes out only when locationSet is true and more than 35 000 ms (35
	 * s) have passed since GeocodeTask.lastRequestTime; its reply arrives on locationHandler.
	 */
	public void startLocationUpdate() {
		if (EclipseService.locationSet && System.currentTimeMillis()-GeocodeTask.lastRequestTime>35000) {
			Log.d(logTag, "locationUpdater: call RequestGeoCoder");
			new GeocodeTask(this,EclipseService.observer,locationHandler);
		}
	}
 
	protected void updateIcons(ImageView partialIconView, ImageView centralIconView, 
														 Drawable partialIcon, Drawable annularIcon, Drawable totalIcon) {
		// The partial icon shows for type 1 and every higher type, so partial, annular and total
		// eclipses all show it.
		if (EclipseService.calculator.eclipseType>=1) {
			partialIconView.setVisibility(View.VISIBLE);
			partialIconView.setImageDrawable(partialIcon);
		}
		else
			partialIconView.setVisibility(View.GONE);
		// Type 3 shows totalIcon and type 2 shows annularIcon. Types 0 and 1 hide
		// centralIconView.
		if (EclipseService.calculator.eclipseType==3) {
			centralIconView.setVisibility(View.VISIBLE);
			centralIconView.setImageDrawable(totalIcon);
		}
		else if (EclipseService.calculator.eclipseType==2) {
			centralIconView.setVisibility(View.VISIBLE);
			centralIconView.setImageDrawable(annularIcon);
		}
		else
			centralIconView.setVisibility(View.GONE);
	}
 
	/**
	 * Picks an entry of R.array.contactLabels; a type 2 eclipse, for example, gives the third
	 * entry.
	 */
	public String getCurrentLabel() {
		try {
			CharSequence[] contactLabels = getResources().getTextArray(R.array.contactLabels);
			int index=EclipseService.calculator.eclipseType;
			// With no eclipse, the label comes from the maximum's contactState. Any bad index falls
			// back to the default label.
			if (EclipseService.calculator.eclipseType==0)
				index=EclipseService.calculator.maximum.contactState;
			// Any exception here, an index outside the array or an entry that is not a String,
			// returns the default label.
			return (String) contactLabels[index];
		}
		catch (Exception e) {return getString(R.string.defaultLabel);}			
	}

	/**
	 * Sets the headline text in infoViews[1] and shows or hides infoViews[0] and infoViews[2] by
	 * eclipse type; type 2 and any type above 1 other than 3 count as annular. Nothing happens
	 * before the service is initialised.
	 */
	public void updateInfoTexts() {
		if (!EclipseService.initialized) 
			return;
		if (EclipseService.calculator.eclipseType!=0) {
			infoViews[2].setVisibility(View.VISIBLE);
			if (EclipseService.calculator.eclipseType>1) {
				if (EclipseService.calculator.eclipseType!=3)
					infoViews[1].setText(getString(R.string.annularEclipse));
				else
					infoViews[1].setText(getString(R.string.totalEclipse));

				infoViews[0].setVisibility(View.VISIBLE);
			}
			else {
				// For partial eclipses the magnitude comes from EclipseFlight when enabled,
				// otherwise from the rounded ratio.
				if (EclipseFlight.enabled)
					EclipseService.maxVisibleMag = EclipseFlight.maxMagnitude;
				else
					EclipseService.maxVisibleMag = EclipseService.calculator.getRoundedRatio();
				// Phase 3 reads contactTimes[5] and phase 4 reads contactTimes[6]; when the result
				// has no magnitude, the caught exception keeps the value chosen above.
				if (EclipseService.calculator.eclipsePhase>=3) {
					EclipseResult r = EclipseFinder.resultAtContact(EclipseService.contactTimes[EclipseService.calculator.eclipsePhase+2]);
					try {
						EclipseService.maxVisibleMag = r.magnitude;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The format receives the magnitude times 100, so 0.42 is shown as 42.
				infoViews[1].setText(String.format(getString(R.string.partialMagnitudeFormat),EclipseService.maxVisibleMag*100));
				infoViews[0].setVisibility(View.GONE);
			}
		}
		else {
			infoViews[1].setText(getString(R.string.noEclipse));
			infoViews[2].setVisibility(View.GONE);
			infoViews[0].setVisibility(View.GONE);
		}
	}

	public void refreshUi() {}
	
	public void loadPreferences() {
		SharedPreferences prefs = getSharedPreferences(EclipseService.settingsName, 0);
		dmsMode = prefs.getInt("dmsMode", dmsMode);
		// The default radius is min screen size × sunRadiusFactor / 3500, rounded and then
		// multiplied by 10; a 1080 px screen with factor 100 gives 30.86, rounded to 31, so 310.
		// On a television it is scaled by 0.7 and truncated (310 → 217), and a stored "sunRadius"
		// overrides both.
		sunRadius = (int) (Math.round(SystemUtils.getScreenMinDimension(this)*getResources().getInteger(R.integer.sunRadiusFactor)/3500.0)*10);
		if (SystemUtils.isTelevisionMode(this))
			sunRadius*=0.7;
		sunRadius = prefs.getInt("sunRadius", sunRadius);
		useOsm = prefs.getBoolean("useOSM", useOsm);
		OsmMapView.googleTilesEnabled = prefs.getBoolean("useGoogleInOsm", OsmMapView.googleTilesEnabled);
		// The "metric" preference lives in EclipseService.metricUnits. It defaults to false, which
		// means imperial units.
		EclipseService.metricUnits = prefs.getBoolean("metric", false);
		// Runs after metricUnits is read so the scales match the saved choice.
		loadUnits();
	}
 
  /**
   * Writes back the keys loadPreferences reads, plus the current time under "lastCall"; commit
   * writes synchronously.
   */
  public void savePreferences() {
		SharedPreferences.Editor ed = getSharedPreferences(EclipseService.settingsName, 0).edit();
		ed.putInt("dmsMode", dmsMode);
		ed.putInt("sunRadius", sunRadius);
		ed.putLong("lastCall", System.currentTimeMillis());
		ed.putBoolean("useOSM", useOsm);
		ed.putBoolean("useGoogleInOsm", OsmMapView.googleTilesEnabled);
		ed.putBoolean("metric", EclipseService.metricUnits);
		ed.commit();
	}
 
	public void loadUnits() {
		if (EclipseService.metricUnits) {
			distanceScale = 0.001;								// From meter to km
			distanceUnit = getString(R.string.metricDistanceUnit);
			speedScale = 3.6;											// From m/s to km/h
			speedUnit = getString(R.string.metricSpeedUnit);
			altitudeScale = 1;
			altitudeUnit = getString(R.string.metricAltitudeUnit);
		}
		else {	// Imperial units
			// Imperial factors are string resources parsed as doubles, so each must hold a plain
			// decimal number.
			distanceScale = Double.parseDouble(getString(R.string.imperialDistanceFactor));
			distanceUnit = getString(R.string.imperialDistanceUnit);
			speedScale = Double.parseDouble(getString(R.string.imperialSpeedFactor));
			speedUnit = getString(R.string.imperialSpeedUnit);
			altitudeScale = Double.parseDouble(getString(R.string.imperialAltitudeFactor));
			altitudeUnit = getString(R.string.imperialAltitudeUnit);
		}
	}

	public void initServices() {
		EclipseService.setFileNames();
		OsmdroidConfig.setOsmPath(this); 
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		SystemUtils.showOptionalMenuIcons(menu);
		return super.onMenuOpened(featureId, menu);
	}
  
	/**
	 * Builds the animation window in the same units as the contact epochs and stores it in the
	 * static rangeStart and rangeEnd. With no outer contacts and a maximum at 12.0 it is 11.7 to
	 * 12.3. Phases 1 and 3 then move the start to contact 5, and phases 2 and 4 move the end to
	 * contact 6.
	 */
	protected void updateRange() {
		if (!EclipseService.initialized) 
			return;
		if (EclipseService.calculator.outerStart==null || EclipseService.calculator.outerEnd==null) {
			// Without both outer contacts, the window is centred on the time of greatest eclipse and is
			// 2 × 0.3 = 0.6 wide.
			rangeStart = EclipseService.calculator.ephemeris.getMaxTime()-threshold;
			rangeEnd =  rangeStart+threshold*2;
		}
		if (EclipseService.calculator.outerStart!=null) 
			rangeStart = EclipseService.calculator.outerStart.epoch-threshold;
		if (EclipseService.calculator.outerEnd!=null) 
			rangeEnd = EclipseService.calculator.outerEnd.epoch+threshold;
		if (EclipseService.calculator.eclipsePhase==1 || EclipseService.calculator.eclipsePhase==3)
			rangeStart = EclipseService.calculator.hoursFromDay(EclipseService.contactTimes[5]);
		if (EclipseService.calculator.eclipsePhase==2 || EclipseService.calculator.eclipsePhase==4)
			rangeEnd = EclipseService.calculator.hoursFromDay(EclipseService.contactTimes[6]);

		// Both ends are kept 0.01 inside the ephemeris range.
		if (rangeStart<EclipseService.calculator.ephemeris.rangeMin) 
			rangeStart = EclipseService.calculator.ephemeris.rangeMin+0.01;
		if (rangeEnd>EclipseService.calculator.ephemeris.rangeMax) 
			rangeEnd = EclipseService.calculator.ephemeris.rangeMax-0.01;
	}
 
	/**
	 * Recomputes the window, then schedules a new task only when no animation is running: first
	 * tick after 1 s, then every 1000 ms in the classic layout and every 200 ms otherwise.
	 * Exceptions inside handleAnimTimer are discarded.
	 */
	protected void startAnimTimer() {
		Log.d(logTag, "***  EclipseApp.startAnimTimer, running: "+animationRunning+", View = null: "+(eclipseView==null));
		updateRange();
		if (animationTimer==null)
			animationTimer = new Timer("LanmeVexAnimationTimer");
		final Runnable timerUpdate=new Runnable() {
			public void run() {
				try {
					handleAnimTimer();
				}
				catch (Exception e) {}
			}
		};
		animationTimerTask = new TimerTask() {
			public void run() {					
				runOnUiThread(timerUpdate);
			}
		};
		// A Timer already cancelled in onDestroy throws here; that is printed and animationRunning
		// stays false.
		try {
			if (!animationRunning)
				animationTimer.schedule(animationTimerTask, 1000,classicLayout?1000:200);
			Log.d(logTag, "***  EclipseApp, Started Animation Timer");
			animationRunning = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected static TimerTask mainTimerTask, animationTimerTask;

	public void handleAnimTimer() {
		if (eclipseView==null || classicLayout || EclipseFinder.activeSearch!=null)
			return;

		// Each tick steps by 0.15/3.5 ≈ 0.0429, so a 0.6 window loops in about 14 ticks, roughly
		// 2.8 s at 200 ms per tick. A position past rangeEnd minus one step, or before rangeStart
		// minus one step, restarts at rangeStart minus one step.
		if (animationPosition<rangeStart-0.15/3.5 || animationPosition>rangeEnd-0.15/3.5)
			animationPosition = rangeStart-0.15/3.5;
		animationPosition+=0.15/3.5;

		try {
			// With useUserTime the view shows the maximum while the animation position keeps
			// advancing underneath.
			EclipseResult res = useUserTime?EclipseFinder.resultAt(EclipseService.calculator.maximum.epoch):EclipseFinder.resultAt(animationPosition);
			eclipseView.updateSolution(res, true);
		} catch (Exception e) {}
  
		// The animation stops itself once the service stops or the screen is marked destroyed.
		if (!EclipseService.serviceRunning || destroyed) {
			Log.d(logTag, "handleAnimTimer: Stop Anim Timer; ServiceRunning: "+EclipseService.serviceRunning+", destroyed: "+destroyed);
			stopAnimationTimer();
		}
 	}

	/**
	 * Shared by all instances; onDestroy cancels and nulls it, and startTimer builds a new one
	 * when it is null.
	 */
	protected static Timer sharedTimer = new Timer();
	protected static Timer refreshTimer;
	/**
	 * Keeps startTimer from scheduling a second task; stopTimer clears it.
	 */
	protected static boolean timerScheduled=false;
	public static int timerPeriod = 1000;
	protected static double rangeStart=0,rangeEnd=0;

 
 	/**
 	 * Schedules onTimerTick on the UI thread every timerPeriod ms, aligned to whole seconds of the
 	 * corrected clock, where clockCorrection is in days.
 	 */
 	protected void startTimer() {
		if (sharedTimer==null)
			sharedTimer = new Timer("LanmeVexTimer");
		final Runnable timerUpdate=new Runnable() {
			public void run() {					
				onTimerTick();
			}
		};
		mainTimerTask = new TimerTask() {
			public void run() {					
				runOnUiThread(timerUpdate);
			}
		};
		if (!timerScheduled) {
			try {
				// Milliseconds per day
				double startTime = System.currentTimeMillis()+EclipseService.clockCorrection*8.64E7;
				// The initial delay runs to the next whole second of the corrected time: with
				// clockCorrection 0 and a clock ending in 456 ms, the first tick comes after 544 ms.
				sharedTimer.schedule(mainTimerTask, 1000-(int)AstronomyMath.modulo(startTime,1000.0), timerPeriod);
			} catch (IllegalStateException e) {
				Log.d(logTag, "!!!  Timer schedule canceled!");
			}
		}
		timerScheduled = true;
	}
 
  /**
   * Runs on the UI thread once per timerPeriod; here it only stops the main timer once destroyed
   * is set.
   */
  protected void onTimerTick() {
		if (destroyed) 
			stopTimer();
 	}
 	
 	/**
 	 * Removes cancelled tasks from the queue and cancels the current task, but keeps the Timer
 	 * alive so startAnimTimer can schedule a new one.
 	 */
 	protected void stopAnimationTimer() {
 		try {
			if (animationTimer!=null)
				animationTimer.purge();
			if (animationTimerTask!=null)
				animationTimerTask.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
 		animationRunning = false;
		Log.d(logTag, "***  stopAnimationTimer");
 	}
 	
	/**
	 * Clearing timerScheduled lets the next startTimer schedule again.
	 */
	protected void stopTimer() {
		try {
			if (sharedTimer!=null)
				sharedTimer.purge();
			if (mainTimerTask!=null)
				mainTimerTask.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		timerScheduled = false;
		Log.d(logTag, "**** EApp stopTimer Stopped Timer");
 	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode,permissions,grantResults);
		// Request codes: 10 write storage, 11 location, 14 camera, 100 a batch of several
		// permissions.
		switch (requestCode) {
		case 10:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				Log.d(logTag, "EclApp onRequestPermissionsResult WRITE_EXTERNAL permission granted");
			else 
				Log.d(logTag, "EclApp onRequestPermissionsResult WRITE_EXTERNAL permission denied");
			// Case 10 falls into case 11, so the same grant result is logged a second time with
			// the location message.
			initServices();
			// falls through

		case 11:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) 
				Log.d(logTag, "EclApp onRequestPermissionsResult LOCATION_REQUEST permission granted");
			else 
				Log.d(logTag, "EclApp onRequestPermissionsResult LOCATION_REQUEST permission denied");
			break;

		case 14:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(logTag, "EclApp onRequestPermissionsResult CAMERA_REQUEST permission granted");
				if (cameraPermissionPending) {
					cameraPermissionPending = false;
					startActivity(cameraIntent);
				}
			}
			else 
				Log.d(logTag, "EclApp onRequestPermissionsResult CAMERA_REQUEST permission denied");
			break;

		case 100:
			if (grantResults.length > 0) {
				int i=0, granted=0;
				// Permissions and results are paired by position; a permission with no matching
				// result counts as denied.
				for (String p:permissions) {
					int result = i<grantResults.length ? grantResults[i] : PackageManager.PERMISSION_DENIED;
					i++;
					if (result == PackageManager.PERMISSION_DENIED)
						Log.d(logTag, "EclApp onRequestPermissionsResult  permission denied: "+p);
					else {
						if (p.contains("WRITE") || p.contains("LOCATION")) 
							granted++;
						if (p.contains("CAMERA") && cameraPermissionPending) {
							cameraPermissionPending = false;
							startActivity(cameraIntent);
						}
						Log.d(logTag, "EclApp onRequestPermissionsResult  permission granted: "+p);
					}
				}
				// Any granted write or location permission restarts the service once, stop then
				// start, after the loop.
				if (granted>0) {
					Log.d(logTag, "** EclApp onRequestPermissionsResult, Granted: restart service");
					stopService(new Intent(this, serviceClass));
					startService(new Intent(this, serviceClass));
				}
			}
			break;
		}
	}
 
	@Override
	protected void onPause() {
		// Both timers stop before the view is dropped, so no tick reaches a view being removed.
		stopTimer();
		stopAnimationTimer();
		eclipseView = null;
		if (container!=null)
			container.removeAllViews();
		super.onPause();
		// onResume restarts the animation through startAnimTimer, which checks this flag.
		animationRunning = false;
		Log.d(logTag, "**** EclipseApp.onPause, stoppedTimers");
	}

	@Override
	protected void onResume() {
		Log.d(logTag, "**** EclipseApp.onResume, ES.serviceRunning "+EclipseService.serviceRunning+" animationRunning: "+animationRunning);
		super.onResume();
		wasPaused = false;
		EclipseService.gpsWarned = true;
		// startService's ComponentName is kept in serviceName; a failure to start is ignored.
		if (!EclipseService.serviceRunning) {
			try {
				serviceName = startService(new Intent(this, serviceClass));
			} catch (Exception e) {}
		}
		visible = true;
		// Beta builds take the saved "language", defaulting to the device language; others reapply
		// the current speech locale.
		if (isBeta)
			changeLocale(getSharedPreferences(EclipseService.settingsName, 0).getString("language", Locale.getDefault().getLanguage()));
		else
			changeLocale(EclipseService.ttsLocale.getLanguage());
		// A saved orientation is applied once and then removed, so only the next resume uses it.
		int orientation = getSharedPreferences(EclipseService.settingsName, 0).getInt("orientation", -1);
		if (orientation>=0) {
			setRequestedOrientation(orientation);
			getSharedPreferences(EclipseService.settingsName, 0).edit().remove("orientation").commit(); 
		}
		refreshUi();
		if (EclipseService.initialized)
			updateInfoTexts();
		// Each resume returns to animated time and starts the animation before the main timer.
		useUserTime = false;
		startAnimTimer();
		startTimer();
	}
 	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return handleMenuItem(item.getItemId());
	}

	/**
	 * Menu ids are plain ints; true means handled. Item 2 only prepares locationInputIntent and
	 * returns false, leaving the rest of the handling to the caller.
	 */
	public boolean handleMenuItem(int menuId) {
		switch (menuId) {
		case 2:
			PermissionUtils.requestFineLocationPermission(this, false);	// Check location permission first!
			locationInputIntent = new Intent(this, Location_Input_Map.class);
			LocationInputActivity.putGeocodedLocation(locationInputIntent, EclipseService.observer, EclipseService.useGpsPosition);
			LocationInputActivity.coordFormat = LocationInputActivity.formatCodes[dmsMode];
			return false;
		case 25:
			onBackPressed();
			return true;
		case 30:
			// Toggles between animated time and the maximum in handleAnimTimer.
			useUserTime ^= true;
			return true;
		case 13:
			SystemUtils.openUrl(this, getString(R.string.logUrl));
			return true;
		case 14:
			SystemUtils.openUrl(this, EclipseFinder.linkFor(EclipseService.calculator.ephemeris.epoch));
			return true;
		case 16:
			startActivity(new Intent(this, Local_Circumstances.class));
			return true;
		case 18:
			// The pending flag is set before asking; when requestCameraPermission returns true the
			// camera starts at once, otherwise a later grant for code 14 or 100 starts it.
			if (!PermissionUtils.hasCameraPermission(this))
				cameraPermissionPending = true;
			if (PermissionUtils.requestCameraPermission(this, false))
				startActivity(cameraIntent);
			return true;		
		case 20: 
			// Locale.US keeps a dot as the decimal separator in the coordinates whatever the UI
			// language.
			SystemUtils.openUrl(this,String.format(Locale.US,getString(R.string.skyMapArUrl),EclipseService.observer.getLatitude(),EclipseService.observer.getLongitude()));
			return true;
		case 21: 
			SystemUtils.openUrl(this,String.format(Locale.US,getString(R.string.skyMapMapsUrl),EclipseService.observer.getLatitude(),EclipseService.observer.getLongitude()));
			return true;
		
		// Without a maps app OSM is forced and Google tiles are turned off in it; with a maps app
		// and useOsm false, item 17 opens OSM with Google tiles when they are enabled, and item 22
		// opens EclipseMap. The map result returns under menuId as the request code.
		case 17:
		case 22:
			boolean googleMapsInstalled = EclipseMap.hasMapsApp(this);
			if (!googleMapsInstalled)
				useOsm = true;
			// OsmMapView.googleTilesEnabled is cleared when OsmMapView.googleLicenseFile does not
			// exist.
			if (!FileUtils.fileExists(OsmMapView.googleLicenseFile))
				OsmMapView.googleTilesEnabled = false;
			// && binds tighter: OSM opens when useOsm is set, or when item 17 is chosen and
			// googleTilesEnabled is set.
			if (useOsm || menuId==17 && OsmMapView.googleTilesEnabled) {
				OsmMapView.googleTilesEnabled = !useOsm;
				EclipseOSM.offerMapCenter = false;
				mapIntent = new Intent(this, EclipseOSM.class);
			} 
			else
				mapIntent = new Intent(this, EclipseMap.class);

			Log.d(logTag, "Menu_OSM/Menu_Maps: useOSM "+useOsm+", GoogleInOSM: "+OsmMapView.googleTilesEnabled+", GoogleMapsInstalled: "+googleMapsInstalled);
			SystemUtils.showProgress(this, getString(R.string.loadingMap));
			LocationInputActivity.putGeocodedLocation(mapIntent, EclipseService.observer, EclipseService.useGpsPosition);
			startActivityForResult(mapIntent, menuId);
			return true;
		
		default:
			return false;
		}
	}
	
	@Override
	public void onDestroy() {
		// Only the task root marks the app destroyed and stops the animation timer. The shared
		// timer is cancelled and cleared for every instance.
		if (isTaskRoot()) {               		// true if it's the only instance you have 
			destroyed = true;
			stopAnimationTimer();
			if (animationTimer!=null)
				animationTimer.cancel();
			Log.d(logTag, "*    onDestroy EclipseApp, Stop Timer, detachedDevice, isTaskRoot: "+isTaskRoot()+" *****");
		}
		else
			Log.d(logTag, "*    onDestroy EclipseApp, finishing surplus instances, isTaskRoot: "+isTaskRoot());
		// Every instance cancels and nulls the shared timer, so the next startTimer builds a new
		// one.
		if (sharedTimer!=null)
			sharedTimer.cancel();		
		sharedTimer = null;
		EclipseService.gpsWarned = false;
		super.onDestroy();
  }
 
  @Override
  public void onBackPressed() {
		Log.d(logTag, "**** EclipseApp.onBackPressed");
		super.onBackPressed();
		// Leaving with Back also stops the service, after the default back handling.
		stopService(new Intent(this, serviceClass));
  }
  
	/**
	 * timeValue is in minutes: 60 or more is formatted as a time of day from timeValue/1440 days,
	 * less as a number with one decimal. The label is returned only for 0 < timeValue < 480 (8
	 * hours), otherwise an empty string.
	 */
	public static String formatTimeLabel(double timeValue, String label) {
		String timeString = timeValue>=60?JulianDateUtils.formatHoursLocal(timeValue/1440.0,false):
									 JulianDateUtils.formatDegreesLocal(timeValue,false,1);
		return Math.abs(timeValue)<480 && timeValue>0?label+" "+timeString:"";
	}
	
	/**
	 * Phase 2 uses the span from contact 2 to contact 3, converted from days to minutes;
	 * otherwise, or when that span is not positive, the span from contact 1 to contact 4 is used.
	 * A 0.002 day span gives 2.88 minutes.
	 */
	public static String formatEclipseTime(int phase, String label) {
		double timeValue = 0;
		if (phase==2)
			timeValue = (EclipseService.contactTimes[3]-EclipseService.contactTimes[2])*24*60;
		if (timeValue<=0 || phase!=2)
			timeValue = (EclipseService.contactTimes[4]-EclipseService.contactTimes[1])*24*60;	
		return formatTimeLabel(timeValue, label);
	}
}
