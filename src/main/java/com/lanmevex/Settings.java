/*
 * Activity that shows the app's stored options, lets the user change them, and writes them back.
 * onCreate fills the widgets from static fields in EclipseService, EclipseActivity,
 * EclipseServiceUSB, EclipseFlight, Local_Circumstances and LanmeVex. onPause copies the widget
 * state back into those same statics and into SharedPreferences, so the statics are the shared
 * state and onPause is where saving happens. The four path fields are rechecked on every edit
 * through the TextWatcher methods. Picker buttons start external pickers that report back through
 * onActivityResult, keyed by the button's view id. onResume registers light and pressure listeners
 * that show live readings, and onPause unregisters them.
 */
package com.lanmevex;

import app.astro.EclipseFlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import app.actions.EclipseActivity;
import app.actions.EclipseService;

import app.ar.LanguageSelector;

import com.eclipsedroidfree.R;

import java.io.File;
import java.util.Locale;

import app.astro2.AstronomyMath;
import app.astro2.PermissionUtils;
import app.astro2.StorageUtil;
import app.astro2.FileUtils;
import app.astro2.SystemUtils;

import sylelor.eclipse_utils.Local_Circumstances;
import sylelor.forms.Text_Edit;

/**
 * The Class Settings.
 */
public class Settings extends Activity implements TextWatcher {

	/** The log tag. */
	static final String logTag = LanmeVex.appLogTag;

	/**
	 * Holds the simulation offset in seconds; onCreate fills it from the day-based value times
	 * 86400, and onPause divides it back.
	 */
	EditText startSimulationField;



	/**
	 * Tied to eFlightModeCheck: while flight mode is checked, this box is forced on and disabled,
	 * both in onCreate and in onClick.
	 */
	CheckBox classicLayoutCheck;
	CheckBox eFlightModeCheck;
	CheckBox blockUsbCheck;
	CheckBox showNotificationCheck;
    CheckBox playCountdownCheck;
	CheckBox play30secCheck;
	CheckBox play1minCheck;
	CheckBox play5minCheck;
	CheckBox playMidCheck; // mid sound
	CheckBox loadEventListCheck;
	CheckBox showMagTableCheck;

	CheckBox showPhotosCheck;
	CheckBox showLastEventsCheck;
	CheckBox logPhotosCheck;
	CheckBox logLocationCheck;
	CheckBox logBrightnessCheck;
	CheckBox logPressureCheck;


	CheckBox showGlobalEventsCheck;

	/**
	 * The three radios map to EclipseActivity.dmsMode values 0, 1 and 2, read in onCreate and
	 * written back in onPause.
	 */
	RadioButton dmsRadio;
	RadioButton dmmRadio;
	RadioButton dddRadio;

	/**
	 * Each of the four path fields has this activity as its TextWatcher, so any edit re-runs
	 * validateFilePaths for all of them.
	 */
	EditText eventListField;
	EditText emergencyListField;
	EditText logFileField;
	EditText photoDirField;

	// maximum display of events
	EditText maxEventsField;

	/**
	 * Besides its own value, its text colors serve as the normal color that a path field gets back
	 * once it becomes valid.
	 */
	EditText sunRadiusField;
	CheckBox metricCheck;

	/**
	 * Static, so the choice outlives the activity; set by languageHandler and saved under the key
	 * "language" in onPause.
	 */
	static String language = "en";




	TextView langLabel;
	/**
	 * Warning labels under the path fields: hidden when the path is usable, otherwise showing
	 * "access denied" or "not found".
	 */
	TextView eventExtLabel;
	TextView emergencyExtLabel;
	TextView logExtLabel;
	TextView photoExtLabel;
	/** The emergency edit button. */
	Button emergencyEditButton;

	/** Open the language selector. */
	Button langButton;

	/**
	 * Set in onCreate from installed apps; they decide which picker intent startFilePicker and the
	 * photo-folder branch of onClick build.
	 */
	boolean hasOpenIntentsPicker;
	boolean hasExplorer;

	// light sensor for brightness

	private SensorEventListener brightnessListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// show the current value
		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// The two strings are joined and used as one format pattern, with event.values[0]
				// as its argument. Any exception from the format call or the view is swallowed, so
				// a bad reading only leaves the label unchanged.
				logBrightnessCheck.setText(String.format(
						getString(R.string.logBrightness)
								+ getString(R.string.actBrightness),
								event.values[0]));
			} catch (Exception e) {
			};
		}
	};

	// barometer for pressure

	private SensorEventListener pressureListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// show the current value
		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				// Same pattern as the brightness listener: the joined strings form the format, the
				// pressure value is the argument, and failures are ignored.
				logPressureCheck.setText(String.format(
						getString(R.string.logPressure)
								+ getString(R.string.actPressure),
								event.values[0]));
			} catch (Exception e) {
			};
		}
	};


	/**
	 * Handle the callback from the language selector. Resolve the language name
	 * and modify the text labels.
	 */
	private Handler languageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a String[] with the language code at index 0 and the label text at
			// index 3; any other shape throws here.
			language = ((String[]) msg.obj)[0];
			langLabel.setText(getString(R.string.selectedLanguage)
					+ ((String[]) msg.obj)[3]);
		}
	};

	/**
	 * Colors the field and sets its warning label from StorageUtil.getFileAccess. Status 3 counts
	 * as usable, 2 as denied, and every other value as not found.
	 */
	public void checkFileField(EditText theField, TextView theWarnLabel) {
		int fileStatus = StorageUtil.getFileAccess(this, theField
				.getText().toString());
		// 3: file is accessible, 2: access denied
		if (fileStatus == 3) {
			// Reuses sunRadiusField's color list to undo an earlier red marking.
			theField.setTextColor(sunRadiusField.getTextColors());
			theWarnLabel.setVisibility(View.GONE);
		} else {
			theField.setTextColor(Color.RED);
			theWarnLabel.setVisibility(View.VISIBLE);
			if (fileStatus == 2) {
				theWarnLabel.setText(R.string.FileAccessDenied);
			} else {
				// The colon is stripped from the "not found" text so it reads as a standalone
				// label.
				theWarnLabel.setText(getString(R.string.FileNotFound).trim()
						.replace(":", ""));

			}
		}

	}

	// check if selected files and folders are valid
	public void validateFilePaths() {

		// The photo path is a folder, so it is checked for write access instead of file status.
		// fileExists then tells "denied" apart from "not found".
		if (SystemUtils.canWriteTo(this, photoDirField.getText().toString(),false)){
			// Folder is writable, so the red marking and its warning are cleared.
			photoDirField.setTextColor(sunRadiusField.getTextColors());
			photoExtLabel.setVisibility(View.GONE);
		}

		else {
			photoDirField.setTextColor(Color.RED);
			photoExtLabel.setVisibility(View.VISIBLE);
			// The folder exists but is not writable, so the warning says denied rather than not
			// found.
			if (FileUtils.fileExists(photoDirField.getText().toString())) {
				photoExtLabel.setText(R.string.FileAccessDenied);
			}

			else {
				photoExtLabel.setText(getString(R.string.FileNotFound).trim()
						.replace(":", ""));

			}
		}

		// The three file paths use the status-based check, unlike the folder above.
		checkFileField(eventListField, eventExtLabel);
		checkFileField(emergencyListField, emergencyExtLabel);
		checkFileField(logFileField, logExtLabel);

	}

	// show Edit button if backup file exists
	protected void updateEmergencyEditVisibility() {
		// The Edit button for the backup copy is shown only when the derived backup path is
		// accessible (status 3). This runs from onResume and after each picker result, so it
		// follows the current field text.
		String backupFile = deriveBackupPath(emergencyListField.getText().toString());

		int fileStatus = StorageUtil.getFileAccess(this, backupFile);
		if (fileStatus == 3){
			emergencyEditButton.setVisibility(View.VISIBLE);
		} else {
			emergencyEditButton.setVisibility(View.GONE);
		}
	}

	// start a FilePicker and show activity using settings as default
	protected void startFilePicker(TextView targetField, int id) {
		// The current field text is both the picker's starting point and, on the fallback path,
		// the initial Uri.
		String initialFileName = targetField.getText().toString();
		Intent pickIntent = new Intent(Intent.ACTION_PICK);

		// use AndExplorer if installed, but not from Android 10 on
		if (hasExplorer && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {

			// The picker opens in the parent folder of the current file, with the file's base name
			// prefilled and only .csv files listed.
			Uri uri = Uri.fromFile(new File(FileUtils
					.parentDir(initialFileName)));

			pickIntent.setDataAndType(uri, "vnd.android.cursor.dir/lysesoft.andexplorer.file");
			pickIntent.putExtra("browser_line", "enabled");
			pickIntent
			.putExtra("browser_line_textfield",
					FileUtils.baseName(targetField.getText()
							.toString()));
			pickIntent.putExtra("browser_filter_extension_whitelist", "*.csv");
			pickIntent.putExtra("browser_line", "enabled");

			pickIntent.putExtra("explorer_title", getString(R.string.pickEventList));
			pickIntent.putExtra("browser_title_foreground_color", "FFB0B0B0");

		} else {

			// try intent from OI Filepicker, or default intent in Android

			if (hasOpenIntentsPicker && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)) {
				// This pick-file action takes the full current path as a file URI, and read
				// permission on the result is granted.
				pickIntent = new Intent("org.openintents.action.PICK_FILE");
				pickIntent.setData(Uri.parse("file://" + initialFileName));

				// Set some customized settings.
				pickIntent.putExtra("org.openintents.extra.TITLE",
						getString(R.string.pickEventList));
				pickIntent.putExtra("org.openintents.extra.BUTTON_TEXT",
						getString(R.string.OK));
				pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				// On Android 10 and later, or when neither external picker is present,
				// StorageUtil.requestFile starts the picker itself with id as the request code;
				// the return skips the launch below.
				StorageUtil.requestFile(this, Uri.parse(initialFileName), id);
				return;
			}

		}
		// support for file-picker
		if (pickIntent.resolveActivity(getPackageManager()) != null) {
			// id is the view id of the clicked button, and onActivityResult uses it to know which
			// field receives the result.
			startActivityForResult(pickIntent, id);
		} else {
			try {
				startActivityForResult(pickIntent, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(this, R.string.FileManagerErr, Toast.LENGTH_LONG)
			.show();
		}

	}

	/**
	 * requestCode is the view id passed by startFilePicker or the photo-folder branch of onClick.
	 * Content URIs are turned into paths, and prefixes are trimmed before the path is written into
	 * the matching field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// use the results of the pickers
		if (resultCode == RESULT_OK) {

			String fileName = data.getDataString();
			Log.d(logTag, "Settings onActivityResult FN: " + fileName);
			if (fileName != null) {

				if (fileName.startsWith("content://")) {
					// For the photo folder the result is a directory tree. It is converted to a
					// path, and the result's grant is passed to
					// StorageUtil.takePersistablePermission.
					if (requestCode == R.id.pickPhotoDir) {
						Uri treeUri = data.getData();
						fileName = StorageUtil.getDocumentPath(this, treeUri);
						StorageUtil.takePersistablePermission(this, data);
						Log.d(logTag, "fileName : " + fileName);
					} else {
						fileName = StorageUtil.getDocumentPath(this, data
								.getData());
					}
				}
				// shorten fileName as needed
				if (fileName.startsWith("file://"))
					fileName = fileName.substring(7);
				// Cuts everything before the first "/storage". For example,
				// "/root/storage/emulated/0/list.csv" becomes "/storage/emulated/0/list.csv"; a
				// path already starting with "/storage" is kept.
				if ((!fileName.startsWith("/storage"))
						&& fileName.contains("/storage"))
					fileName = fileName
					.substring(fileName.indexOf("/storage"));

				// Setting a field's text also fires the TextWatcher, so the new path is validated
				// right away.
				switch (requestCode) {
				case R.id.pickEventList:
					eventListField.setText(fileName);
					// Loading the event list is switched on only if the picked file is accessible
					// (status 3), and off otherwise.
					loadEventListCheck
					.setChecked(StorageUtil
							.getFileAccess(this, fileName) == 3);
					break;
				case R.id.pickEmergency:
					emergencyListField.setText(fileName);
					break;
				case R.id.pickLogFile:
					logFileField.setText(fileName);
					break;
				case R.id.pickPhotoDir:
					photoDirField.setText(fileName);
					break;
				}
				// Runs after every successful pick, not only emergency picks, so the backup Edit
				// button stays in step.
				updateEmergencyEditVisibility();
			}
		}
	}

	/**
	 * Handle clicks on the buttons and check boxes.
	 *
	 * @param theButton
	 *            the clicked view
	 */
	public void onClick(View theButton) {
		// Shared by the edit, view and picker branches below; each branch builds its own intent.
		Intent editIntent;

		switch (theButton.getId()) {
		case R.id.Actions_Edit_TXT:
			// The static emergencyMode flag is set before each start, so the editor is launched
			// with the mode that matches the file passed as "fileName".
			Actions_Edit.emergencyMode = false;
			editIntent = new Intent(this, Actions_Edit.class);
			editIntent.putExtra("fileName", eventListField.getText().toString());
			startActivity(editIntent);
			break;
		case R.id.Emergency_Edit_TXT:
			Actions_Edit.emergencyMode = true;
			editIntent = new Intent(this, Actions_Edit.class);
			editIntent.putExtra("fileName", emergencyListField.getText()
					.toString());
			startActivity(editIntent);
			break;
		// Opens the backup copy derived from the emergency path; this button is visible only when
		// that file was found accessible.
		case R.id.Emergency_Edit_TXT2:
			Actions_Edit.emergencyMode = true;
			editIntent = new Intent(this, Actions_Edit.class);
			editIntent.putExtra("fileName",
					deriveBackupPath(emergencyListField.getText()
							.toString()));
			startActivity(editIntent);
			break;
		case R.id.Volume_Adjust:
			// Skipped when EclipseService.tts is null. The test phrase is queued at half speed,
			// replacing anything queued, and the rate is then set back to 1.0.
			if (EclipseService.tts != null)
				try {
					EclipseService.tts.setSpeechRate(0.5f);
					EclipseService.tts.speak(
							getString(R.string.volumeTestText),
							TextToSpeech.QUEUE_FLUSH, null);
					EclipseService.tts.setSpeechRate(1f);

				} catch (Exception e) {
					Log.d(logTag, "Settings TTS Volume_Adjust error:");
					e.printStackTrace();
				}

			break;
		case R.id.langBtn:
			// The selector reports the chosen language through languageHandler, which updates
			// language and langLabel.
			new LanguageSelector(this, language, getResources()
					.getStringArray(R.array.availableLanguages),
					languageHandler);
			break;

		case R.id.viewLog:
			// The log is opened in the text editor only if the file exists; otherwise a toast
			// shows the missing path.
			try {
				String logFileCheck = logFileField.getText().toString();
				if (FileUtils.fileExists(logFileCheck)) {
					editIntent = new Intent(this, Text_Edit.class);
					editIntent.putExtra("fileName", logFileField.getText()
							.toString());
					startActivity(editIntent);
				} else {
					Toast.makeText(this,
							getString(R.string.FileNotFound) + "\n"
									+ logFileCheck,
									Toast.LENGTH_LONG).show();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.pickEventList:
			// The view id doubles as the request code, which onActivityResult matches in its
			// switch.
			startFilePicker(eventListField, R.id.pickEventList);
			break;

		case R.id.pickEmergency:

			startFilePicker(emergencyListField, R.id.pickEmergency);
			break;

		case R.id.pickLogFile:
			startFilePicker(logFileField, R.id.pickLogFile);
			break;

		case R.id.pickPhotoDir:

				// Folder picking follows the same order as startFilePicker: explorer intent, then
				// the third-party pick-directory action, then StorageUtil's directory picker.
				File photoDir = new File(photoDirField.getText().toString());

				// Create a Uri from path
				Uri uri = Uri.fromFile(photoDir);

				Intent dirIntent = new Intent(Intent.ACTION_PICK);
				File logDir = new File(FileUtils
						.parentDir(logFileField.getText()
								.toString()));

				dirIntent.setDataAndType(uri,
						"vnd.android.cursor.dir/lysesoft.andexplorer.directory");

				// For the explorer, only title extras are added to the directory intent already
				// built above.
				if (hasExplorer) {
					dirIntent.putExtra("explorer_title", getString(R.string.pickPhotoDir));
					dirIntent.putExtra("browser_title_foreground_color", "FFB0B0B0");
				} else {

					// try intent from OI Filepicker, or default intent in Android
					if (hasOpenIntentsPicker) {
						dirIntent = new Intent(
								"org.openintents.action.PICK_DIRECTORY");

						dirIntent.setData(Uri.parse(
								"file://" + photoDirField.getText().toString()));

						// Set some customized settings.
						dirIntent.putExtra("org.openintents.extra.TITLE",
								getString(R.string.pickPhotoDir));
						dirIntent.putExtra("org.openintents.extra.BUTTON_TEXT",
								getString(R.string.OK));
					} else {
						StorageUtil.launchDirectoryPicker(this, photoDir.getPath(), R.id.pickPhotoDir);
						return;
					}
				}

				// The return on success skips the toast, which is shown only when no activity
				// resolves the intent.
				if (dirIntent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(dirIntent, R.id.pickPhotoDir);
					return;
				}

				Toast.makeText(this, R.string.FileManagerErr,
						Toast.LENGTH_LONG).show();
				break;

		case R.id.showNotification:

			// From Android M on, checking the box shows a hint when the system says a rationale
			// should be shown. The permission request itself happens in onPause.
			if (showNotificationCheck.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
				Log.d(logTag, "Settings onClick show Notification permission: " +	shouldShowRequestPermissionRationale( Manifest.permission.POST_NOTIFICATIONS));
				if (shouldShowRequestPermissionRationale( Manifest.permission.POST_NOTIFICATIONS)) {

					Toast.makeText(this, R.string.GrantNotifications,
							Toast.LENGTH_LONG).show();

				}
			}
			break;
		case R.id.classicLayout:
			// Applied to the static at once, so a later flight-mode click restores the user's
			// current choice.
			EclipseActivity.classicLayout = classicLayoutCheck.isChecked();
			break;
		case R.id.eFlightMode:
			// Checking flight mode forces classic on and disables the box; unchecking restores
			// EclipseActivity.classicLayout. For example, with classic false: check flight gives
			// checked and disabled, then uncheck flight gives unchecked and enabled.
			classicLayoutCheck.setChecked(EclipseActivity.classicLayout  || (eFlightModeCheck.isChecked()));
			classicLayoutCheck.setEnabled(!eFlightModeCheck.isChecked());
			break;

		// The log file is deleted only after confirmation, and only if it exists. The dialog's
		// handler reads the field again when OK is tapped, so it deletes the path shown at that
		// moment.
		case R.id.deleteLog:
			try {
				String fileDelete = logFileField.getText().toString();
				if (FileUtils.fileExists(fileDelete))
					new AlertDialog.Builder(this).setTitle(
							getString(R.string.confirmDelete)).setMessage(
									getString(R.string.deleteLog)
									+ "?\n"
									+ logFileField.getText().toString())
									.setPositiveButton(getString(R.string.OK),
											new DialogInterface.OnClickListener() {

										// delete file
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// exists() is tested again because the file may have
											// gone since the dialog opened.
											File file = new File(
													logFileField
													.getText()
													.toString());
											if (file.exists())
												file.delete();
										}
									}).setNeutralButton(
											getString(R.string.Abort), null)
											.create().show();
				else
					Toast.makeText(
							this,
							getString(R.string.FileNotFound) + "\n"
									+ fileDelete, Toast.LENGTH_LONG)
									.show();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;


		}
	}

	/**
	 * Show the current settings.
	 */

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// The theme comes from the intent's "theme" extra, defaulting to Material or Holo by API
		// level. It is set before super.onCreate and setContentView so the inflated layout uses
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			setTheme(getIntent().getIntExtra("theme",  android.R.style.Theme_Material));
		else {
			setTheme(getIntent().getIntExtra("theme",  android.R.style.Theme_Holo));	}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		startSimulationField = (EditText) findViewById(R.id.startSimulation);



		// layout and sensor options
		classicLayoutCheck = (CheckBox) findViewById(R.id.classicLayout);
		eFlightModeCheck = (CheckBox) findViewById(R.id.eFlightMode);
		blockUsbCheck = (CheckBox) findViewById(R.id.blockUSB);
		showNotificationCheck = (CheckBox) findViewById(R.id.showNotification);
		// This box routes its clicks to onClick through a method reference to get the permission
		// hint.
		showNotificationCheck.setOnClickListener(this::onClick);

		// sound options
		playCountdownCheck = (CheckBox) findViewById(R.id.playCountdown);
		play30secCheck = (CheckBox) findViewById(R.id.play30sec);
		play1minCheck = (CheckBox) findViewById(R.id.play1min);
		play5minCheck = (CheckBox) findViewById(R.id.play5min);
		playMidCheck = (CheckBox) findViewById(R.id.playMid);

		loadEventListCheck = (CheckBox) findViewById(R.id.loadEventList);
		showMagTableCheck = (CheckBox) findViewById(R.id.showMagTable);

		// event list and log files
		eventListField = (EditText) findViewById(R.id.eventListTXT);
		emergencyListField = (EditText) findViewById(R.id.emergencyListTXT);
		logFileField = (EditText) findViewById(R.id.logFileTXT);

		// photos
		photoDirField = (EditText) findViewById(R.id.photoDir);

		maxEventsField = (EditText) findViewById(R.id.showMaxEvents);
		showLastEventsCheck = (CheckBox) findViewById(R.id.showLastEvents);
		showPhotosCheck = (CheckBox) findViewById(R.id.showPhotos);
		showGlobalEventsCheck = (CheckBox) findViewById(R.id.showGlobalEvents);

		metricCheck = (CheckBox) findViewById(R.id.metric);

		// position formats
		dmsRadio = (RadioButton) findViewById(R.id.dmsForm);
		dmmRadio = (RadioButton) findViewById(R.id.dmmForm);
		dddRadio = (RadioButton) findViewById(R.id.dddForm);

		sunRadiusField = (EditText) findViewById(R.id.sunRadius);

		// sensor-values to log
		logPhotosCheck = (CheckBox) findViewById(R.id.logPhotos);
		logLocationCheck = (CheckBox) findViewById(R.id.logLocation);
		logBrightnessCheck = (CheckBox) findViewById(R.id.logBrightness);
		logPressureCheck = (CheckBox) findViewById(R.id.logPressure);
		// When LanmeVex.freeVersion is true, the pressure option is hidden here and saved as
		// unchecked in onCreate's restore.
		if (LanmeVex.freeVersion)
			logPressureCheck.setVisibility(View.GONE);

		emergencyEditButton = (Button) findViewById(R.id.Emergency_Edit_TXT2);


		langButton = (Button) findViewById(R.id.langBtn);
		langLabel = (TextView) findViewById(R.id.langTxt);
		eventExtLabel = (TextView) findViewById(R.id.textViewEventExt);
		emergencyExtLabel = (TextView) findViewById(R.id.textViewEmergencyExt);
		logExtLabel = (TextView) findViewById(R.id.textViewLogExt);
		photoExtLabel = (TextView) findViewById(R.id.textViewPhotoExt);

		// The watchers are attached before the fields are filled, so each setText below already
		// triggers validateFilePaths; the labels it uses were looked up just above.
		eventListField.addTextChangedListener(this);
		emergencyListField.addTextChangedListener(this);
		logFileField.addTextChangedListener(this);
		photoDirField.addTextChangedListener(this);

		// The metric box is shown only when the default locale's language starts with "en".
		metricCheck
		.setVisibility(Locale.getDefault().getLanguage().startsWith("en") ? View.VISIBLE
				: View.GONE);
		// The metric box is mirrored in EclipseService.metricUnits and saved under the key
		// "metric".
		metricCheck.setChecked(EclipseService.metricUnits);

		// set text from loaded properties
		startSimulationField.setText(String.format("%1.0f",
				LanmeVex.stdSimulationOffset * 86400.));


		// Path fields come straight from the static service values; each assignment re-runs
		// validation through the watcher.
		eventListField.setText(EclipseService.eventListFileName);
		emergencyListField.setText(EclipseService.emergencyListFileName);
		logFileField.setText(EclipseService.logFileName);
		maxEventsField.setText(String.format("%d", EclipseActivity.maxEvents));
		photoDirField.setText(EclipseServiceUSB.storageDir);
		sunRadiusField
		.setText(String.format("%d", EclipseActivity.sunRadius));

		// Classic layout is shown as on whenever flight mode is enabled, and the box is locked
		// while it is.
		classicLayoutCheck.setChecked(EclipseActivity.classicLayout
				|| (EclipseFlight.enabled));
		classicLayoutCheck.setEnabled(!EclipseFlight.enabled);
		eFlightModeCheck.setChecked(EclipseFlight.enabled);

		blockUsbCheck.setChecked(EclipseServiceUSB.photoBlocked);
		showNotificationCheck.setChecked(EclipseService.showNotification);

		playCountdownCheck.setChecked(EclipseService.playCountdown);
		play30secCheck.setChecked(EclipseService.play30sec);
		play1minCheck.setChecked(EclipseService.play1min);
		play5minCheck.setChecked(EclipseService.play5min);
		playMidCheck.setChecked(EclipseService.playMid);

		loadEventListCheck.setChecked(EclipseService.loadEventList);
		showPhotosCheck.setChecked(EclipseService.showPhotos);
		showLastEventsCheck.setChecked(EclipseService.showLastEvents);

		showGlobalEventsCheck
		.setChecked(Local_Circumstances.showExtraDetails);

		showMagTableCheck.setChecked(EclipseActivity.showMagTable);

		// A dmsMode outside 0 to 2 leaves no radio checked, and onPause then leaves dmsMode
		// unchanged.
		dmsRadio.setChecked(EclipseActivity.dmsMode == 0);
		dmmRadio.setChecked(EclipseActivity.dmsMode == 1);
		dddRadio.setChecked(EclipseActivity.dmsMode == 2);

		logPhotosCheck.setChecked(EclipseService.logPhotos);
		logLocationCheck.setChecked(EclipseService.logLocation);
		logBrightnessCheck.setChecked(EclipseService.logBrightness);
		// Pressure logging is restored only when LanmeVex.freeVersion is false.
		logPressureCheck.setChecked(EclipseService.logPressure && (!LanmeVex.freeVersion));

		langButton.setText(getString(R.string.selectLanguage).replace(":", ""));

		// The language is named once in itself and once in the device's language, and both names
		// are combined into the label.
		String nativeName = LanguageSelector.displayLanguageName(language,
				language);
		String localeName = LanguageSelector.displayLanguageName(language,
				Locale.getDefault().getLanguage());
		langLabel.setText(getString(R.string.selectedLanguage)
				+ LanguageSelector.formatLanguageLabel(nativeName, localeName,
				""));

		// Explicit final check after all fields are filled, covering any field whose text did not
		// change.
		validateFilePaths();
		View buttonEvents = findViewById(R.id.pickEventList);
		View buttonEmergency = findViewById(R.id.pickEmergency);
		View buttonLog = findViewById(R.id.pickLogFile);

		View buttonPhotoDir = findViewById(R.id.pickPhotoDir);

		// Picker availability is probed once per creation; startFilePicker and the photo-folder
		// branch read these flags later.
		hasOpenIntentsPicker = SystemUtils.canHandleIntent(this, "org.openintents.action.PICK_DIRECTORY");



		// The explorer counts as present when its package has a launch intent.
		hasExplorer = getPackageManager().getLaunchIntentForPackage("lysesoft.andexplorer") != null;

		// This runs after validateFilePaths, so the event label stays visible until the next edit
		// validates again.
		if (!hasExplorer)
			eventExtLabel.setVisibility(View.VISIBLE);

		if (!SystemUtils.canHandleIntent( this,
				 Intent.ACTION_PICK) && (!hasExplorer)) {
			buttonEvents.setVisibility(View.VISIBLE);
			buttonEmergency.setVisibility(View.VISIBLE);
			buttonLog.setVisibility(View.VISIBLE);
		} else {
			buttonEvents.setVisibility(View.VISIBLE);
			buttonEmergency.setVisibility(View.VISIBLE);
			buttonLog.setVisibility(View.VISIBLE);
		}

		if (!SystemUtils.canHandleIntent( this,
				 Intent.ACTION_PICK) && (!hasExplorer) && (!hasOpenIntentsPicker))
			buttonPhotoDir.setVisibility(View.VISIBLE);
		else
			buttonPhotoDir.setVisibility(View.VISIBLE);



		// warn if the log file is the same as the event list or emergency file
		try {
			// A null file name throws here, and the exception is ignored, so the warning is simply
			// skipped.
			if (EclipseService.logFileName
					.equals(EclipseService.eventListFileName)
					|| EclipseService.logFileName
					.equals(EclipseService.emergencyListFileName))
				Toast.makeText(this, R.string.logFileError, Toast.LENGTH_LONG)
				.show();
		} catch (Exception e) {
		}

		try {
			// getActionBar may return null under some themes; the resulting exception is ignored
			// and the default bar color stays.
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getInteger(R.integer.actionBarBlue)));

		} catch (Exception e) {
		}
	}

	/**
	 * Save settings.
	 */
	@Override
	protected void onPause() {

		// unregister brightness and pressure sensors
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Matches the registrations in onResume, so the listeners stop updating labels while the
		// activity is not in front.
		sensorManager.unregisterListener(brightnessListener);
		sensorManager.unregisterListener(pressureListener);

		// Only a checked radio changes dmsMode; if none is checked, the previous value stays.
		if (dmsRadio.isChecked())
			EclipseActivity.dmsMode = 0;
		if (dmmRadio.isChecked())
			EclipseActivity.dmsMode = 1;
		if (dddRadio.isChecked())
			EclipseActivity.dmsMode = 2;

		// Flight mode forces classic layout in the saved state too, matching what onCreate shows.
		EclipseActivity.classicLayout= classicLayoutCheck
				.isChecked() || (eFlightModeCheck.isChecked());
		EclipseFlight.enabled = eFlightModeCheck.isChecked();
		EclipseService.playCountdown = playCountdownCheck.isChecked();
		EclipseService.play30sec = play30secCheck.isChecked();
		EclipseService.play1min = play1minCheck.isChecked();
		EclipseService.play5min = play5minCheck.isChecked();
		EclipseService.playMid = playMidCheck.isChecked();
		EclipseService.loadEventList = loadEventListCheck.isChecked();
		EclipseService.showPhotos = showPhotosCheck.isChecked();
		EclipseService.showLastEvents = showLastEventsCheck.isChecked();
		EclipseService.metricUnits = metricCheck.isChecked();

		EclipseActivity.showMagTable = showMagTableCheck.isChecked();

		// maxEvents and sunRadius are parsed with AstronomyMath.parseInteger; the saved preference
		// values below are parsed again from the same text.
		EclipseActivity.maxEvents = AstronomyMath.parseInteger(maxEventsField
				.getText().toString());
		// The field holds the offset in seconds, while stdSimulationOffset is kept in days, so it is
		// divided by 86400 (seconds per day). For example, 3600 in the field gives 3600 / 86400 ≈
		// 0.0417 days.
		LanmeVex.stdSimulationOffset = AstronomyMath.parseNumber(startSimulationField.getText()
				.toString())/86400.;
		EclipseActivity.sunRadius = AstronomyMath.parseInteger(sunRadiusField
				.getText().toString());

		EclipseService.eventListFileName = eventListField.getText().toString();
		EclipseService.emergencyListFileName = emergencyListField.getText()
				.toString();
		// warn if the log file is the same as one of the other files
		EclipseService.logFileName = logFileField.getText().toString();
		// Same overlap check as in onCreate, now on the values just saved.
		if (EclipseService.logFileName
				.equals(EclipseService.eventListFileName)
				|| EclipseService.logFileName
				.equals(EclipseService.emergencyListFileName))
			Toast.makeText(this, R.string.logFileError, Toast.LENGTH_LONG)
			.show();
		EclipseService.logPhotos = logPhotosCheck.isChecked();
		EclipseService.logLocation = logLocationCheck.isChecked();
		EclipseService.logBrightness = logBrightnessCheck.isChecked();
		EclipseService.logPressure = logPressureCheck.isChecked();

		EclipseServiceUSB.storageDir = photoDirField.getText().toString();
		EclipseServiceUSB.photoBlocked = blockUsbCheck.isChecked();

		// Posting happens only on a change from off to on, and the flag is set first. When the box
		// is unchecked, the notification is removed.
		if (!EclipseService.showNotification && showNotificationCheck.isChecked()) {
			EclipseService.showNotification = true;
			EclipseService.postNotification();
		}
		EclipseService.showNotification = showNotificationCheck.isChecked();
		if (!EclipseService.showNotification)
			EclipseService.removeNotification();


		// Saved below under "showGlobalEvents" from this static rather than from the box.
		Local_Circumstances.showExtraDetails = showGlobalEventsCheck
				.isChecked();

		//
		// store the settings for the next use
		//

		SharedPreferences.Editor settings = getSharedPreferences(EclipseService.settingsName, MODE_PRIVATE).edit();
		// This is the same value as stdSimulationOffset, recomputed from the field and narrowed to
		// float for storage. For example, 43200 seconds is stored as 0.5.
		settings.putFloat("stdSimulationOffset", (float) (AstronomyMath.parseNumber(startSimulationField.getText().toString())/86400.));

		// Preferences mirror the statics set above, mostly read again from the widgets.
		settings.putInt("dmsMode", EclipseActivity.dmsMode);

		// Saved as true whenever flight mode is on, consistent with the static set above.
		settings.putBoolean("classicLayout", classicLayoutCheck
				.isChecked()|| (eFlightModeCheck.isChecked()));
		settings.putBoolean("blockUSB", blockUsbCheck.isChecked());
		settings.putBoolean("showNotification", showNotificationCheck
				.isChecked());
		settings.putBoolean("eFlightMode", eFlightModeCheck.isChecked());

        settings.putBoolean("playCountdown", playCountdownCheck.isChecked());
        settings.putBoolean("play30sec", play30secCheck.isChecked());
        settings.putBoolean("play1min", play1minCheck.isChecked());
        settings.putBoolean("play5min", play5minCheck.isChecked());
        settings.putBoolean("playMid", playMidCheck.isChecked());

		settings.putBoolean("loadEventList", loadEventListCheck
				.isChecked());
		settings.putBoolean("showLastEvents", showLastEventsCheck
				.isChecked());
		settings.putBoolean("showPhotos", showPhotosCheck.isChecked());
		settings
		.putBoolean("showMagTable", showMagTableCheck.isChecked());

		settings.putBoolean("metric", metricCheck.isChecked());
		settings.putString("photoDir", photoDirField.getText().toString());
		// The key starts with a capital E, unlike its neighbors; code that reads it must use this
		// exact spelling.
		settings.putString("EventListFileName", eventListField.getText()
				.toString());
		settings.putString("emergencyListFileName", emergencyListField
				.getText().toString());
		settings.putString("logFileName", logFileField.getText().toString());
		settings.putString("language", language);
		settings.putInt("maxEvents", AstronomyMath
				.parseInteger(maxEventsField.getText().toString()));
		settings.putInt("sunRadius", AstronomyMath.parseInteger(sunRadiusField
				.getText().toString()));

		settings.putBoolean("logPhotos", logPhotosCheck.isChecked());
		settings.putBoolean("logLocation", logLocationCheck.isChecked());
		settings.putBoolean("logBrightness", logBrightnessCheck.isChecked());
		settings.putBoolean("logPressure", logPressureCheck.isChecked());
		settings.putBoolean("showGlobalEvents",
				Local_Circumstances.showExtraDetails);

		// commit writes synchronously, so the values are on disk before the activity finishes
		// pausing.
		settings.commit();

		if (!classicLayoutCheck.isChecked() && eFlightModeCheck.isChecked())
			Toast.makeText(this, getString(R.string.onlyClassic),
					Toast.LENGTH_LONG).show();

		// If notifications are wanted but the system has them disabled, the rationale hint may be
		// shown, and then POST_NOTIFICATIONS is requested on every pause until they are enabled.
		if (EclipseService.showNotification) {
			if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
				Log.d(logTag,"Settings ask for Notification permission" );
				if (showNotificationCheck.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
					Log.d(logTag,"Settings onClick show Notification permission: " + shouldShowRequestPermissionRationale( Manifest.permission.POST_NOTIFICATIONS));

					if (shouldShowRequestPermissionRationale( Manifest.permission.POST_NOTIFICATIONS)) {
						Toast.makeText(this, R.string.GrantNotifications,
								Toast.LENGTH_LONG).show();

					}
				}

				// request the permission to post notifications (request code 22)
				PermissionUtils.requestPermission(this,  Manifest.permission.POST_NOTIFICATIONS,  22, true);

			}
		}


		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode  ==  22 &&
				grantResults.length > 0)
		{
			boolean permissionAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
		}



	}


	/**
	 * Each sensor is optional: its log box is disabled when the device lacks that sensor, and a
	 * listener is registered only when it exists.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// barometer and brightness sensor are optional
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		logBrightnessCheck.setEnabled(sensor != null);
		if (sensor != null) {
			sensorManager.registerListener(brightnessListener, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		sensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_PRESSURE);

		logPressureCheck.setEnabled(sensor != null);
		if (sensor != null)
			sensorManager.registerListener(pressureListener, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);

		// Rechecks the backup Edit button on each return, for example after the editor created the
		// backup file.
		updateEmergencyEditVisibility();
	}

	/**
	 * Show the keyboard and report the result.
	 */
	@Override
	protected void onStart() {
		// The keyboard is offered for the event list field, and RESULT_OK is set so a caller
		// started for a result receives OK when this closes.
		super.onStart();
		((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE))
				.showSoftInput(eventListField, 0);
		setResult(RESULT_OK);
	}

	/**
	 * Derive the filename for a 2nd (backup) file.
	 *
	 * @param theFileName
	 *            the the file name
	 * @return the string
	 */
	public static String deriveBackupPath(String theFileName) {
		// The result is the path without extension, then "2.", then the extension. For example, if
		// stripExtension gives "/a/list" and extensionOf gives "csv", the result is
		// "/a/list2.csv".
		return
				FileUtils.stripExtension(theFileName)
				+ "2."
				+ FileUtils.extensionOf(theFileName);

	}

	/**
	 * Fires for any of the four path fields and rechecks all of them, not only the edited one.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// react to text changes
		validateFilePaths();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// do nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// do nothing
	}
}
