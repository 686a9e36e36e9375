/*
 * Lets the user set a clock correction in seconds, a time zone in hours, a GPS error in
 * milliseconds and a delta value in seconds, and shows device, local, UTC and GPS times refreshed
 * once a second. The statics timeZone, clockCorrection and gpsError are shared state: onCreate
 * fills the inputs from them, and the text watcher and the step buttons write them back,
 * converting seconds to days by dividing by 86400. GPS fixes give the offset between GPS time and
 * the device clock, which can be loaded into the correction or kept in sync. OK copies the values
 * to EclipseService and settings.
 */
package com.lanmevex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.eclipsedroidfree.R;

import app.actions.EclipseService;

import java.util.Timer;
import java.util.TimerTask;

import app.astro2.AstronomyMath;
import app.astro2.JulianDateUtils;
import app.astro2.PermissionUtils;
import app.astro2.SystemUtils;

public class Clock_Correction extends Activity implements LocationListener, View.OnTouchListener, TextWatcher {
	protected LocationManager locationManager;
	private EditText deltaTInput, clockCorrInput, gpsErrorInput, timeZoneInput;
	private TextView deviceTimeView, utcTimeView, localTimeView, gpsTimeView;
	private CheckBox keepSyncCheck;
	private Button loadGpsButton;
	/**
	 * Latest GPS time minus device time, in ms, with gpsError already added; stays 0 until the
	 * first fix.
	 */
	private long gpsOffsetMillis = 0;
	/**
	 * Set only while a GPS fix writes the correction field, so the text watcher skips that change.
	 */
	private boolean updatingFromGps = false;
	/**
	 * Any edit sets this; back or cancel then asks before discarding, and a successful OK clears
	 * it.
	 */
	private boolean modified = false;
	Timer uiTimer = new Timer();
	public static boolean syncToGps;
	private Button[] adjustButtons = new Button[4];
	private static View lastClickedView;
	private static boolean keyRepeated;
	Timer keyTimer = new Timer();
	/**
	 * Runs on the UI thread on each auto-repeat tick of a held step button. Setting keyRepeated
	 * first stops the release from adding one more step and keeps changeClick from hiding the
	 * keyboard on each tick.
	 */
	final Runnable keyRunnable = new Runnable() {
		@Override
		public void run() {
			keyRepeated = true;
			Log.d(logTag, "KeyTimer, BtnID: " + lastClickedView.getId() +
					", call changeClick");
			changeClick(lastClickedView);
		}
	};
	public final String logTag = LanmeVex.appLogTag + " ClCorr";
	/**
	 * clockCorrection is kept in days (seconds / 86400), timeZone in hours.
	 */
	public static double timeZone, clockCorrection;
	public static long gpsError;

	/**
	 * Accepts a comma as the decimal mark, so "1,5" gives 1.5; empty or unparsable text gives 0
	 * rather than an error.
	 */
	private double readDouble(TextView view) {
		String s = view.getText().toString().replace(",", ".");
		try {
			return Double.valueOf(s);
		} catch (Throwable e) {
			return 0;
		}
	}

	/**
	 * Called every second by the timer from onStart. The device line uses the phone's own zone
	 * offset and shows deltaUTC in seconds; the local and UTC lines add clockCorrection (days) to
	 * the device Julian day, so a +2.4 s correction moves both by 2.4/86400 day.
	 */
	void updateTimeDisplay() {
		String s;
		double tMobile = JulianDateUtils.getCurrentJulianDay();
		s = JulianDateUtils.formatTimeShort(tMobile, JulianDateUtils.getZoneOffset());
		deviceTimeView.setText(getString(R.string.DeviceTime) + "  " +
				s + String.format("\n" + getString(R.string.UTC) + " %+4.1f "
						+ getString(R.string.shortHours), JulianDateUtils.getZoneOffset()) +
				", "+ getString(JulianDateUtils.getDstOffset() == 0 ?
						R.string.DST_false : R.string.DST_true) +
				", " + String.format(getString(R.string.deltaT) + " %.1f " +
						getString(R.string.shortSeconds), 86400 * EclipseService.deltaUTC));

		localTimeView.setText(getString(R.string.LocalTime) + "  " +
				JulianDateUtils.formatTimeShort(tMobile + clockCorrection, timeZone));
		utcTimeView.setText(getString(R.string.UTC) + ":  " +
				JulianDateUtils.formatTimeShort(tMobile + clockCorrection, 0));
	}

	/**
	 * Any change to the correction, time zone or GPS error field re-reads all three, so the
	 * statics always match the visible text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (!updatingFromGps) {
			clockCorrection = readDouble(clockCorrInput) / 86400;
			timeZone = readDouble(timeZoneInput);
			gpsError = (long) readDouble(gpsErrorInput);
			modified = true;
			Log.d(logTag, "Clock_Corr 3: gpsERROR " + gpsError);
		}
	}

	public void btnClick(View v) {
		switch (v.getId()) {
		case R.id.KeepSyncChk:
			modified = true;
			break;
		case R.id.LoadGPS:
			// The setText fires afterTextChanged, which turns the shown seconds back into
			// clockCorrection days.
			clockCorrInput.setText(String.format("%+.1f", gpsOffsetMillis / 1000.0));
			modified = true;
			break;
		case R.id.ccCancelBtn:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.ccOkBtn:
			syncToGps = keepSyncCheck.isChecked();
			setResult(RESULT_OK);
			// The same seconds value, converted to days, goes into both deltaUTC and deltaT.
			EclipseService.deltaUTC = AstronomyMath.parseNumber(
					deltaTInput.getText().toString()) / 86400;
			EclipseService.deltaT = AstronomyMath.parseNumber(
					deltaTInput.getText().toString()) / 86400;
			EclipseService.timeZone = timeZone;
			SharedPreferences savedValues = getSharedPreferences(
					EclipseService.settingsName, MODE_PRIVATE);
			SharedPreferences.Editor editor = savedValues.edit();
			editor.putBoolean("syncToGPS", syncToGps);
			editor.putFloat("timeZone", (float)timeZone);
			editor.putFloat("clockCorrection", (float) clockCorrection);
			// Saves an expiry 1.5 days after now, shifted back by timeZone hours; e.g. with
			// timeZone +2 that is now + 1.5 − 0.083 day.
			editor.putFloat("clockCorrExpires", (float)(
					JulianDateUtils.getCurrentJulianDay() - timeZone / 24. + 1.5));
			editor.putLong("gpsERROR", gpsError);
			editor.commit();
			EclipseService.saveDeltas(editor, true);
			setResult(RESULT_OK);
			Log.d(logTag, "TimeZone: " + timeZone);
			modified = false;
			finish();
			break;
		default:
			break;
		}
	}

	public void changeClick(View v) {
		switch (v.getId()) {
		// Steps are ±0.2 s for the correction and ±1 h for the time zone, shown to one decimal.
		case R.id.plusBtn8:
			adjustValue(clockCorrInput, +0.2, "%+.1f");
			break;
		case R.id.minusBtn8:
			adjustValue(clockCorrInput, -0.2, "%+.1f");
			break;
		case R.id.plusBtn9:
			adjustValue(timeZoneInput, +1, "%+.1f");
			break;
		case R.id.minusBtn9:
			adjustValue(timeZoneInput, -1, "%+.1f");
			break;
		}
		// Re-read after the step so the statics follow the new text even when the value was
		// wrapped.
		clockCorrection = readDouble(clockCorrInput) / 86400;
		timeZone = readDouble(timeZoneInput);
		modified = true;

		// The keyboard is hidden only for a single press, not on every auto-repeat tick.
		if (!keyRepeated) {
			InputMethodManager imm = (InputMethodManager) 
					getSystemService(Activity.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void quitWithConfirm() {
		if (modified) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setMessage(getString(R.string.QuitNoSave));
			dlg.setCancelable(false);
			dlg.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			dlg.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = dlg.create();
			alert.show();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Time zone values wrap around: 12 + 1 gives 13, which becomes −12, and −12 − 1 gives −13,
	 * which becomes 12. Other fields are not limited.
	 */
	void adjustValue(TextView text, double delta, String format) {
		double x = readDouble(text) + delta;
		if (text == timeZoneInput && text != null) {
			if (x >= 13.0)
				x = -12.0;
			if (x <= -13.0)
				x = 12.0;
		}
		try {
			text.setText(String.format(format, x));
		} catch (Exception e) {}
	}

	@Override
	public void onBackPressed() {
		if (modified)
			quitWithConfirm();
		else
			super.onBackPressed();
	}

	/**
	 * The theme comes from the intent's "theme" extra with an API-dependent default and is set
	 * before super.onCreate and setContentView, so the layout inflates with it.
	 */
	@SuppressLint({"NewApi", "MissingPermission"})
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//*** Note: the first lines override the theme set in the Android-manifest ***
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Material));
		else
			setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Holo));

		super.onCreate(savedInstanceState);
		setContentView(R.layout.clock_correction);

		adjustButtons[0] = (Button) findViewById(R.id.plusBtn8);
		adjustButtons[1] = (Button) findViewById(R.id.minusBtn8);
		adjustButtons[2] = (Button) findViewById(R.id.plusBtn9);
		adjustButtons[3] = (Button) findViewById(R.id.minusBtn9);
		// The step buttons use onTouch instead of click handlers, which gives them press-and-hold
		// auto-repeat.
		for (int i = 0; i < 4; i++)
			adjustButtons[i].setOnTouchListener(this);

		clockCorrInput = (EditText) findViewById(R.id.input8);
		timeZoneInput = (EditText) findViewById(R.id.input9);
		deltaTInput = (EditText) findViewById(R.id.deltaT);
		gpsErrorInput = (EditText) findViewById(R.id.gpsErrorTXT);
		deviceTimeView = (TextView) findViewById(R.id.deviceTimeTXT);
		localTimeView = (TextView) findViewById(R.id.localTimeTXT);
		localTimeView.setText(localTimeView.getText() + "\n");
		utcTimeView = (TextView) findViewById(R.id.UTCTimeTXT);
		gpsTimeView = (TextView) findViewById(R.id.GPSTimeTXT);
		gpsTimeView.setText(getString(R.string.GPSTime) + " " +
				getString(R.string.notavailable));
		// GPS time, Load GPS and the sync box stay disabled until onLocationChanged gets a fix.
		gpsTimeView.setEnabled(false);
		loadGpsButton = (Button) findViewById(R.id.LoadGPS);
		loadGpsButton.setEnabled(false);
		keepSyncCheck = (CheckBox) findViewById(R.id.KeepSyncChk);
		keepSyncCheck.setChecked(syncToGps);
		keepSyncCheck.setEnabled(false);

		// The inputs are filled before the text watchers are attached, so this first fill does not
		// mark the screen as modified.
		clockCorrInput.setText(String.format("%+.1f", clockCorrection * 86400));
		timeZoneInput.setText(String.format("%+.1f", timeZone));
		deltaTInput.setText(String.format("%+.2f",  EclipseService.deltaUTC * 86400));
		gpsErrorInput.setText(String.format("%.0f",  0f + gpsError));

		Log.d(logTag, "Clock_Corr: gpsERROR " + gpsError);
		clockCorrInput.addTextChangedListener(this);
		timeZoneInput.addTextChangedListener(this);
		gpsErrorInput.addTextChangedListener(this);

		try {
			locationManager = (LocationManager) 
					getSystemService(LOCATION_SERVICE);
			// GPS updates are asked for with 0 ms and 0 m minimums, and only when coarse location
			// permission is granted; any failure is just logged.
			if (PermissionUtils.hasCoarseLocationPermission(this))
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
						0, 0, this);
		} catch (Exception e) {e.printStackTrace();}
		setResult(RESULT_CANCELED);
		modified = false;
		SystemUtils.applyDefaultActionBarStyle(this);
		SystemUtils.hideKeyboard(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		long tMobile = System.currentTimeMillis();
		if (location != null) {
			// Example: GPS time 1 000 500 ms, gpsError 0, device 1 000 000 ms gives +500 ms, shown
			// as "+0.50 s".
			gpsOffsetMillis = location.getTime() + gpsError - tMobile;
			gpsTimeView.setText(getString(R.string.GPSTime) + " \t" +
					JulianDateUtils.formatTimeShort(JulianDateUtils.fromEpochMillis(
							location.getTime() + gpsError), 0) +
							String.format("  (%+.2f s)", gpsOffsetMillis / 1000.0));
			loadGpsButton.setEnabled(true);
			keepSyncCheck.setEnabled(true);
			gpsTimeView.setEnabled(true);
			if (keepSyncCheck.isChecked()) {
				// The guard keeps the watcher from marking the screen modified; clockCorrection is
				// then set from the exact millisecond offset instead of the one-decimal text.
				updatingFromGps = true;
				clockCorrInput.setText(String.format("%+.1f", gpsOffsetMillis / 1000.0));
				clockCorrection = gpsOffsetMillis / 86400e3;
				updatingFromGps = false;
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			loadGpsButton.setEnabled(false);
			keepSyncCheck.setEnabled(false);
			gpsTimeView.setEnabled(false); 
		}
	}

	@SuppressLint("MissingPermission")
	@Override
	public void onProviderEnabled(String provider) {
		// Asks for updates again when GPS is turned back on, under the same permission check as
		// onCreate.
		if (PermissionUtils.hasCoarseLocationPermission(this))
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
					0, 0, this);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(logTag, "Clock_Corr 2: gpsERROR " + gpsError);
		// A new Timer is made on each start because onStop cancels the old one, and a cancelled
		// java.util.Timer cannot schedule again.
		uiTimer = new Timer("LanmeVexTimer");
		final Runnable updater = new Runnable() {
			public void run() {
				updateTimeDisplay();
			}
		};
		final TimerTask updateTask = new TimerTask()  {
			public void run() {
				// TimerTask runs on the timer thread, so the view update is posted to the UI
				// thread.
				runOnUiThread(updater);
			}
		};
		// The first update waits as many ms as have passed in the current second (e.g. 350 ms at
		// x.350 s), then repeats every 1000 ms.
		int timeout = (int) AstronomyMath.modulo(System.currentTimeMillis(), 1000.0);
		uiTimer.schedule(updateTask, timeout, 1000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		uiTimer.cancel();
		uiTimer.purge();
		uiTimer = null;
		Log.d(logTag, "Timer stopped");	
	}

	@Override
	protected void onDestroy() {
		// The GPS updates asked for in onCreate and onProviderEnabled end with the screen.
		if (locationManager != null)
			locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start,
			int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Pressing starts auto-repeat after 1000 ms, then every 200 ms, and ends a repeat still
	 * running. Releasing applies one step only if no repeat fired; a cancelled touch ends the
	 * repeat without a step. Returning true consumes the touch, so no click handler runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastClickedView = v;
			// Cancels any timer left from an earlier press before starting a new one.
			if (keyTimer != null)
				keyTimer.cancel();
			keyTimer = new Timer("keyTimer");
			if (!keyRepeated)
				keyTimer.schedule(new TimerTask() {
					public void run() {
						runOnUiThread(keyRunnable);
					}
				}, 1000, 200);
			v.setPressed(true);
		}
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (keyTimer != null) {
				keyTimer.cancel();
				keyTimer.purge();
			}
			try {
				// A cancelled touch, or a press that already auto-repeated, applies no extra step
				// on release.
				if (!keyRepeated && event.getAction() == MotionEvent.ACTION_UP)
					changeClick(v);
			} catch (Exception e) {
			}
			keyTimer = null;
			// Cleared on every release so the next press starts the repeat timer again.
			keyRepeated = false;
			v.setPressed(false);
		}
		return true;
	}
}
