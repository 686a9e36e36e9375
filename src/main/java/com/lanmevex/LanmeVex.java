package com.lanmevex;

import app.astro.EclipseCalculator;
import app.astro.EclipseFinder;
import app.astro.EclipseFlight;
import app.astro.EclipseResult;
import app.astro.EclipseView;
import app.astro.EphemerisTable;
import app.astro.PassSolver;

import app.actions.ActionList;
import app.actions.EclipseActivity;
import app.actions.EclipseService;

import app.ar.DateInputBase;
import app.ar.LanguageWarningDialog;
import app.ar.LocationInputActivity;

import app.astro2.DateFormatUtils;
import app.astro2.FileUtils;
import app.astro2.GeoCoordinate;
import app.astro2.GeocodeTask;
import app.astro2.InfraredTransmitter;
import app.astro2.JulianDateUtils;
import app.astro2.LocationUtils;
import app.astro2.PermissionUtils;
import app.astro2.StorageUtil;
import app.astro2.SystemUtils;
import app.astro2.WhatsNewDialog;

import ptp.PtpDeviceListener;
import ptp.PtpSession;

import com.eclipsedroidfree.R;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.compatibility.OsmMapView;

import sylelor.eclipse_utils.EclipseMap;
import sylelor.eclipse_utils.EclipseOSM;
import sylelor.eclipse_utils.Local_Circumstances;
import sylelor.utils.CameraActivity;

/**
 * Main activity of LanmeVex.<br>
 * 
 * Shows the local circumstances of the selected eclipse, the contact times, the countdown of the pending actions
 * and an eclipse view depending on layout and orientation.<br>
 * Has menus for eclipse list, location, clock correction, date, settings, USB shutter test and the about dialog.<br>
 * Actions and the USB shutter are handled by EclipseServiceUSB.
 */

public class LanmeVex extends EclipseActivity
{
    /**
     * Cleared by the handler when it processes a refresh message (what == 1), which dismisses it
     * if one is set.
     */
    static ProgressDialog progressDialog;
    public static String appLogTag = "LanmeVex"; // generates a tag with Name of activity for Log or Error output
    public static String altLogTag = "EclipseDroid2";
    static String lastStatus = "";
    /**
     * Read in onCreate together with isTaskRoot(). When both say another instance is already
     * active, the new instance finishes at once.
     */
    static boolean activityRunning = false;
    /**
     * Counts recent toasts from showLimitedToast, which stops showing toasts at 3. onTimerTick
     * lowers the count about once every two seconds.
     */
    static int toastsShown = 0;
    /**
     * When false, a free build whose photo count rises above 10 opens the upgrade dialog. When
     * true, it shows a toast instead. Location, date and the upgrade dialog set it to true.
     * Settings and the emergency buttons set it to false. It is stored as "blockUpgradeDialog".
     */
    public static boolean upgradeDialogBlocked = true;
    /**
     * Subtracted from the chosen contact time when simulation starts, so the simulated clock
     * begins this far before that contact. onStart replaces it with the stored float
     * "stdSimulationOffset" when one exists.
     */
    public static double stdSimulationOffset = 0.0007523148148148148; // standard offset = 65 seconds in days
    /**
     * While false, onStart sends message 4, which shows the delta toast in the classic layout.
     * showDeltaToast sets it to true. A new eclipse or clock correction sets it back to false.
     * onSaveInstanceState stores true, so a recreated activity skips the toast.
     */
    public static boolean deltaTDisplayed = false;
    /**
     * True while a document picker or access dialog waits for its result. During that time
     * onCreate and onStart do not start the service, and checkFileNames returns without moving on.
     */
    public static boolean filePickingPending = false;
    /**
     * Set to the activity itself in onCreate. The static handlers use it to build dialogs and
     * toasts, and the infrared dialog casts it to Activity. The root instance sets it to null in
     * onDestroy unless a configuration change is under way.
     */
    public static Context appContext = null;
    /**
     * The base window title. onResume and the disconnect message add the connection status to it.
     */
    public static String appTitle;
    public static boolean debugBuild = false;
    /**
     * Set from whether the package name contains "free". It renames the default file names in
     * onCreate and adds the upgrade menu item.
     */
    public static boolean freeVersion = false;
    /**
     * The last brightness value written to the log. Its start value of -1 makes the first sensor
     * reading count as a change.
     */
    public static float lastBrightness = -1.0f;

    /**
     * Used by luxListener to tell whether the screen is on.
     */
    protected PowerManager powerManager;
    /**
     * Points to one of two checkboxes. applyLayoutMode switches it between simulationChk and
     * simulationChk2 depending on layout and orientation.
     */
    public CheckBox simulationCheck;
    public CheckBox cloudsCheck;
    public Button emergencyButton;
    public Button emergencyButton2;
    /**
     * Runs on the main looper, two seconds after scheduleRefresh. It checks that the infrared
     * commands file exists. If access to it has to be requested, it asks the user to pick the file
     * under request code 102, which onActivityResult stores and persists. If the file is missing,
     * a toast names the path.
     */
    static Handler infraredHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.d(appLogTag, "LanmeVex infraredDenied ircommands testMesg");
            if (FileUtils.fileExists(InfraredTransmitter.commandsFilePath))
            {
                Log.d(appLogTag, "EclipseService Uses Infrared, ircommands file found");
                // An access result of 2 is the same case that checkFileNames answers with an
                // access dialog: the file is there, but it can only be reached after the user
                // picks it.
                if (StorageUtil.getFileAccess(appContext, InfraredTransmitter.commandsFilePath) == 2)
                {
                    Log.d(appLogTag, "EclipseServiceUSB Uses Infrared, ircommands file found, no permission");

                    Log.d(appLogTag, "LanmeVex infraredDenied ircommands");
                    Log.d(appLogTag, "checkFileNames AndroidQ requesting: " + InfraredTransmitter.commandsFilePath);
                    // The hint is filled with the app label, the full path and the bare file name,
                    // in that order.
                    String hint = String.format(appContext.getString(R.string.AndroidQFileHint),
                            SystemUtils.getAppLabel(appContext), InfraredTransmitter.commandsFilePath,
                            FileUtils.fileNameOf(InfraredTransmitter.commandsFilePath));
                    // The dialog is built with appContext, so it needs the activity to be alive.
                    // The Ok button casts that context to Activity to start the picker.
                    new AlertDialog.Builder(appContext)
                            .setTitle(R.string.AndroidQLamentoTitle) //
                            .setMessage(hint)
                            .setPositiveButton("Ok",
                                    (dialog, which) -> StorageUtil.requestFile((Activity) appContext, Uri.parse(InfraredTransmitter.commandsFilePath),
                                            102))
                            .show();
                }
            } else
            {
                // With no commands file, the user only sees a toast with the path. No picker is
                // offered.
                Log.d(appLogTag, "EclipseService Uses Infrared ircommands file not present: " + InfraredTransmitter.commandsFilePath);
                Toast.makeText(appContext, appContext.getString(R.string.FileNotFound) + InfraredTransmitter.commandsFilePath, Toast.LENGTH_LONG)
                        .show();
            }
        }
    };

    /**
     * Shared by the title, the location subtitle and the five info views. Each click is matched by
     * object identity against those fields, so they must be assigned in onCreate before any click
     * can arrive.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                if (appContext != null)
                {
                    // The title opens the eclipse list. Its result comes back under code 6 and
                    // sets EclipseService.eclipseNumber.
                    if (v.equals(titleText))
                    {
                        Intent intent;
                        intent = new Intent(appContext, Eclipse_ListView.class);
                        startActivityForResult(intent, 6);
                    } else if (v.equals(subtitleText))
                    {
                        Intent intent;
                        // Stored at once, the same way as menu item 2 does it.
                        upgradeDialogBlocked = true; // permanently
                        saveBooleanPref("blockUpgradeDialog", true);
                        // In flight mode the flight input screen replaces the location input. Its
                        // result comes back under code 23 instead of 2.
                        if (EclipseFlight.enabled)
                        {
                            intent = new Intent(LanmeVex.this, Eflight_Input.class);
                            startActivityForResult(intent, 23);
                        } else
                        {
                            handleMenuItem(2);
                            startActivityForResult(EclipseActivity.locationInputIntent, 2);
                        }
                    } else if (v.equals(infoViews[0]) || v.equals(infoViews[1]) || v.equals(infoViews[2]) || v.equals(infoViews[3]) || v.equals(infoViews[4]))
                    {
                        // switch the layout and restart the application
                        boolean newLayout = !classicLayout;
                        // Toggling the layout needs a new process. The flag is saved first, so
                        // that onStart in the new process reads the new value from the
                        // "classicLayout" preference.
                        classicLayout = newLayout;
                        Log.d(appLogTag, "** classicLayout 1: " + classicLayout);
                        savePreferences();
                        // makeRestartActivityTask clears the task and starts the package's launch
                        // activity as its new root.
                        Intent restartIntent = Intent.makeRestartActivityTask(appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName()).getComponent());
                        appContext.startActivity(restartIntent);
                        Log.d(appLogTag, "**** restart new application, classicLayout 1: " + classicLayout);
                        savePreferences();
                        classicLayout = newLayout;
                        Log.d(appLogTag, "**** kill the old application, classicLayout 2: " + classicLayout);
                        // Ends the current process right after the restart intent is sent. Nothing
                        // after this line in the handler runs.
                        Runtime.getRuntime().exit(0);
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Given to LanguageWarningDialog. Message 1 means the warning was closed: the pending flag is
     * cleared and the chain goes on with checkPersistablePath.
     */
    public Handler filePickHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                Log.d(appLogTag, "androidQHandler returned; lamento pending: " + LanguageWarningDialog.isDialogShowing);
                filePickingPending = false;
                // Continues the same startup chain that requestFilePermissions would run if no
                // warning had been needed.
                checkPersistablePath();
            }
        }
    };

    /**
     * Registered twice: in onCreate for screen on and off, and in onStart for battery changes.
     * onStop unregisters it.
     */
    public BroadcastReceiver screenReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The battery extra decides the wake lock. On battery power the lock is released.
            // While charging or full, a screen-bright lock keeps the display lit.
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED))
            {
                // An unknown status matches neither branch and leaves the wake lock as it is.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // Both discharging and not-charging count as battery power, so the screen may dim
                // again.
                if (status == BatteryManager.BATTERY_STATUS_DISCHARGING || status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
                {
                    if (wakeLock != null)
                    {
                        wakeLock.release();
                        wakeLock = null;
                    }
                } else if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) // keep the screen bright
                {
                    // The lock is created only once and reused. isHeld() stops a second acquire
                    // when charging and full events follow one another.
                    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    if (wakeLock == null)
                        wakeLock = pm.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, appLogTag);
                    if (wakeLock != null && !wakeLock.isHeld())
                        wakeLock.acquire();
                }
            }
            // The light sensor runs only while the screen is on. The visible flag keeps
            // luxListener from logging while the screen is off.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
            {
                ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(luxListener);
                visible = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
            {
                // Registers the listener again, the same way onCreate does when the screen is
                // already on.
                visible = true;
                SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                sensorManager.registerListener(luxListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
            } else if (intent.getAction().equals("infrared"))
            {
                Log.d(appLogTag, "BroadcastReceiver infrared ircommands");
            }
        }
    };

    /**
     * Writes the ambient light level to the service log when EclipseService.logBrightness is set
     * and the screen is visible, and only when the value has changed.
     */
    private SensorEventListener luxListener = new SensorEventListener()
    {
        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (EclipseService.logBrightness && visible)
            {
                float lux = event.values[0];
                // A repeated value is skipped, so the log gets one line for each change, not one
                // for each sensor event.
                if (lux != lastBrightness)
                {
                    // Read as (bright and screen off) or service stopped. For example, 20000 lux
                    // with the screen off unregisters the listener, and so does any value once the
                    // service has stopped. 500 lux with the screen on and the service running is
                    // logged.
                    if (lux > 10000.0f && !powerManager.isScreenOn() || !EclipseService.serviceRunning)
                        ((SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(luxListener);
                    else
                    {
                        // The value is written as a whole number, so 123.6 lux becomes "Brightness
                        // [Lux]; 124".
                        EclipseService.writeLog(String.format("Brightness [Lux]; %.0f", event.values[0]));
                        lastBrightness = event.values[0];
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }
    };

    /**
     * Holds the activity through a weak reference, so a message still in the queue does not keep a
     * destroyed activity in memory. onCreate assigns it to EclipseService.handler.
     */
    private final WeakMessageHandler msgHandler = new WeakMessageHandler(this);

    /**
     * Starts a one-shot timer that, after 2000 ms, posts message 1 to infraredHandler. The handler
     * then runs the infrared file check on the main thread, where a dialog can be shown. onStart
     * calls it when the current actions have already sent infrared commands.
     */
    public static void scheduleRefresh()
    {
        // A new Timer is created on each call.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                infraredHandler.obtainMessage(1).sendToTarget();
            }
        }, 2000);
    }

    /**
     * Called from onActivityResult with the document path of a picked file. It stores the path in
     * the field that matches the request code.
     */
    public static void setFileName(int requestCode, String newPath)
    {
        switch (requestCode)
        {
            // Request codes 102 to 106 map to file fields. 105 has no entry because that name is
            // derived from secondEmergencyFileName(). Unknown ids are only logged.
            case 102:
                InfraredTransmitter.commandsFilePath = newPath;
                break;
            case 103:
                EclipseService.eventListFileName = newPath;
                break;
            case 104:
                EclipseService.emergencyListFileName = newPath;
                break;
            case 106:
                EclipseService.logFileName = newPath;
                break;
            default:
        }
        // Logs the id and path for every code, including those that change nothing.
        Log.d(appLogTag, "LanmeVex.setFileName: id:" + requestCode + " =  " + newPath);
    }

    // **** Buttons **
    public void BtnClick(View v)
    {
        // Dispatches on the id of the clicked view. Each case changes static service or USB state
        // and then updates the matching control.
        switch (v.getId())
        {
            case R.id.LocalClick:
                handleMenuItem(16);
                break;
            case R.id.ARClick:
                {
                    // In free builds the AR button opens the upgrade dialog (id 2) instead of menu
                    // action 18.
                    if (getPackageName().contains("free"))
                        showDialog(2); // upgrade dialog
                    else
                        handleMenuItem(18);
                }
                break;

            case R.id.cloudsChk:
                // The text turns red while cloud mode is on and white when it is off. onStart uses
                // the same colour rule when it restores the box.
                if (cloudsCheck.isChecked())
                {
                    cloudsCheck.setTextColor(Color.RED);
                } else
                {
                    cloudsCheck.setTextColor(Color.WHITE);
                }
                // The USB service reads this flag.
                EclipseServiceUSB.cloudMode = cloudsCheck.isChecked();
                break;
            case R.id.loadEmergency:

                // Clicking the button lets the upgrade dialog appear again.
                upgradeDialogBlocked = false; // enable only on user action
                if (EclipseService.loadScriptList)
                    EclipseService.loadScriptList = false;
                else
                    EclipseService.emergencyMode = !EclipseService.emergencyMode;
                Log.d(appLogTag, "BtnClick: Emergency: " + EclipseService.emergencyMode);
                // Rebuilding at once makes the new list apply to the next action, not the next
                // reload. For example, if button 2 had set both flags, a press here only clears
                // loadScriptList. emergencyMode stays true, so the first emergency list is loaded
                // and this button shows loadRegular.
                EclipseService.rebuildActions(); // load immediately
                if (EclipseService.emergencyMode)
                    emergencyButton.setText(getString(R.string.loadRegular));
                else
                    emergencyButton.setText(getString(R.string.loadEmergency));
                break;

            case R.id.loadEmergency2:

                upgradeDialogBlocked = false; // enable only on user action
                // Both flags are set to the opposite of loadScriptList. Both false become both
                // true. A second press sets both to false, even if button 1 had switched
                // emergencyMode on.
                EclipseService.emergencyMode = EclipseService.loadScriptList = !EclipseService.loadScriptList;
                Log.d(appLogTag, "BtnClick: Emergency2: " + EclipseService.emergencyMode);
                EclipseService.rebuildActions(); // load immediately
                // The label follows loadScriptList, not emergencyMode, so it shows the state this
                // button toggles.
                if (EclipseService.loadScriptList)
                    emergencyButton2.setText(getString(R.string.loadRegular));
                else
                    emergencyButton2.setText(getString(R.string.loadEmergency2));
                break;

            case R.id.simulationChk2:
            case R.id.simulationChk:
                // Both simulation checkboxes run this code, because applyLayoutMode shows only one
                // of them at a time.
                if (simulationCheck.isChecked())
                {
                    double targetTime;
                    // C2 is preferred, then C1, then the mid time. Index 0 is used without the
                    // noContact check.
                    if (EclipseService.contactTimes[2] != EclipseFinder.noContact)
                    {
                        targetTime = EclipseService.contactTimes[2]; // C2
                        // Sets the offset so the simulated clock starts stdSimulationOffset before
                        // the target contact. Simulated now = real now + deltaUTC + offset =
                        // target - stdSimulationOffset. With the default 65 s the log reads "Start
                        // simulation: C2-65 s".
                        EclipseService.simulationOffset = targetTime - (JulianDateUtils.getCurrentJulianDay() + EclipseService.deltaUTC) - stdSimulationOffset;
                        EclipseService.writeLog(String.format("Start simulation: C2%+.0f s", -stdSimulationOffset * 86400.0));
                    } else if (EclipseService.contactTimes[1] != EclipseFinder.noContact)
                    {
                        targetTime = EclipseService.contactTimes[1]; // C1
                        EclipseService.simulationOffset = targetTime - (JulianDateUtils.getCurrentJulianDay() + EclipseService.deltaUTC) - stdSimulationOffset;
                        EclipseService.writeLog(String.format("Start simulation: C1%+.0f s", -stdSimulationOffset * 86400.0));
                    } else
                    {
                        targetTime = EclipseService.contactTimes[0]; // Mid
                        EclipseService.simulationOffset = targetTime - (JulianDateUtils.getCurrentJulianDay() + EclipseService.deltaUTC) - stdSimulationOffset;
                        EclipseService.writeLog(String.format("Start simulation: Mid%+.0f s", -stdSimulationOffset * 86400.0));
                    }
                    // In flight mode with GPS position in use, a toast is shown. onTimerTick moves
                    // the observer along the flight only when GPS is not in use.
                    if (EclipseFlight.enabled && EclipseService.useGpsPosition)
                        Toast.makeText(this, getString(R.string.simulationToast), Toast.LENGTH_LONG).show();

                } else
                {
                    // Clearing the offset puts the clock back to real time plus deltaUTC.
                    EclipseService.simulationOffset = 0;
                    EclipseService.writeLog("Simulation terminated");
                }
                // The action index is reset and the list rebuilt, so actions are checked again
                // against the shifted clock.
                EclipseService.resetActionsIndex();
                updateEventList(); // new event list
                break;
        }
    }

    // **** display actions ***************
    protected void updateEventList()
    {
        // The next line reads actionsList directly, so this relies on resetActionsIndex leaving a
        // list in place.
        if (EclipseService.actionsList == null)
            EclipseService.resetActionsIndex();

        // currentIndex marks the first action still pending. Display starts there, or a little
        // earlier when past events are shown.
        int i = EclipseService.actionsList.currentIndex;

        // Steps back at most two actions and stops at 0, so recently passed actions can fill
        // statusText. Index 5 becomes 3, and index 1 becomes 0.
        if (EclipseService.showLastEvents)
        {
            if (i > 0)
                i--;
            if (i > 0)
                i--;
        }
        // A pending camera parameter error takes the place of the list for this call. It is shown
        // once as a toast and cleared, and the countdown is left as it was.
        String paramErrors = CameraActivity.paramErrors;
        if (paramErrors != null && !paramErrors.trim().equals(""))
        {
            Log.d(appLogTag, "TOAST: Camera paramError: " + CameraActivity.paramErrors);
            Toast.makeText(this, "Camera paramError: " + CameraActivity.paramErrors, Toast.LENGTH_LONG).show();
            CameraActivity.paramErrors = "";
        } else
        {
            countdownText.setText("");
            String eventText = "";
            int dispEvents = 0;
            // Stops at the end of the list or once maxEvents upcoming lines are shown. Passed
            // actions do not count towards the limit.
            while (i < EclipseService.actionsList.actions.size() && dispEvents < EclipseActivity.maxEvents)
                try
                {
                    // 11: countdown, 12 and 15: photos
                    if (EclipseService.actionsList.actions.get(i).type == 11
                            || (EclipseService.actionsList.actions.get(i).type == 12 || EclipseService.actionsList.actions.get(i).type == 15) && EclipseService.showPhotos)
                    {
                        // Only countdown actions (type 11), and photo actions (types 12 and 15)
                        // when showPhotos is set, are shown. Other action types are passed over.
                        String actionText = EclipseService.actionsList.actions.get(i).param;
                        if (EclipseService.actionsList.actions.get(i).type == 12 || EclipseService.actionsList.actions.get(i).type == 15)
                        {
                            // A photo with an empty parameter shows just the Photo label. With the
                            // parameter "C2" it shows the label followed by ": C2".
                            actionText = getString(R.string.Photo) + (!"".equals(actionText) ? ": " + actionText : "");
                        }
                        // A future action adds a line. A passed one replaces eventText, so the
                        // last passed action before the upcoming ones is kept. The span currentJd
                        // minus the action time is negative for future actions: an action two
                        // hours ahead passes about -0.0833 days.
                        if (EclipseService.currentJd <= EclipseService.actionsList.actions.get(i).time)
                        {
                            if (dispEvents > 0)
                                countdownText.append("\n");
                            countdownText.append(formatTimeSpan(-EclipseService.actionsList.actions.get(i).time + EclipseService.currentJd, true) + "  " + actionText);
                            dispEvents++;
                        } else
                            eventText = formatTimeSpan(-EclipseService.actionsList.actions.get(i).time + EclipseService.currentJd, true) + "  " + actionText;
                    }
                    i++;
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            try
            {
                // The last passed action appears only when showLastEvents is set. In the compact
                // layout the text is still updated, but the view is shown only when the layout is
                // classic.
                if (!eventText.equals("") && EclipseService.showLastEvents)
                {
                    if (EclipseActivity.classicLayout)
                        statusText.setVisibility(View.VISIBLE);
                    statusText.setText(eventText);
                } else
                    statusText.setVisibility(View.GONE);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // **** initialization ***************

    protected void requestFilePermissions()
    {
        // The picker flow is skipped below Android Q, when the default directory does not exist,
        // or when a pick is already pending. In those cases the chain goes straight to
        // checkPersistablePath.
        if (!FileUtils.isDirectory(SystemUtils.defaultPath) || filePickingPending || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            checkPersistablePath();
        else
        {
            filePickingPending = true;
            LanguageWarningDialog.showAndroidQWarning(this, SystemUtils.defaultPath, StorageUtil.treePath, filePickHandler);
            // If the warning dialog did not open, the chain goes on at once. Otherwise
            // filePickHandler continues it when the dialog closes.
            if (!LanguageWarningDialog.isDialogShowing)
                checkPersistablePath();
        }
    }

    // Instruct the user to pick the files one after the other
    protected void checkFileNames(int requestCode)
    {
        // Walks the file names in request-code order 103, 104, 105, 106 and then starts the
        // service. Each step either passes on to requestCode + 1 or, when access has to be requested, sets
        // filePickingPending and stops. onActivityResult resumes with requestCode + 1. While a
        // pick is pending, calls return without advancing.
        Log.d(appLogTag, "checkFileNames AndroidQ iD: " + requestCode + " filesPickingPending: " + filePickingPending);
        // Past 106 every file has been checked. The pending flag is cleared and the service is
        // started if it is not running. If all four files can be reached, the chain runs 103, 104,
        // 105, 106, 107 by recursion and ends here.
        if (requestCode > 106)
        {
            filePickingPending = false;
            if (!EclipseService.serviceRunning)
                serviceName = startService(new Intent(this, EclipseServiceUSB.class));
            return;
        }
        // This test comes after the end check, so the final step can still clear the flag and
        // start the service.
        if (filePickingPending)
            return;
        String fName = "";
        // 105 is the second emergency list, whose name comes from secondEmergencyFileName(), and it is
        // not saved with saveFileNames(). An unknown id leaves fName empty and goes to the access
        // check as it is.
        switch (requestCode)
        {
            case 103:
                fName = EclipseService.eventListFileName;
                EclipseService.saveFileNames();
                break;
            case 104:
                fName = EclipseService.emergencyListFileName;
                EclipseService.saveFileNames();
                break;
            case 105:
                fName = EclipseService.secondEmergencyFileName();
                break;
            case 106:
                fName = EclipseService.logFileName;
                EclipseService.saveFileNames();
                break;
            default:
        }
        // A result of 2 stops the chain to ask for the file. A result of 3 only adds a log line
        // and then falls through to the default case. Every other result moves on to the next
        // code.
        switch (StorageUtil.getFileAccess(this, fName))
        {
            case 2:
                filePickingPending = true;
                Uri fileUri = Uri.parse(fName);
                Log.d(appLogTag, "checkFileNames AndroidQ requesting: " + fName);
                // The hint names the app, the full path, the file name and the name of a unique
                // copy of it, in that order.
                String msg = String.format(getString(R.string.AndroidQDuplicateHint), //
                        SystemUtils.getAppLabel(this), fName, FileUtils.fileNameOf(fName), //
                        FileUtils.fileNameOf(FileUtils.uniqueFileName(fName)));
                // The dialog carries the request code, so the user's choice comes back to
                // onActivityResult in the 103 to 106 branch. That branch calls this method again
                // with requestCode + 1.
                StorageUtil.showAccessDialog(this, getString(R.string.AndroidQLamentoTitle), msg, fileUri, requestCode);
                break;
            case 3:
                Log.d(appLogTag, "checkFileNames AndroidQ granted: " + fName);
            default:
                checkFileNames(requestCode + 1);
        }
    }

    protected void checkPersistablePath()
    {
        // The else belongs to the inner if, so below API 29 this method does nothing: no
        // initServices and no file checks. The service is then started from onCreate or
        // onStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            if (!StorageUtil.hasPersistablePermission(this, StorageUtil.persistedUri, StorageUtil.treePath))
            {
                // Without persistable tree access, the user is asked to grant a document tree
                // under request code 101. onActivityResult resumes from there.
                filePickingPending = true;
                Log.d(appLogTag, "no persistablePath granted, filesPickingPending set to true");
                StorageUtil.showTreeRequestDialog(this, R.string.AndroidQLamentoTitle, R.string.AndroidQFileHint, StorageUtil.treePath, 101);
            }

            else
            {
                // With access already granted, services are set up first, and then the file chain
                // starts at the first code, 103.
                Log.d(appLogTag, "persistablePath Path granted, grantedUri: " + StorageUtil.grantedUri + ",\n  filesPickingPending: " + filePickingPending);
                filePickingPending = false;
                initServices();
                checkFileNames(103);
            }
    }

    public void showDeltaToast()
    {

        // Delta values are kept in days and shown in seconds: 0.0008 days shows as "+69.12".
        String msg = String.format(getString(R.string.deltaUTC) + " %+.2f " + getString(R.string.shortSeconds), EclipseService.deltaUTC * 86400.0);
        // deltaT is added only when it differs from deltaUTC, so the toast carries one value when
        // the two are equal.
        if (EclipseService.deltaUTC != EclipseService.deltaT)
            msg += String.format(", " + getString(R.string.deltaT) + " %+.1f " + getString(R.string.shortSeconds), EclipseService.deltaT * 86400.0);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        deltaTDisplayed = true;

    }

    // *** time line ***************
    protected void ensureEclipseView()
    {
        // The compact layout in portrait uses container RL2. Every other combination uses RL.
        RelativeLayout newContainer = (RelativeLayout) findViewById((!classicLayout && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ? R.id.RL2 : R.id.RL);
        // When the target container changes, for example after rotation, the old container is
        // emptied so that no stale view stays behind.
        if (container != null && !newContainer.equals(container))
            container.removeAllViews();
        container = newContainer;
        container.setVisibility(View.VISIBLE);

        // A view in a container narrower than 1.2 sun diameters is dropped and rebuilt. With
        // sunRadius 100 the limit is 240 px.
        if (eclipseView != null)
            if (container.getWidth() < 1.2 * (2 * sunRadius))
            {
                container.removeAllViews();
                eclipseView = null;
            }
        // Scale and offsets are set on the EclipseView statics for each layout and orientation
        // before the view is added. Each branch writes a different set of them.
        if (eclipseView == null)
        {
            Window window = getWindow();
            eclipseView = new EclipseView(this);
            // sunImageResource, radius, scales and offsets are static on EclipseView, so they apply to
            // every instance. They are all set before the view is added.
            EclipseView.sunImageResource = R.drawable.sofi2015compo600;
            EclipseView.radius = sunRadius;
            EclipseView.logTag = appLogTag;

            if (classicLayout)
            {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    EclipseView.scaleX = 1.2;
                    EclipseView.scaleY = 1.2;
                    EclipseView.offsetX = 0;
                    EclipseView.offsetY = 0;
                    // Classic landscape makes the container 1.2 sun diameters wide and as tall as
                    // the content. With radius 100 it is 240 px wide.
                    container
                            .setLayoutParams(new RelativeLayout.LayoutParams((int) (2 * sunRadius * 1.2), window.findViewById(android.R.id.content).getHeight()));
                } else
                {
                    EclipseView.scaleX = 1.2;
                    EclipseView.setOffsetX(window.findViewById(android.R.id.content).getWidth());
                }
            } else
            {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    EclipseView.scaleX = 2.1;
                    EclipseView.scaleY = 1.5;
                    EclipseView.setOffsetY(window.findViewById(android.R.id.content).getHeight());
                    EclipseView.setOffsetX(window.findViewById(android.R.id.content).getWidth());
                    // The direct assignment after setOffsetX sets offsetX to the content width
                    // minus the scaled diameter, so the drawing sits at the right. A width of 1920
                    // with radius 200 and scaleX 2.1 gives 1920 - 840 = 1080.
                    EclipseView.offsetX = (int) (window.findViewById(android.R.id.content).getWidth() - (2 * EclipseView.scaleX * EclipseView.radius));

                    container.setLayoutParams(
                            new RelativeLayout.LayoutParams(window.findViewById(android.R.id.content).getWidth(), window.findViewById(android.R.id.content).getHeight()));
                } else
                {
                    // Compact portrait takes its horizontal scale from the content width and uses
                    // a fixed vertical scale of 1.3.
                    EclipseView.setScale(window.findViewById(android.R.id.content).getWidth());
                    EclipseView.scaleY = 1.3;
                    EclipseView.offsetX = 0;
                    EclipseView.offsetY = 0;
                }
            }
            // The size is logged inside try, so a failure while building the log text cannot stop
            // the view from being added below.
            try
            {
                Log.d(appLogTag, "makeEclipseView, new view created RL " + container.getMeasuredWidth() + " x " + container.getMeasuredHeight() + ", visib: "
                        + eclipseView.getVisibility());
            } catch (Exception e)
            {
                Log.d(appLogTag, "makeEclipseView, new view created");
            }
            // After this line, eclipseView is not null, so later calls only re-check the width
            // rule.
            container.addView(eclipseView);
        }
    }

    String formatTimeSpan(double t, boolean forceSign)
    {
        // Below 10 days one decimal is shown, from 10 days none. With forceSign, 3.25 gives "+3.3"
        // and 12.4 gives "+12", each followed by the days label. Under the limit
        // JulianDateUtils.formatHoursLocal is used.
        boolean forceDays = (Math.abs(t) >= 1.9958333333333333); // 2 days minus 6 minutes
        String sign = (forceSign ? "+" : "");
        boolean showDecimal = (Math.abs(t) < 10);
        // The sign and decimal count are joined into the pattern. forceSign with fewer than 10
        // days gives "%+.1f".
        if (forceDays)
            return String.format("%" + sign + "." + (showDecimal ? "1" : "0") + "f " + getString(R.string.daysStrg), t);
        else
            return JulianDateUtils.formatHoursLocal(t, forceSign);
    }

    public void sendUiMessage(int what)
    {
        // The message is handled later on msgHandler's looper, not inside this call. onStart uses
        // it to queue message 4.
        Message message = new Message();
        message.what = what;
        msgHandler.sendMessage(message);
    }

    // ************* CONSTRUCTOR, called by android **************************

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // appContext and serviceClass are set before super.onCreate so the base class and static
        // handlers can use them from the start. The steps that follow register the views,
        // listeners and receivers, restore the simulation state and start the file-permission
        // chain or the service.
        appContext = this;
        serviceClass = EclipseServiceUSB.class;
        Log.d(appLogTag, "*    onCreate Starting LanmeVex, isTaskRoot: " + isTaskRoot());
        // Free builds rename the default files below, so free and paid builds do not share the
        // same lists and log. For example, "X.csv" becomes "XFree.csv" and a name ending in
        // "Log.txt" ends in "FreeLog.txt".
        freeVersion = getPackageName().contains("free");

        debugBuild = getPackageName().contains("debug");
        OsmMapView.googleLicensePresent = debugBuild;
        // From Android Q on, only location is requested. Older versions also ask for write access
        // to external storage.
        PermissionUtils.requestMultiplePermissions(this, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?  new String[] { Manifest.permission.ACCESS_FINE_LOCATION } : 
            new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE });
        isBeta = false;
        expertMode = true;
        if (freeVersion)
        {
            EclipseService.defaultCsvFileName = EclipseService.defaultCsvFileName.replace(".csv", "Free.csv");
            EclipseService.defaultEmergencyFileName = EclipseService.defaultEmergencyFileName.replace(".csv", "Free.csv");
            EclipseService.defaultLogFileName = EclipseService.defaultLogFileName.replace("Log.txt", "FreeLog.txt");
        }

        // Runs after the default names are set, so the base class sees the renamed files.
        super.onCreate(savedInstanceState);
        // A surplus instance finishes at once. If the service is running, it asks the service to
        // reconnect the camera before returning.
        if (!isTaskRoot() && activityRunning)
        {
            Log.d(appLogTag, "!!! This activity is not root.  Finish current instance, not launching!");
            finish();
            if (EclipseService.serviceRunning)
                EclipseServiceUSB.connectCamera();
            return;
        }

        appContext = this;
        // Sets the log tags of the helper classes so their log output carries this app's name.
        ActionList.tag = appLogTag + " ActionsList";
        EclipseActivity.logTag = appLogTag + " EApp";
        PermissionUtils.logTag = appLogTag + " Permissions";
        // The service's messages go to this instance's screen. A service that is already running
        // keeps the settings name and notification target it was started with.
        EclipseService.handler = msgHandler;
        // Settings name, notification target and storage mode are set only for a new service. A
        // running service keeps the values it started with.
        if (!EclipseService.serviceRunning)
        {
            EclipseService.settingsName = "LanmeVexSettings";
            EclipseService.notificationActivity = getClass();
            EclipseService.notificationTitle = getString(R.string.app_name);
            EclipseService.legacyStorage = false;
        }
        // Location input reads and writes the same preferences file as the service.
        LocationInputActivity.preferencesName = EclipseService.settingsName;
        EclipseOSM.hideRefineLines = false;
        LocationInputActivity.altitudeEnabled = true;
        cameraIntent = new Intent(this, ARActivity.class); // needs context

        setContentView(R.layout.main);
        if (freeVersion)
        {
            ActionList.showPhotoCount = true;
            ActionList.freeVersionNote = getString(R.string.photoLimitMsg);
            appTitle = getString(R.string.app_labelfree);
        } else
        {
            appTitle = getString(R.string.app_label);
            LocationInputActivity.useExternalStorage = true;
        }
        // A package name containing "test" in any case adds " Test" to the title.
        if (getPackageName().toLowerCase(Locale.US).contains("test")) // "test version"
            appTitle += " Test";
        
        emergencyButton = (Button) findViewById(R.id.loadEmergency);
        emergencyButton2 = (Button) findViewById(R.id.loadEmergency2);
        // Clearing the transformation method turns off the theme's all-caps text on these buttons.
        // If a button is missing from a layout variant, the exception is ignored.
        try
        {
            emergencyButton.setTransformationMethod(null);
            emergencyButton2.setTransformationMethod(null);
            ((Button) findViewById(R.id.LocalClick)).setTransformationMethod(null);
            ((Button) findViewById(R.id.ARClick)).setTransformationMethod(null);
        } catch (Exception e)
        {

        }

        // get handles to text fields for click callback
        titleText = (TextView) findViewById(R.id.headText);
        // Every click target here needs clickListener, which tells them apart by comparing against
        // these fields.
        titleText.setOnClickListener(clickListener);
        subtitleText = (TextView) findViewById(R.id.locText);
        subtitleText.setOnClickListener(clickListener);
        infoViews[0] = (TextView) findViewById(R.id.midText);
        infoViews[0].setOnClickListener(clickListener);
        infoViews[1] = (TextView) findViewById(R.id.c1Text);
        infoViews[1].setOnClickListener(clickListener);
        infoViews[2] = (TextView) findViewById(R.id.c2Text);
        infoViews[2].setOnClickListener(clickListener);
        infoViews[3] = (TextView) findViewById(R.id.c3Text);
        infoViews[3].setOnClickListener(clickListener);
        infoViews[4] = (TextView) findViewById(R.id.c4Text);
        infoViews[4].setOnClickListener(clickListener);

        timeText = (TextView) findViewById(R.id.nextText);
        dateText = (TextView) findViewById(R.id.timeText);
        countdownText = (TextView) findViewById(R.id.eventsText);
        statusText = (TextView) findViewById(R.id.lastEventText);
        statusText.setVisibility(View.GONE);
        simulationCheck = (CheckBox) findViewById(R.id.simulationChk);
        cloudsCheck = (CheckBox) findViewById(R.id.cloudsChk);
        // The AR button is hidden when the device lacks the sensors the AR view needs.
        if (!app.ar.ARActivity.hasRequiredSensors(this))
            findViewById(R.id.ARClick).setVisibility(View.GONE);
        
        // A new activity starts without a view, so ensureEclipseView builds one for this layout.
        eclipseView = null;

        deltaTDisplayed = false;
        // A restored instance keeps the running simulation. The box is checked when the offset is
        // above 0.2 s: 2.3148e-6 days times 86400 is 0.2 s.
        if (savedInstanceState != null)
        {
            deltaTDisplayed = savedInstanceState.getBoolean("NoDispDeltaT");
            simulationCheck.setChecked(Math.abs(EclipseService.simulationOffset) > 2.3148148148148148e-06); // 0.2 s in days
        } else
        {
            // when starting new reset
            EclipseService.simulationOffset = 0;
            // A fresh start clears the offset and writes it back at once as a float, so the stored
            // value matches real time.
            SharedPreferences.Editor edit = getSharedPreferences(EclipseService.settingsName, MODE_PRIVATE).edit();
            edit.putFloat("EclipseService.simulationOffset", (float) EclipseService.simulationOffset);
            edit.commit();
        }
        Log.d(appLogTag, "on Create, SimOffset: " + EclipseService.simulationOffset * 86400.0);
        // This registration covers screen on and off only. The battery action is added in onStart.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // From Android O on, the receiver is registered with the not-exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(screenReceiver, filter);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The initial visibility follows the screen state. The light sensor is registered only
        // when the screen is already on, and screenReceiver handles later changes.
        visible = false;
        if (powerManager.isScreenOn())
        {
            visible = true;
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.registerListener(luxListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
        }
        locationLabel = getString(R.string.map_name);

        // This may set filePickingPending. In that case the service starts at the end of the file
        // chain and not on the next lines.
        requestFilePermissions();
        Log.d(appLogTag, "onCreate, filesPickingPending: " + filePickingPending);
        // Hands the launching intent to the USB service. onNewIntent passes later USB attach
        // intents on through setMainIntent.
        EclipseServiceUSB.mainIntent = getIntent();
        if (!EclipseService.serviceRunning && !filePickingPending)
        {
            serviceName = startService(new Intent(this, EclipseServiceUSB.class));
        }
        // The "what's new" dialog takes the settings name and an integer resource that
        // checkFileNames does not use.
        WhatsNewDialog.showWhatsNewResId(this, R.string.whatsNewTitle, R.string.whatsNewText, EclipseService.settingsName, getResources().getInteger(R.integer.whatsNewSince));
        SystemUtils.lockLandscapeOnTelevision(this);
        initAds();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Log.d(appLogTag, "onCreateDialog");
        AlertDialog alert;
        // Id 1 builds the about dialog and id 2 the upgrade dialog. Any other id returns null.
        switch (id)
        {
            case 1: // About Dialog
            {
                String versionName = "";
                PackageManager manager = getPackageManager();
                try
                { // get current release version from package
                    PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                    versionName = info.versionName;
                    if (getPackageName().contains("free"))
                        versionName += " Free";
                } catch (PackageManager.NameNotFoundException e)
                {
                    Log.d(appLogTag, "Menu: Info: NameNotFoundException");
                }

                CharSequence[] translators = getResources().getTextArray(R.array.translators);
                CharSequence[] languages = getResources().getTextArray(R.array.languages);
                String contributions = "";
                // The first two translator entries are skipped, and so are empty ones. A separator
                // is added once the text is longer than two characters. Entries "A" and "B" with
                // languages "L1" and "L2" give "A (L1), B (L2)".
                for (int i = 2; i < translators.length; i++)
                    if (!translators[i].equals(""))
                    {
                        if (contributions.length() > 2)
                            contributions += ", ";
                        contributions += translators[i] + " (" + languages[i] + ")";
                    }

                String infoText = getString(R.string.app_name) + "   " + getString(R.string.VersionStrg) + " " + versionName + "  2024-12-15";

                infoText = infoText + "\n\n" + getString(R.string.Copyright) + "\n\n" + getString(R.string.Homepage).replace("http://", "") + "\n"
                        + String.format(getString(R.string.InfoText), contributions);
                if (getPackageName().contains("free"))
                    infoText = infoText + "\n\n" + String.format(getString(R.string.freeVersion), 10);

                String totalityTip = "";
                // The totality tip is added only when PassSolver.status is 3 or more. Otherwise an
                // empty string fills the %s in the intro text.
                if (PassSolver.status >= 3)
                    totalityTip = String.format(getString(R.string.obsTippsWatchTotal), "");

                infoText += String.format(getString(R.string.obsTippsIntro) + getString(R.string.obsTippsEyeProtection), totalityTip);

                if (!getString(R.string.whatsNewText).trim().equals(""))
                    infoText += "\n\n" + getString(R.string.whatsNewTitle) + "\n" + getString(R.string.whatsNewText);
                if (getResources().getBoolean(R.bool.improveTranslation))
                    infoText += "\n\n" + getString(R.string.improveString);

                // These three permissions are listed in the about text. Beta builds get the
                // detailed form of the list.
                final String[] shownPermissions = 
                    new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA
                };
                infoText += "\n\n" + LanguageWarningDialog.buildPermissionMessage(this, shownPermissions, SystemUtils.isBetaBuild(this));
                // Beta builds also show the storage directory, whether it was verified, and the
                // current log, event and emergency file names.
                if (SystemUtils.isBetaBuild(this))
                {
                    infoText += "\nStorageDir:\n" + SystemUtils.storagePath;
                    infoText += "\nVerified: " + SystemUtils.pathChecked;
                    infoText += "\nLogFile   :\n" + EclipseService.logFileName;
                    infoText += "\nEventList :\n" + EclipseService.eventListFileName;
                    infoText += "\nEmergency :\n" + EclipseService.emergencyListFileName;

                }
                final SpannableString s = new SpannableString(infoText);
                // Only web URLs become links. The movement method set below makes them clickable
                // inside the dialog.
                Linkify.addLinks(s, Linkify.WEB_URLS);
                TextView tv = new TextView(this); // texts links need this
                tv.setText(s);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(tv).setCancelable(true).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                alert = builder.create();
                // Without LinkMovementMethod the linked spans would show, but taps on them would
                // do nothing.
                tv.setMovementMethod(LinkMovementMethod.getInstance()); // texts links
                break;
            }
            case 2: // Upgrade dialog
            {
                // The message combines the free-version note with the 10-photo limit and the
                // upgrade question.
                String infoText = String.format(getString(R.string.freeVersion), 10) + getString(R.string.upgrade);
                // Creating this dialog blocks further automatic upgrade prompts from the handler.
                upgradeDialogBlocked = true; // permanently
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(infoText).setCancelable(true).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        SystemUtils.openUrl(appContext, "https://play.google.com/store/apps/details?id=com.lanmevex");
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                alert = builder.create();
                break;
            }
            default:
                alert = null;
        }
        return alert;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            // Logging runs inside try, so a null data intent here only skips the log line.
            Log.d(appLogTag, "ED onActivityResult: intent: " + data.toString());
        } catch (Exception e)
        {
        }
        try
        {
            Log.d(appLogTag, "ED onActivityResult, requestCode = " + requestCode + ",  resultCode = " + resultCode);
        } catch (Exception e)
        {
        }

        // ** manage return from Date input
        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            // The date picker returns an absolute time. It is turned into a simulation offset from
            // now, so the clock runs from the chosen moment.
            Log.d(appLogTag, "ED onActivityResult Date_Set, requestCode = " + requestCode + ",  resultCode = " + resultCode);
            EclipseService.timeZone = DateInputBase.getUtcOffset();
            // Picking a moment one hour ahead gives an offset of about 0.041667 days.
            EclipseService.simulationOffset = DateInputBase.getDateTime() - JulianDateUtils.getCurrentJulianDay();
            // Offsets under half a second are treated as real time and set to 0.
            if (Math.abs(EclipseService.simulationOffset) < 0.5 / 3600 / 24)
                EclipseService.simulationOffset = 0;
            // The box is checked only above 0.2 s, the same rule that onCreate, onRestart and
            // applyLayoutMode use.
            simulationCheck.setChecked(Math.abs(EclipseService.simulationOffset) > 2.3148148148148148e-06); // offset > 0.2 s
            EclipseService.resetActionsIndex();
            updateEventList();

        }
        // ** manage return from Location input and maps
        else if (requestCode == 2 || requestCode == 17 || requestCode == 22)
        {
            // Location input (2), maps (17) and code 22 share this path. A cancelled result
            // changes nothing.
            if (requestCode == 2)
                Log.d(appLogTag, "ED onActivityResult, ok: " + (resultCode == RESULT_OK) + "   (Location) ");
            Log.d(appLogTag, "ED onActivityResult, ok: " + (resultCode == RESULT_OK) + "   (Menu_Maps) useOSM " + useOsm + ", GoogleInOSM: " + OsmMapView.googleTilesEnabled);

            if (resultCode == RESULT_OK)
            {
                // When the intent lacks USE_GPS, the current setting is kept.
                EclipseService.useGpsPosition = data.getBooleanExtra("USE_GPS", EclipseService.useGpsPosition);
                EclipseService.observer = LocationInputActivity.readLocationIntent(data);
                // The location is marked as set only when the result says it was not geocoded. A
                // GEOCODED value of true leaves locationSet false, and a missing extra leaves it
                // as it was. While locationSet is true, onTimerTick starts location updates.
                if (data.hasExtra("GEOCODED"))
                    EclipseService.locationSet = !data.getBooleanExtra("GEOCODED", !EclipseService.observer.description.equals(""));
                EclipseService.saveLocation(EclipseService.observer);
                onLocationResolved();
                // The map is told to recompute the position on its next start. Clock and eclipse
                // changes set the same flag below.
                SharedPreferences.Editor edit = getSharedPreferences(EclipseMap.prefsName, MODE_PRIVATE).edit();
                edit.putBoolean("recalcPosition", true);
                edit.commit();
                savePreferences();
                // The eclipse is recomputed for the new observer after everything has been saved.
                EclipseService.initEclipse(false);
            }
        }
        else if (requestCode == 6)
        {
            try
            {
                Log.d(appLogTag, "ED onActivityResult Menu_Eclipse, requestCode = " + requestCode + ",  resultCode = " + resultCode);
            } catch (Exception e)
            {
            }
            if (resultCode == RESULT_OK)
            {
                // The list activity returns its choice in a static field. Changing the eclipse
                // also allows the delta toast to show again.
                EclipseService.eclipseNumber = Eclipse_ListView.selectedEclipse;
                deltaTDisplayed = false;
                EclipseService.initEclipse(true);
                SharedPreferences.Editor edit = getSharedPreferences(EclipseMap.prefsName, MODE_PRIVATE).edit();
                edit.putBoolean("recalcPosition", true);
                edit.commit();
                savePreferences();

            }
        }
        else if (requestCode == 9)
        {
            Log.d(appLogTag, "onActivityResult Menu_Clock, requestCode = " + requestCode + ",  resultCode = " + resultCode);
            if (resultCode == RESULT_OK)
            {
                // Reads back the values that the clock menu copied into Clock_Correction before
                // launch.
                EclipseService.clockCorrection = Clock_Correction.clockCorrection;
                EclipseService.timeZone = Clock_Correction.timeZone;
                EclipseService.syncToGps = Clock_Correction.syncToGps;
                EclipseService.gpsErrorMillis = Clock_Correction.gpsError;
                // The correction expires 1.5 days from now, with the Julian date moved by the time
                // zone in hours divided by 24. A zone of +2 takes 0.0833 days off.
                EclipseService.clockCorrExpires = JulianDateUtils.getCurrentJulianDay() - EclipseService.timeZone / 24.0 + 1.5;
                Log.d(appLogTag, "Menu_Clock return, TimeZone: " + EclipseService.timeZone);
                deltaTDisplayed = false;
                EclipseService.initEclipse(true);
                SharedPreferences.Editor edit = getSharedPreferences(EclipseMap.prefsName, MODE_PRIVATE).edit();
                edit.putBoolean("recalcPosition", true);
                edit.commit();
                savePreferences();

            }
        }
        else if (requestCode == 12) // refresh screen
        {
            Log.d(appLogTag, "ED onActivityResult Settings returned, result Code: " + resultCode + "  " + (resultCode == RESULT_OK));
            if (resultCode == RESULT_OK)
            {
                // Settings.language is set from the speech locale before Settings starts, so a
                // different tag here means the user changed the language.
                if (!DateFormatUtils.getLanguageTag(EclipseService.ttsLocale).equals(Settings.language)) // settings changed
                    changeLocale(Settings.language);
                // Setting the field to null makes ensureEclipseView build a new view with the new
                // settings.
                eclipseView = null;
                // The service is started here if it is not already running.
                if (!EclipseService.serviceRunning)
                    serviceName = startService(new Intent(this, EclipseServiceUSB.class));
                EclipseService.initEclipse(false);
                refreshUi();
            }
        }
        // File dialogs **************************************************
        else if (requestCode == 103 || requestCode == 104 || requestCode == 105 || requestCode == 106)
        {
            Log.d(appLogTag, "ED onActivityResult, fileN request, result Code: " + resultCode + "  " + (resultCode == RESULT_OK));
            // A cancelled pick keeps the old file name. In both cases the chain goes on with the
            // next code.
            if (resultCode == RESULT_OK)
                setFileName(requestCode, StorageUtil.getDocumentPath(this, data.getData()));
            // The flag is cleared before the next step, or checkFileNames would return without
            // moving on.
            filePickingPending = false;
            checkFileNames(requestCode + 1); // next file
        } else if (requestCode == 101) // document tree of android Q
        {
            Log.d(appLogTag, "ED onActivityResult, result Code: " + resultCode + "  " + (resultCode == RESULT_OK));
            // A granted tree gets a persistable permission, sets up services and restarts the file
            // chain at 103.
            if (resultCode == RESULT_OK)
            {
                filePickingPending = false;
                Log.d(appLogTag, "androidQ REQUEST_CODE_OPEN_DOCUMENT_TREE: " + data.getData().getPath());
                // Taking the persistable permission lets access to the tree remain after the app
                // restarts.
                StorageUtil.takePersistablePermission(this, data);
                initServices();
                checkFileNames(103);
            } else
            {
                // A cancelled tree pick goes on with the file checks, which start the service at
                // their end.
                filePickingPending = false;
                checkFileNames(103);
            }
        } else if (requestCode == 102) // infrared commands file
        {
            // A cancelled or empty pick leaves the current commands path unchanged.
            if (resultCode != RESULT_OK || data == null || data.getData() == null)
                return;
            // The raw URI path is stored first. After the permission is taken, it is replaced by
            // the resolved document path, which is then persisted as "ircommandsName".
            InfraredTransmitter.commandsFilePath = data.getData().getPath();
            StorageUtil.takePersistablePermission(getApplication(), data);
            InfraredTransmitter.commandsFilePath = StorageUtil.getDocumentPath(this, data.getData());
            SharedPreferences.Editor edit = getSharedPreferences(EclipseService.settingsName, MODE_PRIVATE).edit();
            edit.putString("ircommandsName", InfraredTransmitter.commandsFilePath);
            edit.commit();
        } else if (requestCode == 23)
        {
            Log.d(appLogTag, "ED onActivityResult, Eflight ok: " + (resultCode == RESULT_OK));
            if (resultCode == RESULT_OK)
            {
                // With GPS in use, the observer is refreshed from the last known fix and
                // reverse-geocoded. The result arrives through locationHandler.
                if (EclipseService.useGpsPosition)
                {
                    // onResume is called directly, before the location is refreshed.
                    onResume();
                    EclipseService.observer = LocationUtils.updateFromLastKnown(EclipseService.locationService, EclipseService.observer);
                    new GeocodeTask(this, EclipseService.observer, locationHandler);
                }

                onLocationResolved();
                EclipseService.initEclipse(false);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back ends the session: the service is stopped and the light sensor released before the
        // activity finishes.
        EclipseService.writeLog("LOG;Back pressed, LanmeVex terminated by user");
        stopService(new Intent(this, EclipseServiceUSB.class));
        SensorManager sensorManager = (SensorManager) getApplicationContext().getSystemService(SENSOR_SERVICE);
        sensorManager.unregisterListener(luxListener);
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        Log.d(appLogTag, "***  onDestroy LanmeVex");
        // Only the root instance stops the service and clears appContext, and not when it is
        // recreated (e.g. on rotation): the new instance goes on with the running service.
        // Finishing a surplus instance leaves the shared state to the root.
        if (isTaskRoot())
        {
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.unregisterListener(luxListener);
            // A rotation or other configuration change keeps the service and appContext for the
            // new instance.
            if (!isChangingConfigurations())
            {
                stopService(new Intent(this, EclipseServiceUSB.class));
                appContext = null;
            }
        } else
            Log.d(appLogTag, "***  onDestroy LanmeVex, finishing surplus instances, isTaskRoot: " + isTaskRoot());
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d(appLogTag, "**   onNewIntent LanmeVex: " + intent.getAction());
        // Intents without an action are ignored and do not replace the current intent.
        if (intent.getAction() == null)
            return;
        // setIntent makes later getIntent() calls return this intent.
        setIntent(intent);

        // Only USB attach intents reach the USB service from here.
        if (intent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED"))
            EclipseServiceUSB.setMainIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    /*
     * handle menu item buttons
     */
    {
        // The ids match those added in onPrepareOptionsMenu. Ids not handled here, such as 13, 17,
        // 20, 21, 25 and 30, go to the base class. Results for 17 come back through the location
        // branch of onActivityResult.
        switch (item.getItemId()) // buttons from action bar
        {
            case 4: // info
                showDialog(1);
                return true;
            case 6: // eclipse list
            {
                Intent intent = new Intent(this, Eclipse_ListView.class);
                startActivityForResult(intent, 6);
                return true;
            }
            case 9: // clock correction
                Log.d(appLogTag, "ClockCorrection Activity start");
                // The current values are copied into Clock_Correction before launch. The result
                // branch for code 9 reads them back.
                Clock_Correction.clockCorrection = EclipseService.clockCorrection;
                Clock_Correction.timeZone = EclipseService.timeZone;
                Clock_Correction.syncToGps = EclipseService.syncToGps;
                Clock_Correction.gpsError = EclipseService.gpsErrorMillis;

                startActivityForResult(new Intent(this, Clock_Correction.class), 9);
                return true;
            case 15: // test USB shutter
                // Clears the shutter parameters and then fires a test shot. The result is reported
                // with a rate-limited toast.
                EclipseServiceUSB.shutterParams = "";
                // On failure, the toast adds the blocked-USB note when photos are blocked, and the
                // USB status text otherwise.
                if (EclipseServiceUSB.triggerShutter())
                    showLimitedToast(getString(R.string.usbPhotoOK) + "!");
                else
                {
                    String msg = getString(R.string.usbPhotoError) + "!";
                    showLimitedToast((EclipseServiceUSB.photoBlocked ? msg + "\n" + getString(R.string.blockedUSB) : msg + "\n" + EclipseServiceUSB.statusText));
                }
                return true;
            case 2: // location or eclipse flight
                // Choosing a location blocks the upgrade prompt for good, the same as tapping the
                // subtitle does.
                upgradeDialogBlocked = true; // permanently
                saveBooleanPref("blockUpgradeDialog", true);
                if (EclipseFlight.enabled)
                {
                    startActivityForResult(new Intent(this, Eflight_Input.class), 23);
                } else
                {
                    // The base class handles item 2 first, then the location input is started
                    // under code 2.
                    super.handleMenuItem(item.getItemId());
                    startActivityForResult(EclipseActivity.locationInputIntent, 2);
                }

                return true;
            case 12: // settings
                upgradeDialogBlocked = false; // enable only on user action
                // Stores the current language tag, so the result branch can tell whether it
                // changed.
                Settings.language = DateFormatUtils.getLanguageTag(EclipseService.ttsLocale);
                saveBooleanPref("blockUpgradeDialog", upgradeDialogBlocked);
                startActivityForResult(new Intent(this, Settings.class), 12);
                Log.d(appLogTag, "SettingsActivity gestartet");
                return true;
            case 1: // date
            {
                upgradeDialogBlocked = true; // permanently
                saveBooleanPref("blockUpgradeDialog", true);
                Intent intent = new Intent(this, Date_Input.class);
                // The date input starts from the current simulated time, now plus the offset, in
                // the current zone.
                DateInputBase.setUtcOffset(EclipseService.timeZone);
                DateInputBase.setDateTime(JulianDateUtils.getCurrentJulianDay() + EclipseService.simulationOffset);

                startActivityForResult(intent, 1);
                Log.d(appLogTag, "DatumsActivity gestartet");
                return true;
            }
            case 14: // five minute eclipse
                // Paid builds open the link for the current eclipse's epoch. Free builds show the
                // upgrade dialog instead.
                if (!getPackageName().contains("free"))
                    SystemUtils.openUrl(this, EclipseFinder.linkFor(EclipseService.calculator.ephemeris.epoch));
                else
                    showDialog(2);
                return true;
            case 24: // upgrade
                showDialog(2);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    // prepare action bar
    {
        int showInBar = 0;
        // Items go into the action bar on large screens or in landscape. Otherwise they stay in
        // the overflow menu.
        if (getResources().getBoolean(R.bool.isLarge) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            showInBar = 1;
        // The menu is rebuilt from scratch on each call. invalidateOptionsMenu from the connect
        // and disconnect messages triggers a rebuild, so the shutter item shows the current USB
        // state.
        menu.clear();
        MenuItem item;
        item = menu.add(0, 6, 0, "  " + getString(R.string.Menu_Eclipse));
        item.setIcon(R.drawable.icon_partial_grey);
        if (showInBar != 0)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // Id 2 stays the same in both modes, and only its label changes. onOptionsItemSelected
        // picks the flight or location screen by the same flag.
        if (EclipseFlight.enabled)
            item = menu.add(0, 2, 0, "  " + getString(R.string.Eflight_Input));
        else
            item = menu.add(0, 2, 0, "  " + getString(R.string.Menu_Ort));
        item.setIcon(android.R.drawable.ic_menu_mylocation);
        if (showInBar != 0)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(0, 9, 0, "  " + getString(R.string.Menu_Clock));
        item.setIcon(R.drawable.datetime_bw);

        item = menu.add(0, 1, 0, "  " + getString(R.string.Menu_Date));
        item.setIcon(android.R.drawable.ic_menu_month);
        item = menu.add(0, 12, 0, "  " + getString(R.string.Settings));
        item.setIcon(android.R.drawable.ic_menu_preferences);
        if (showInBar != 0)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        String text = getString(R.string.testUSBShutter);
        // The label shows the blocked note when photos are blocked, and the error label with the
        // status text when a camera is present. Otherwise it shows the plain test label.
        if (EclipseServiceUSB.photoBlocked)
            text = getString(R.string.testUSBShutterErr) + getString(R.string.blockedUSB);
        else if (EclipseServiceUSB.camera != null)
            text = getString(R.string.testUSBShutterErr) + EclipseServiceUSB.statusText;
        item = menu.add(0, 15, 0, "  " + text);
        item.setIcon(android.R.drawable.ic_menu_camera);

        // The test item can be tapped only when photos are not blocked and a camera is connected.
        item.setEnabled(!EclipseServiceUSB.photoBlocked && EclipseServiceUSB.camera != null);

        item = menu.add(0, 17, 0, "  " + getString(R.string.Menu_Maps));
        item.setIcon(android.R.drawable.ic_dialog_map);
        if (showInBar != 0)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(0, 20, 0, "  " + getString(R.string.Menu_MeteoblueWeb));
        item.setIcon(R.drawable.meteo2);
        if (showInBar != 0)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(0, 21, 0, "  " + getString(R.string.Menu_MeteoblueWidget));
        item.setIcon(R.drawable.meteo1);
        if (showInBar != 0)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(0, 14, 0, "  " + getString(R.string.Menu_5MCSE));
        item.setIcon(android.R.drawable.ic_menu_mapmode);
        if (showInBar != 0)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        item = menu.add(0, 4, 0, "  " + getString(R.string.Menu_Info));
        item.setIcon(android.R.drawable.ic_menu_info_details);
        // The upgrade item appears only in free builds.
        if (freeVersion)
        {
            item = menu.add(0, 24, 0, "  " + getString(R.string.Menu_UPGRADE));
            item.setIcon(R.drawable.icon_total);
        }
        menu.add(0, 13, 0, "  " + getString(R.string.Menu_Homepage)).setIcon(android.R.drawable.ic_menu_gallery);
        menu.add(0, 25, 0, "  " + getString(R.string.Close)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        // onCreate sets expertMode to true, so item 30 is added.
        if (expertMode)
            menu.add(0, 30, 0, "  " + getString(R.string.Menu_STOP_ANIM));

        // The base class can still adjust the menu after these items are added.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        Log.d(appLogTag, "**   onRestart LanmeVex");
        // Syncs the box with the offset, using the 0.2 s threshold, after another activity may
        // have changed it.
        simulationCheck.setChecked(Math.abs(EclipseService.simulationOffset) > 2.3148148148148148e-06);
    }

    @Override
    protected void onResume()
    {
        Log.d(appLogTag, "***  onResume  LanmeVex, isTaskRoot: " + isTaskRoot() + ", Status: " + EclipseServiceUSB.statusText);
        super.onResume();
        // The emergency button can be used only while its list file exists. The second button is
        // hidden when its file is missing.
        if (FileUtils.fileExists(EclipseService.emergencyListFileName))
            emergencyButton.setEnabled(true);
        else
            emergencyButton.setEnabled(false);
        if (FileUtils.fileExists(EclipseService.secondEmergencyFileName()))
            emergencyButton2.setVisibility(View.VISIBLE);
        else

            emergencyButton2.setVisibility(View.GONE);
        // A fixed vendor word is removed from the status. An empty status leaves the plain title,
        // and any other status is added after the connection label.
        String s = EclipseServiceUSB.statusText.replace("Canon", "").trim();
        // For example, an empty status keeps appTitle, and a status "X" shows appTitle followed by
        // the connection label and "X".
        s = (s.equals("") ? s : getString(R.string.connection) + s);
        setTitle(appTitle + s);
        try
        {
            // With a connected camera, the title uses the device name instead. Errors while
            // reading it leave the status title in place.
            if (EclipseServiceUSB.usbManager != null)
                if (EclipseServiceUSB.camera != null)
                    setTitle(getString(R.string.app_label) + getString(R.string.connection) + EclipseServiceUSB.camera.getDeviceName());
        } catch (Exception ex)
        {
        }
        // photoRotation takes the display rotation, 0 to 3 as in Surface.ROTATION_*.
        EclipseServiceUSB.photoRotation = getWindowManager().getDefaultDisplay().getRotation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        Log.d(appLogTag, "onSaveInstanceState");
        // The flag is stored as true, so a recreated activity does not show the delta toast again.
        outState.putBoolean("NoDispDeltaT", true);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        try
        {
            Log.d(appLogTag, "**   onStart   LanmeVex, isTaskRoot: " + isTaskRoot() + "  filesPickingPending = " + filePickingPending);
        } catch (Exception ex)
        {
        }
        // Marks the activity as active again for the base class.
        destroyed = false;
        // The service starts here only when no file pick is pending, the same rule as in onCreate.
        if (!EclipseService.serviceRunning && !filePickingPending)
        {
            serviceName = startService(new Intent(this, EclipseServiceUSB.class));
        }

        loadPreferences();
        // Skips eclipses whose first table value, a Julian date, lies more than 20 days in the
        // past, and stops at the last row. A row at 2460000 with today at 2460025 is skipped.
        while (EclipseService.eclipseNumber < EphemerisTable.rowCount() - 1 && EphemerisTable.get(EclipseService.eclipseNumber, 0) < JulianDateUtils.getCurrentJulianDay() - 20)
            EclipseService.eclipseNumber++;
        SharedPreferences settings = getSharedPreferences(EclipseService.settingsName, Context.MODE_MULTI_PROCESS);
        // The saved number defaults to the value just found, so a missing key changes nothing.
        int savedEclipse = settings.getInt("eclipseNumber", EclipseService.eclipseNumber);

        // A saved choice is used only if the app ran within the last 100 days. The L suffix keeps
        // the product in long: 8,640,000,000 ms would overflow an int.
        if ((System.currentTimeMillis() - settings.getLong("lastCall", 0)) < 100L * 24 * 3600 * 1000) // 100 days
            EclipseService.eclipseNumber = savedEclipse;
        else
            Log.d(appLogTag, "LanmeVex not used for long time, set eclipseNumber: " + EclipseService.eclipseNumber);
        // The calculator is rebuilt only when it is missing or set up for another eclipse. A new
        // one gets the stored element line.
        if (EclipseService.calculator == null || EclipseService.calculator.getEclipseNumber() != EclipseService.eclipseNumber)
        {
            EclipseService.calculator = new EclipseCalculator(EclipseService.eclipseNumber);
            // An empty element line is used when none is stored.
            EclipseService.calculator.elementLine = settings.getString("elemString", "");
        }
        Log.d(appLogTag, "Load eclipse number: " + EclipseService.eclipseNumber);
        showMagTable = settings.getBoolean("showMagTable", true);
        classicLayout = settings.getBoolean("classicLayout", false);
        maxEvents = settings.getInt("maxEvents", 5);
        EclipseServiceUSB.photoBlocked = settings.getBoolean("blockUSB", EclipseServiceUSB.photoBlocked);
        // The default expression runs first. It sets storageDir to the pictures directory, and a
        // stored "photoDir" then replaces it.
        EclipseServiceUSB.storageDir = settings.getString("photoDir",
                EclipseServiceUSB.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath());
        // The standard offset is stored as a float, so it loses some precision compared with the
        // 65-second default in days.
        stdSimulationOffset = settings.getFloat("stdSimulationOffset", (float) stdSimulationOffset);
        // With no stored value, the upgrade dialog stays blocked.
        upgradeDialogBlocked = settings.getBoolean("blockUpgradeDialog", true);

        app.ar.ARActivity.averageWindow = settings.getInt("arSUM_SIZE", app.ar.ARActivity.averageWindow);
        app.ar.ARActivity.showPoints = settings.getBoolean("drawEcliptic", app.ar.ARActivity.showPoints);
        Local_Circumstances.showExtraDetails = settings.getBoolean("showGlobalEvents", true);
        // The clouds box is restored only if settings were saved within the last hour (3,600,000
        // ms). savePreferences writes "cloudsSetted" with the current time on every save.
        if (System.currentTimeMillis() - settings.getLong("cloudsSetted", 0) < 60L * 60 * 1000) // 1 hour
            cloudsCheck.setChecked(settings.getBoolean("cloudsChk", false));
        // The text colour follows the restored state, using the same rule as the button handler.
        if (cloudsCheck.isChecked())
            cloudsCheck.setTextColor(Color.RED);
        else
            cloudsCheck.setTextColor(Color.WHITE);

        // Applies the stored language, or the language resource when none is stored.
        changeLocale(settings.getString("language", this.getString(R.string.language)));

        if (!deltaTDisplayed) // load after preferences
            sendUiMessage(4); // MSG_DELTA_T
        try
        {
            // Sample files are written only for default names under storagePath and only when the
            // file is missing. A user-chosen file name is left alone.
            String scriptPath = SystemUtils.storagePath;
            String filePath = scriptPath + EclipseService.defaultCsvFileName;
            // The event list sample is written from the actionsSample string.
            if (EclipseService.eventListFileName.equals(filePath))
                if (!FileUtils.fileExists(filePath))
                {
                    FileUtils.writeFile(getString(R.string.actionsSample), filePath);
                    Log.d(appLogTag, "onStart, generating sample file " + filePath);
                }
            filePath = scriptPath + EclipseService.defaultEmergencyFileName;
            if (EclipseService.emergencyListFileName.equals(filePath))
                if (!FileUtils.fileExists(filePath))
                {
                    FileUtils.writeFile(getString(R.string.emergencySample), filePath);
                    Log.d(appLogTag, "onStart, generating sample file " + filePath);
                }
            // The second emergency list is checked only when the first one uses its default name.
            if (EclipseService.emergencyListFileName.equals(filePath)) // check second emergency list
            {
                filePath = EclipseService.secondEmergencyFileName();
                if (!FileUtils.fileExists(filePath))
                {
                    FileUtils.writeFile(getString(R.string.emergencySample2), filePath);
                    Log.d(appLogTag, "onStart, generating sample2 file " + filePath);
                }
            }
        } catch (Exception e)
        {
            Log.d(appLogTag, "onStart, Error generating sample files");
        }
        // The status is reset, so the next status comparison starts from empty.
        lastStatus = "";
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state
        // at once and the wake-lock rule applies straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        applyLayoutMode();
        // If actions have already sent infrared commands, the commands file is checked again two
        // seconds later.
        if (EclipseService.serviceRunning && serviceName != null)
        {
            ActionList actions = EclipseService.actionsList;
            if (actions != null && actions.irSent)
                scheduleRefresh();
        }

    }

    @Override
    protected void onStop()
    {
        Log.d(appLogTag, "***  onStop LanmeVex, save settings, locationManager.removeUpdates");
        // Settings are saved each time the activity stops, including when another screen opens on
        // top of it.
        savePreferences();
        // unregisterReceiver removes both the screen and the battery registrations of this
        // receiver.
        unregisterReceiver(screenReceiver);
        // Releasing the lock lets the screen dim while the activity is not visible.
        if (wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
            Log.d(appLogTag, "SCREEN_BRIGHT_WAKE_LOCK off ");
        }
        super.onStop();
    }

    @Override
    public void savePreferences()
    {
        super.savePreferences();
        // Writes to the same preferences file that onStart reads. The base class saves its own
        // values first.
        SharedPreferences settings = getSharedPreferences(EclipseService.settingsName, MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("classicLayout", EclipseActivity.classicLayout);
        edit.putString("photoDir", EclipseServiceUSB.storageDir);
        edit.putInt("maxEvents", EclipseActivity.maxEvents);
        edit.putBoolean("showMagTable", showMagTable);
        edit.putInt("arSUM_SIZE", app.ar.ARActivity.averageWindow);
        edit.putBoolean("drawEcliptic", app.ar.ARActivity.showPoints);
        // The timestamp starts the one-hour window within which onStart restores the clouds box.
        edit.putLong("cloudsSetted", System.currentTimeMillis());
        edit.putBoolean("cloudsChk", cloudsCheck.isChecked());
        edit.putFloat("stdSimulationOffset", (float) stdSimulationOffset);
        edit.putBoolean("blockUpgradeDialog", upgradeDialogBlocked);
        edit.putBoolean("blockUSB", EclipseServiceUSB.photoBlocked);
        edit.putLong("lastChange", System.currentTimeMillis());
        // apply() writes in the background. The file names are then saved separately through the
        // service.
        edit.apply();

        EclipseService.saveFileNames();

        Log.d(appLogTag, "***  settings saved");
    }

    private void applyLayoutMode()
    {

        // The classic layout shows all contact lines, the status, the countdown and the emergency
        // and clouds controls. The compact layout hides them and shows type icons instead.
        if (classicLayout)
        {

            // In classic landscape the first set of time and date views and simulationChk are
            // used, and the second set is hidden.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                try
                {
                    findViewById(R.id.nextText2).setVisibility(View.GONE);
                    findViewById(R.id.timeText2).setVisibility(View.GONE);

                    timeText = (TextView) findViewById(R.id.nextText);
                    dateText = (TextView) findViewById(R.id.timeText);
                    timeText.setVisibility(View.VISIBLE);
                    dateText.setVisibility(View.VISIBLE);

                    findViewById(R.id.simulationChk2).setVisibility(View.GONE);
                    simulationCheck = (CheckBox) findViewById(R.id.simulationChk);

                    simulationCheck.setChecked(Math.abs(EclipseService.simulationOffset) > 2.3148148148148148e-06);
                    simulationCheck.setVisibility(View.VISIBLE);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // infoViews[1] is left out of this visibility list. Its text size is still matched to
            // infoViews[4] below.
            infoViews[0].setVisibility(View.VISIBLE);
            infoViews[2].setVisibility(View.VISIBLE);
            infoViews[3].setVisibility(View.VISIBLE);
            infoViews[4].setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            countdownText.setVisibility(View.VISIBLE);
            infoViews[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, infoViews[4].getTextSize());

            infoViews[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, infoViews[4].getTextSize());

            infoViews[2].setTextSize(TypedValue.COMPLEX_UNIT_PX, infoViews[4].getTextSize());

            infoViews[3].setTextSize(TypedValue.COMPLEX_UNIT_PX, infoViews[4].getTextSize());

            emergencyButton.setVisibility(View.VISIBLE);
            // The emergency button can be used only while its file exists, as in onResume.
            emergencyButton.setEnabled(FileUtils.fileExists(EclipseService.emergencyListFileName));

            if (FileUtils.fileExists(EclipseService.secondEmergencyFileName()))
                emergencyButton2.setVisibility(View.VISIBLE);
            else
                emergencyButton2.setVisibility(View.GONE);
            cloudsCheck.setVisibility(View.VISIBLE);
            // The icons are hidden in the classic layout. The compact branch sets them through
            // updateIcons.
            ImageView iconP = findViewById(R.id.iconP);
            iconP.setVisibility(View.GONE);
            ImageView iconC = findViewById(R.id.iconC);
            iconC.setVisibility(View.GONE);

        } else // compact view
        {
            // In compact landscape the second set of time and date views and simulationChk2 are
            // used.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                findViewById(R.id.nextText).setVisibility(View.GONE);
                findViewById(R.id.timeText).setVisibility(View.GONE);

                // If a second view is missing from the layout, the earlier reference is kept.
                if (findViewById(R.id.nextText2) != null)
                    timeText = (TextView) findViewById(R.id.nextText2);
                if (findViewById(R.id.timeText2) != null)

                    dateText = (TextView) findViewById(R.id.timeText2);
                timeText.setVisibility(View.VISIBLE);
                dateText.setVisibility(View.VISIBLE);

                findViewById(R.id.simulationChk).setVisibility(View.GONE);
                // The checkbox reference is switched, so BtnClick and the restore code act on the
                // box that is visible.
                simulationCheck = (CheckBox) findViewById(R.id.simulationChk2);
                try
                {
                    simulationCheck.setChecked(Math.abs(EclipseService.simulationOffset) > 2.3148148148148148e-06);
                    simulationCheck.setVisibility(View.VISIBLE);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // updateIcons receives the partial, annular and total icons and fills the two image
            // views.
            ImageView iconP = findViewById(R.id.iconP);
            ImageView iconC = findViewById(R.id.iconC);
            // getDrawable is given the three drawables in the order partial, annular, total.
            updateIcons(iconP, iconC, getResources().getDrawable(R.drawable.icon_partial), getResources().getDrawable(R.drawable.icon_annular),
                    getResources().getDrawable(R.drawable.icon_total));
            infoViews[0].setTextColor(titleText.getCurrentTextColor());
            infoViews[1].setTextColor(titleText.getCurrentTextColor());
            infoViews[2].setTextColor(titleText.getCurrentTextColor());
            infoViews[3].setTextColor(titleText.getCurrentTextColor());
            infoViews[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, titleText.getTextSize());
            infoViews[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, titleText.getTextSize());
            infoViews[2].setTextSize(TypedValue.COMPLEX_UNIT_PX, titleText.getTextSize());

            infoViews[3].setTextSize(TypedValue.COMPLEX_UNIT_PX, titleText.getTextSize());

            infoViews[4].setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            countdownText.setVisibility(View.GONE);
            emergencyButton.setVisibility(View.GONE);
            emergencyButton2.setVisibility(View.GONE);
            cloudsCheck.setVisibility(View.GONE);

        }
    } // *****************************  refreshUi *****************************

    @Override
    public void refreshUi()
    {
        // Nothing is drawn until the service reports that it is initialized.
        if (!EclipseService.initialized)
            return; // still synchronizing
        CharSequence[] dayNames = getResources().getTextArray(R.array.ShortDays);
        // The title shows the weekday and date of the maximum (contact index 0) in the selected
        // time zone.
        titleText.setText(dayNames[JulianDateUtils.getDayOfWeek(EclipseService.contactTimes[0], EclipseService.timeZone)] + ", " + JulianDateUtils.formatDate(EclipseService.contactTimes[0], EclipseService.timeZone));
        titleText.append("  " + getCurrentLabel() + " ");
        // formatEclipseTime gets 1 for eclipseType 1 and 2 for every other type.
        titleText.append(formatEclipseTime((EclipseService.calculator.eclipseType == 1 ? 1 : 2), getString(R.string.durStrg)));
        onLocationResolved();
        applyLayoutMode();

        // The classic layout stops here. onTimerTick fills its contact lines through
        // updateEventView.
        if (classicLayout)
            return;

        // infoViews[2] is cleared here. infoViews[0] gets a new heading below, and appendTimeLine
        // adds to both.
        infoViews[2].setText("");
        // Type 3 is headed as totality. Every other type is headed as annularity.
        if (EclipseService.calculator.eclipseType == 3)
            infoViews[0].setText(DateFormatUtils.capitalize(getString(R.string.totality)));
        else
            infoViews[0].setText(DateFormatUtils.capitalize(getString(R.string.annularity)));
        // Contacts 1 to 4 are added to the compact columns. appendTimeLine picks the column for
        // each.
        for (int i = 1; i < 5; i++)
            appendTimeLine(EclipseService.currentJd, i);
        // When eclipsePhase is 0, the duration goes into column 2. Every " 0" becomes " ", so a
        // leading zero after a space is dropped: "x 04" gives "x 4".
        if (EclipseService.calculator.eclipsePhase == 0)
            infoViews[2].append(getString(R.string.duration) + formatEclipseTime(1, getString(R.string.durStrg)).replace(" 0", " "));

        // Types above 1 add a second duration under the heading. For type 1 the maximum line is
        // added depending on the phase.
        if (EclipseService.calculator.eclipseType > 1)
            infoViews[0].append(getString(R.string.duration) + formatEclipseTime(2, getString(R.string.durStrg)).replace(" 0", " "));
        else if (EclipseService.calculator.eclipseType == 1)
        {
            if (EclipseService.calculator.eclipsePhase != 0)

            {
                // For type 1 with phase 1 or 2, the maximum is shown only when contact 5 is at or
                // before it, or contact 6 is at or after it.
                if (EclipseService.calculator.eclipsePhase == 1 && EclipseService.contactTimes[5] <= EclipseService.contactTimes[0])
                    appendTimeLine(EclipseService.currentJd, 0);
                else if (EclipseService.calculator.eclipsePhase == 2 && EclipseService.contactTimes[6] >= EclipseService.contactTimes[0])
                    appendTimeLine(EclipseService.currentJd, 0);
            } else
                appendTimeLine(EclipseService.currentJd, 0);

        }
        // A distance line is shown only when centralLineRange[0] exceeds 1000. The value is scaled by
        // distanceScale and labelled with distanceUnit.
        if (EclipseService.centralLineRange[0] > 1000)
        {
            infoViews[3].setVisibility(View.VISIBLE);
            infoViews[3].setText(String.format(getString(R.string.distCL), EclipseService.centralLineRange[0] * distanceScale, distanceUnit));
        } else
            infoViews[3].setVisibility(View.GONE);
        // onTimerTick calls refreshUi only while wasPaused is false, so setting it stops per-tick
        // refreshes until it is cleared again.
        wasPaused = true;

    } // *****************************  appendTimeLine *****************************

    void appendTimeLine(double julianDate, int contact) // 0 Max. 1 C1 etc.
    {
        // Contact 0 is the maximum and 1 to 4 are C1 to C4. Indexes 5 and 6 hold other contacts
        // that stand in for 1 and 4 in some phases.
        CharSequence[] timesText = getResources().getTextArray(R.array.timesText);
        // Without a phase swap, the time comes straight from contactTimes[contact].
        double jd = EclipseService.contactTimes[contact];
        // In phases 1 and 3, the C1 line shows the label and time at index 5.
        if ((EclipseService.calculator.eclipsePhase == 1 || EclipseService.calculator.eclipsePhase == 3) && contact == 1)
        {
            timesText[1] = timesText[5];
            jd = EclipseService.contactTimes[5];
        }
        // In phases 2 and 4, the C4 line shows the label and time at index 6.
        if ((EclipseService.calculator.eclipsePhase == 2 || EclipseService.calculator.eclipsePhase == 4) && contact == 4)
        {
            timesText[4] = timesText[6];
            jd = EclipseService.contactTimes[6];
        }
        // deltaUTC is taken off before the time is formatted in the local zone, the same way as in
        // the clock line and updateEventView.
        String timesString = JulianDateUtils.formatTimeShort(jd - EclipseService.deltaUTC, EclipseService.timeZone);

        // Contacts 0, 1 and 4 go into column 2. Contacts 2 and 3 go into column 0, under the
        // central phase heading.
        int column = 0;
        if (contact == 1 || contact == 4 || contact == 0)
            column = 2;

        infoViews[column].append(String.format(timesText[contact].toString(), timesString));

    } // *****************************  onTimerTick *****************************

    @Override
    public void onLocationResolved()
    {
        // Does nothing while there is no observer.
        if (EclipseService.observer != null)
        {
            // A null name becomes "", so the name checks below cannot fail.
            if (EclipseService.observer.getName() == null)
                EclipseService.observer.name = "";
            // Raw provider names (gps, fused, network) are replaced by localized labels. Any other
            // name is kept.
            if (EclipseService.observer.getName() != null && EclipseService.observer.getName().equals(LocationManager.GPS_PROVIDER))
                EclipseService.observer.name = getString(R.string.GPSLoc);
            else if (EclipseService.observer.getName() != null && EclipseService.observer.getName().equals("fused"))
                EclipseService.observer.name = getString(R.string.fused);
            else if (EclipseService.observer.getName() != null && EclipseService.observer.getName().equals(LocationManager.NETWORK_PROVIDER))
                EclipseService.observer.name = getString(R.string.NetLoc);
            // Uses the coordinate format chosen by dmsMode. The last argument is true in the
            // classic layout or in portrait.
            String coordString = LocationUtils.formatLocationLabel(EclipseService.observer, Local_Circumstances.coordFormatKeysDms[dmsMode], (classicLayout || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT));
            // In flight mode the flight label comes before the coordinates.
            if (EclipseFlight.enabled)
                coordString = getString(R.string.eFlight) + ": " + coordString;
            subtitleText.setText(coordString);
        }
    }

    @Override
    public void onTimerTick()
    {
        // The base class runs first. The rest of the method reads the time values the service
        // holds.
        super.onTimerTick();
        // A simulated flight, with no manual times and no GPS, moves the observer to the flight
        // position at the simulation offset on each tick.
        if (EclipseFlight.enabled && !EclipseFlight.manualTimes && EclipseService.simulationOffset != 0.0 && !EclipseService.useGpsPosition) // accelerate flight
        {
            // The observer gets a fake-location name and provider.
            EclipseService.observer = new GeoCoordinate(EclipseFlight.interpolatedLocation(EclipseService.simulationOffset));
            EclipseService.observer.name = getString(R.string.fakeLocation);
            EclipseService.observer.location.setProvider(EclipseService.observer.name);
            onLocationResolved();
            // The map gets a copy of the position, and tracking is paused so it does not follow
            // the device.
            EclipseMap.lastLocation = new Location(EclipseService.observer.location);
            EclipseMap.trackingPaused = true;
            // The calculator is moved to the new position with the current zone and eclipse
            // number.
            EclipseService.calculator.setLocation(EclipseService.observer.getLatitude(), EclipseService.observer.getLongitude(), EclipseService.observer.getAltitudeOrZero(),
                    EclipseService.timeZone, EclipseService.eclipseNumber);
        }
        if (EclipseService.initialized)
        {
            // The UI is rebuilt on each tick only while wasPaused is false.
            if (!wasPaused)
                refreshUi();
            // The view is kept for any visible eclipse (type 1 or more) and for a near miss with
            // magnitude above -0.1 and at most 0. Magnitude -0.05 keeps the view, and -0.2 removes
            // it.
            if (EclipseService.calculator.eclipseType < 1 && EclipseService.calculator.maximum.magnitude > -0.1 && EclipseService.calculator.maximum.magnitude <= 0.0)
                ensureEclipseView();
            else if (EclipseService.calculator.eclipseType >= 1)
                ensureEclipseView();
            else
            {
                // The container is chosen by the same rule as in ensureEclipseView. The view is
                // dropped so that a later visible eclipse builds a new one.
                RelativeLayout viewContainer = findViewById((!classicLayout && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) ? R.id.RL2 : R.id.RL);
                viewContainer.removeAllViews();
                eclipseView = null;
            }
            // The clock shows the current time minus deltaUTC in the selected zone, then the UTC
            // offset padded to six characters: 2.0 gives "  +2.0".
            dateText.setText(JulianDateUtils.formatTimeShort(EclipseService.currentJd - EclipseService.deltaUTC, EclipseService.timeZone)
                    + String.format(" " + getString(R.string.UTC) + "%+6.1f " + getString(R.string.shortHours), EclipseService.timeZone));
            try
            {
                // The result goes to EclipseFinder.current. A failure is only printed, so the rest
                // of the tick still runs.
                EclipseFinder.compute(EclipseService.currentJd);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // A result adds the current magnitude as a percentage and updates the view. No result
            // hides the view in the classic layout.
            EclipseResult result = EclipseFinder.current;
            if (result != null)
            {
                // A magnitude of 0.734 is shown as "73.4%".
                dateText.append(String.format("  %.1f%%", result.magnitude * 100.0));
                if (eclipseView != null)

                    eclipseView.setSolution(EclipseFinder.current, !classicLayout, true);
            } else if (classicLayout)
            {
                if (eclipseView != null)
                {
                    // In the classic layout without a result, the drawing is turned off and the
                    // container is hidden.
                    eclipseView.obscuration = -10.0; // turn off
                    findViewById(R.id.RL).setVisibility(View.GONE);
                }
            }
            // Only the classic layout is redrawn here. setSolution is relied on for the compact
            // layout.
            if (classicLayout)
                if (eclipseView != null)
                    eclipseView.invalidate();
            if (classicLayout)
            {

                // The classic layout redraws all five contact lines on every tick.
                for (int contact = 0; contact < 5; contact++)
                    updateEventView(EclipseService.currentJd, contact);
            }
            CharSequence[] eventText = getResources().getTextArray(R.array.eventText);
            if (EclipseService.calculator.eclipseType > 0)
            {
                int contact = 1; // next contact from C1 on
                // Finds the next contact from C1 to C4 that is still ahead. A passed contact moves
                // the index on, and the loop stops at 4, so after C4 the span to C4 is shown as
                // positive elapsed time. A missing contact holds EclipseFinder.noContact, which is below
                // any current date, so it counts as passed and is skipped. Example: a current time
                // between C2 and C3 gives contact 3.
                for (; EclipseService.currentJd > EclipseService.contactTimes[contact] && contact < 4; contact++)
                {
                }
                // If the chosen contact does not exist, the countdown switches to the maximum.
                if (EclipseService.contactTimes[contact] == EclipseFinder.noContact) // no such contact
                    contact = 0;
                // The colour follows eventColor: red within five minutes, green further ahead,
                // gray once passed.
                timeText.setTextColor(eventColor(EclipseService.currentJd, EclipseService.contactTimes[contact]));
                timeText.setText(eventText[contact] + formatTimeSpan(EclipseService.currentJd - EclipseService.contactTimes[contact], true));
            } else
            {
                // A local eclipse of type 0 shows a red "invisible" notice.
                timeText.setTextColor(0xffff2000);
                timeText.setText(getString(R.string.eclipse) + " " + getString(R.string.invisible));
                if (eclipseView != null)

                    eclipseView.obscuration = -10.0; // turn off
            }
            if (classicLayout)
                if (eclipseView != null)
                    eclipseView.invalidate();

            // The action countdown is redrawn on every tick.
            updateEventList();

            try
            {
                // Location updates start while the observer has no name or locationSet is true,
                // and no geocoder is running. A missing observer throws, and the exception is
                // caught and logged.
                if ((EclipseService.observer.name == null || EclipseService.observer.name.equals("") || EclipseService.locationSet) && !GeocodeTask.geocoderBusy)
                    startLocationUpdate();
            } catch (NullPointerException e)
            {
                Log.d(appLogTag, "handleTimer: Location updater error");
                e.printStackTrace();
            }
            // The toast count goes down on ticks where the elapsed timer periods are a multiple of
            // 2000/timerPeriod. With 250 ms that is every 8th period. timerPeriod must not exceed
            // 2000, or the divisor becomes 0.
            if (toastsShown > 0)
                if (System.currentTimeMillis() / timerPeriod % (2000 / timerPeriod) == 0) // remove from stack after this time
                    toastsShown--;
        } else
            Log.d(appLogTag, "handleTimer: EclipseService. not yet initialized");

    }

    void updateEventView(double now, int contact)
    {
        // Shares the contact swap rules with appendTimeLine, but fills one full line for each
        // contact.
        CharSequence[] dateLabels = getResources().getTextArray(R.array.eventText);

        double julianTime = EclipseService.contactTimes[contact];
        if ((EclipseService.calculator.eclipsePhase == 1 || EclipseService.calculator.eclipsePhase == 3) && contact == 1)
        {
            dateLabels[1] = dateLabels[5];
            julianTime = EclipseService.contactTimes[5];
        }
        if ((EclipseService.calculator.eclipsePhase == 2 || EclipseService.calculator.eclipsePhase == 4) && contact == 4)
        {
            dateLabels[4] = dateLabels[6];
            julianTime = EclipseService.contactTimes[6];
        }
        // The colour is taken from the time actually shown, after the swap.
        infoViews[contact].setTextColor(eventColor(now, julianTime));
        // A missing contact shows dashes in place of a time.
        if (julianTime == EclipseFinder.noContact)
            infoViews[contact].setText(dateLabels[contact] + "--:--:--");
        else
        {
            String line = dateLabels[contact] + JulianDateUtils.formatTimeShort(julianTime - EclipseService.deltaUTC, EclipseService.timeZone) + " \t";
            infoViews[contact].setText(line);
            // The span is added on the maximum line, and on the other lines only when now is
            // within 14 days of the maximum.
            if (Math.abs(now - EclipseService.contactTimes[0]) <= 14.0 || contact == 0)
                infoViews[contact].append(formatTimeSpan(now - julianTime, true));
        }

    }

    public static int eventColor(double now, double julianTime)
    {
        // Gray for a missing contact, a passed contact or an eclipse of type 0. 0.0034722 days is
        // 300 s.
        if (julianTime == EclipseFinder.noContact)
            return 0xff808080; // gray
        // A contact 3 minutes ahead is red. One 10 minutes ahead is green.
        if (now > julianTime || EclipseService.calculator.eclipseType == 0)
            return 0xff808080;
        // Red starts five minutes before the contact.
        if (now + 0.0034722222222222225 > julianTime) // less than 5 minutes
            return 0xffff2000;
        return 0xff00ff40; // green
    }

    void showLimitedToast(String msg)
    {
        // At most 3 toasts are counted as shown. Calls beyond that are dropped until onTimerTick
        // lowers the count.
        if (toastsShown < 3)
        { // avoid flooding event looper with too many toasts
            toastsShown++;
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    void initAds()
    {
        // This build has no ads. The method is kept so onCreate can call it.
        Log.d(appLogTag, "**** InitAds main version, do nothing here");
    }

    public void saveBooleanPref(String key, boolean value)
    {
        // apply() writes in the background. The value is kept in memory at once.
        getSharedPreferences(EclipseService.settingsName, MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * Handles the numbered messages from the service on the main looper. The activity is reached
     * through a weak reference, so messages that arrive after it is gone are only logged.
     */
    private static class WeakMessageHandler extends Handler
    { // handler referencing activity handleMessage
        /**
         * The reference is cleared once the activity is collected. handleMessage then falls
         * through to the log branch.
         */
        private final WeakReference<LanmeVex> activityRef;

        public WeakMessageHandler(LanmeVex activity)
        {
            activityRef = new WeakReference<LanmeVex>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // The reference may be empty after the activity has been destroyed.
            final LanmeVex droid = activityRef.get();
            if (droid != null)
                switch (msg.what)
                {
                    case 2: // toast
                        try
                        {
                            Toast.makeText(appContext, (String) msg.obj, Toast.LENGTH_LONG).show();
                        } catch (Exception e)
                        {
                        }
                        break;
                    case 1: // refresh display
                        // Free builds check the photo count before each refresh.
                        if (droid.getPackageName().contains("free"))
                        {
                            ActionList actions = EclipseService.actionsList;
                            // When the count goes above 10, the upgrade dialog opens if allowed.
                            // Otherwise a toast is shown on each refresh while the count stays
                            // above 10.
                            if (actions != null && actions.photoCount > 10)
                            {
                                // When the dialog opens, the count is set back to 10, so the next
                                // photo starts the check again.
                                if (!upgradeDialogBlocked)
                                    try
                                    {
                                        // showDialog(2) builds the upgrade dialog through
                                        // onCreateDialog.
                                        droid.showDialog(2);
                                        EclipseService.actionsList.photoCount = 10;
                                    } catch (Exception e)
                                    {
                                    }
                                else
                                    Toast.makeText(appContext, String.format(droid.getString(R.string.freePhotosToast), 10), Toast.LENGTH_LONG).show();
                            }
                        }
                        // The event list is redrawn inside try, so a failure there does not stop
                        // the rest of the refresh.
                        try
                        {
                            droid.updateEventList();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        droid.refreshUi();
                        // The extra info texts and the range are updated only in the compact
                        // layout.
                        if (!classicLayout)
                        {
                            droid.updateInfoTexts();
                            droid.updateRange();
                        }
                        try
                        {
                            // Any progress dialog is dismissed after the first refresh, and the
                            // field is set to null.
                            Dialog dialog = progressDialog;
                            if (dialog != null)
                                dialog.dismiss();
                            progressDialog = null;
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    case 4: // MSG_DELTA_T
                        Log.d(appLogTag, "MsgReceived: " + msg.what + " = MSG_DELTA_T");
                        // The delta toast is shown only in the classic layout. In the compact
                        // layout the message only adds a log line.
                        if (classicLayout)
                            droid.showDeltaToast();
                        break;
                    case 7: // MSG_EmergencyFinished
                        // Both emergency flags are cleared and both button labels reset, so the
                        // regular list is active again.
                        EclipseService.emergencyMode = false;
                        EclipseService.loadScriptList = false;
                        Log.d(appLogTag, "MsgReceived: " + msg.what + " = MSG_EmergencyFinished");
                        droid.emergencyButton.setText(droid.getString(R.string.loadEmergency));
                        droid.emergencyButton2.setText(droid.getString(R.string.loadEmergency2));

                        droid.showLimitedToast(droid.getString(R.string.EmergencyFinishToast));
                        break;
                    case 8: // MSG_TOAST
                        Log.d(appLogTag, "MsgReceived: " + msg.what + " = MSG_TOAST");
                        droid.showLimitedToast((String) msg.obj);
                        break;

                    case 10: // MSG_NODEVICE
                        Log.d(appLogTag, "* MsgReceived: " + msg.what + " = MSG_NODEVICE, USB Status:" + EclipseServiceUSB.statusText);
                        droid.showLimitedToast(droid.getString(R.string.noDevice));
                        break;
                    case 100: // MSG_CONNECTED
                        Log.d(appLogTag, "*** MsgReceived: " + msg.what + " = MSG_CONNECTED, USB Status:" + EclipseServiceUSB.statusText);
                        // The title shows the connected device name with the vendor word removed.
                        // This reads EclipseServiceUSB.camera, which has to be set when the
                        // message arrives.
                        droid.setTitle(droid.getString(R.string.app_label) + droid.getString(R.string.connection) + EclipseServiceUSB.camera.getDeviceName().replace("Canon", "").trim());
                        // Rebuilding the menu updates the shutter test item's label and enabled
                        // state.
                        droid.invalidateOptionsMenu();
                        break;
                    case 101: // MSG_DISCONNECTED
                        Log.d(appLogTag, "*** MsgReceived: " + msg.what + " = MSG_DISCONNECTED, USB Status:" + EclipseServiceUSB.statusText);
                        droid.setTitle(appTitle + " - " + droid.getString(R.string.disconnected));
                        droid.invalidateOptionsMenu();
                        break;
                    case 11: // MSG_USB_ERROR
                    {
                        Log.d(appLogTag, "MsgReceived: " + msg.what + " = MSG_USB_ERROR: " + msg.obj + ", USB Status:" + EclipseServiceUSB.statusText);
                        PtpDeviceListener camera = EclipseServiceUSB.camera;
                        // USB errors are shown only while the camera session is active. Other
                        // errors are only logged.
                        if (camera != null && camera.getSessionState() == PtpSession.SessionState.Active)
                            droid.showLimitedToast(droid.getString(R.string.usbError) + ": " + msg.obj);
                        break;
                    }
                    case 12: // MSG_BLINK_TORCH
                        Log.d(appLogTag, "MsgReceived: " + msg.what + " = MSG_BLINK_TORCH");
                        try
                        {
                            // arg1 and the camera layout are passed to startBlink. A failure is
                            // logged and the handler goes on.
                            CameraActivity.startBlink(msg.arg1, (LinearLayout) droid.findViewById(R.id.LLCam), appContext);
                            Log.d(appLogTag, "Flash Camera oK");
                        } catch (Exception e)
                        {
                            Log.d(appLogTag, "ERROR Flash Camera!");
                            e.printStackTrace();
                        }
                        break;
                    default:
                        // Unknown message codes are only logged.
                        Log.d(appLogTag, "!!! Uncaught Message: " + msg.what);
                }
            else
                Log.d(appLogTag, "handleMessage LanmeVex Activity == null!");
        }
    }

}
