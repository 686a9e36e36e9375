/*
 * Schedules and carries out timed announcements, sound playback, app launches and log entries
 * around the contact times of an eclipse computed for the observer's position. onCreate reads
 * files, location and settings, and loadSettings ends in initEclipse, which starts calcRunnable on
 * its own thread; that thread computes the contact times, stores the deltas, rebuilds the
 * ActionList and sends handler message 1. A 250 ms timer calls onTimerTick, which refreshes
 * currentJd, logs contacts and runs each due action through executeAction. Nearly all state lives
 * in static fields shared by the activity, the timer thread, calculation threads and location
 * callbacks, so activity must be set before any method that reads SharedPreferences through it.
 * Location fixes restart the nearest-point search, which fills the distance, bearing and velocity
 * arrays on a separate thread.
 */
package app.actions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import app.astro.EclipseCalculator;
import app.astro.EclipseFinder;
import app.astro.EclipseFlight;
import app.astro.EphemerisBody;
import app.astro.EphemerisTable;
import app.astro.OrbitState;
import app.astro.PassSolver;
import app.astro.SiteLocation;
import app.astro2.GeoCoordinate;
import app.astro2.InfraredTransmitter;
import app.astro2.JulianDateUtils;
import app.astro2.LocationUtils;
import app.astro2.PermissionUtils;
import app.astro2.RiseSetCalculator;
import app.astro2.FileUtils;
import app.astro2.SystemUtils;

import com.eclipsedroidfree.R;

import sylelor.eclipse_utils.Local_Circumstances;

/**
 * Implements LocationListener for position and clock sync callbacks, and Runnable so that
 * executeAction can play a sound or speak text on a fresh thread; run reads the static soundResId,
 * soundPath and languageCode set just before that thread starts.
 */
public class EclipseService extends Service implements LocationListener, Runnable  {

    /**
     * Receives the messages this class posts: 1 after a calculation or a change to the action
     * list, 2 with CSV errors in obj, 7 when an emergency list ends and 8 with text in obj.
     * sendMessage only logs when it is null.
     */
    public static Handler handler;

    /**
     * Every SharedPreferences access in the static methods goes through it, and notifications are
     * built with it, so it must be set before initEclipse, saveFileNames, saveLocation,
     * setFileNames or postNotification run.
     */
    public static Activity activity;

    /**
     * Shown by postNotification; onCreate fills empty values from string resources. From Android O
     * the title also becomes the channel's visible name.
     */
    public static String notificationTitle = "";
    public static String notificationText = "";

    public static String logFileName;

    /**
     * While true, buildActionsList reads the emergency list file instead of the event list;
     * checkActionsList clears it 1 s after the list's latest action, and action type 19 clears it
     * at once.
     */
    public static boolean emergencyMode = false;

    /**
     * Selects the file from secondEmergencyFileName when actions are built; it is cleared together
     * with emergencyMode.
     */
    public static boolean loadScriptList = false;

    public static boolean showNotification = false;
    /**
     * Set in onCreate and cleared in onDestroy; here it is only written to logcat.
     */
    public static boolean serviceRunning = false;
    /**
     * False from the start of initEclipse until calcRunnable has finished its calculation and
     * rebuilt the actions.
     */
    public static boolean initialized = false;
    public static boolean gpsWarned = false;

    public static Locale ttsLocale;
    public static boolean metricUnits;
    /**
     * Set by the TextToSpeech init callback; while false, buildActionsList schedules play actions
     * instead of spoken text.
     */
    public static boolean ttsReady = false;

    public static LocationManager locationService;
    /**
     * Shared by onCreate and the provider callbacks, which switch its accuracy between fine and
     * coarse before asking for the best provider.
     */
    protected Criteria criteria = new Criteria();
    /**
     * Interval in ms and distance in m for fine location updates; the fallback pair is used for
     * coarse updates after a provider is disabled.
     */
    public int minTime = 5000;
    public int minDistance = 10;
    public int fallbackMinTime = 10000;
    public int fallbackMinDistance = 50;

    public static Context serviceContext;
    public static Class<?> notificationActivity;

    /**
     * True below Android Q (API 29); passed to SystemUtils.chooseStoragePath.
     */
    public static boolean legacyStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

    /**
     * Below EphemerisTable.rowCount() it selects a table row, from there on a line of the Bessel
     * elements file (see initEclipse).
     */
    public static int eclipseNumber = 0;
    /**
     * Hours from UTC; divided by 24 wherever it is combined with a Julian day.
     */
    public static double timeZone;
    public static GeoCoordinate observer = new GeoCoordinate(0.0,0.0);

    public static EclipseCalculator calculator;

    // [0] mid, [1..4] contacts C1..C4, [5..7] from RiseSetCalculator
    public static double[]contactTimes = new double[8];
    /**
     * Days added to the current time while simulating; 0.5 shifts the clock by 12 hours. While
     * non-zero, currentTime leaves out the clock correction and writeLog prefixes each entry with
     * the simulated time.
     */
    public static double simulationOffset = 0;
    /**
     * When true and the observer is named "gps", each location fix resets clockCorrection from the
     * fix time.
     */
    public static boolean syncToGps = false;
    public static boolean useGpsPosition = true;
    public static boolean locationSet = false;

    public static boolean logLocation = true;
    public static boolean logPhotos = true;
    public static boolean logBrightness = true;
    public static boolean logPressure = false;

    /**
     * -100 never equals a real zone, so the first writeLog always writes a time zone line first.
     */
    public static double lastLoggedTimeZone = -100;

    /**
     * Contact time last written by logContacts, so each contact is logged once.
     */
    static double lastContactTime;
    /**
     * 1e4 ms = 10 s; a location fix triggers initEclipse only when the observer's stamp is older
     * than this.
     */
    final protected double staleMillis = 1e4;

    //Speech
    public static TextToSpeech tts = null;

    /**
     * -1 makes run speak soundPath, 0 makes it play soundPath as a file, any other value plays
     * that raw resource.
     */
    protected static int soundResId = 0;
    protected static String soundPath = "";

    /**
     * Static, so a second startTimer call finds it set and does not start another timer; stopTimer
     * clears it.
     */
    static boolean timerRunning = false;
    protected MediaPlayer player = null;

    /**
     * Julian day including deltaUTC and either the clock correction or the simulation offset;
     * refreshed each timer tick by currentTime and compared with action times.
     */
    public static double currentJd;

    /**
     * Set by calcRunnable from the calculator or the flight model, and replaced by the magnitude
     * at a twilight entry when the eclipse phase is 3 or more.
     */
    public static double maxVisibleMag = 0;

    /**
     * Both in days: computeEclipse multiplies them by 86400 to store seconds in the ephemeris.
     * They are saved globally and per eclipse epoch.
     */
    public static double deltaT;
    /**
     * When true, computeEclipse reads the deltas from the ephemeris; when false it writes the
     * current deltas into it.
     */
    static boolean useStoredDeltas = true;
    public static double deltaUTC;

    public static String eventListFileName;
    public static String emergencyListFileName;
    public static String defaultLogFileName = "LanmeVexLog.txt";
    public static String defaultCsvFileName = "LanmeVex.csv";
    public static String defaultEmergencyFileName = "LanmeVexEmergency.csv";
    public static String settingsName = "Settings";
    public static String logTag = "EclipseService";

    /**
     * Days added to the clock by currentTime; clockCorrExpires is the Julian day after which it is
     * reset to 0. Both are persisted as floats.
     */
    public static double clockCorrection;
    public static double clockCorrExpires;
    /**
     * Milliseconds added to each GPS fix time when the clock correction is derived from it.
     */
    public static long gpsErrorMillis;

    /**
     * Each enables one group of scheduled announcements in buildActionsList; loadSettings defaults
     * all of them to true.
     */
    public static boolean playCountdown;
    public static boolean play30sec;
    public static boolean play1min;
    public static boolean play5min;
    public static boolean playMid;

    public static boolean loadEventList;
    public static boolean showPhotos;
    public static boolean showLastEvents;

    protected static String languageCode = "";

    /**
     * [0] distance in metres from the site to the nearest shadow point, [1] bearing in degrees. -1
     * in [0] means a search is pending, NaN that it did not converge.
     */
    public static double[] centralLineRange = new double[2];
    /**
     * Latitude and longitude in radians of that point; findShadowIntersection uses it as scratch
     * while refining and leaves the best point in it.
     */
    public static double[] centralLinePoint = new double[4];
    /**
     * Distance in metres and bearing in degrees to the point found by findClosestApproach, or NaN.
     */
    public static double[] nearestContactRange = new double[2];
    /**
     * [0] metres the shadow point moves over a step of 1/3600 in calculator.timeAt time, [1]
     * bearing of that motion in degrees; NaN when not known.
     */
    public static double[] shadowVelocity = new double[2];

    static String logLine = "";

    /**
     * Replaced as a whole by buildActionsList and walked by the timer thread through currentIndex.
     */
    public static ActionList actionsList;

    /**
     * checkActionsList skips its tick while this is set, so actions falling due during a rebuild
     * run on a later tick.
     */
    public static boolean buildingActions = false; // ActionList is being built

    /**
     * Runs on the thread started by initEclipse. The flight branch reloads or recomputes the track
     * only when its loaded eclipse index differs, recomputes the contact times fully only when its
     * eclipse number differs and otherwise just updates them; the other branch uses
     * computeEclipse. Both paths then persist the deltas, rebuild the actions and send message 1.
     */
    static final Runnable calcRunnable = new Runnable() {
        public void run() {
            if (EclipseFlight.enabled) {
                Log.d(logTag, "rc.run.Eflight Run EclNr: " + EclipseFlight.eclipseNr);
                if (EclipseFlight.eclipseIndex != eclipseNumber) {
                    SharedPreferences settings = activity.getSharedPreferences(settingsName, 0);
                    if (( !EclipseFlight.loadFromPreferences(settings,eclipseNumber))) {
                        EclipseFlight.computeFromTrack(observer,eclipseNumber);
                    }
                }
                if (EclipseFlight.eclipseNr != eclipseNumber) {
                    EclipseFlight.calcEFlight(observer.location, contactTimes, eclipseNumber, useStoredDeltas);
                } else {
                    EclipseFlight.updateEFlight(observer.location, contactTimes,eclipseNumber);
                }
                maxVisibleMag = EclipseFlight.maxMagnitude;
                // The flight contact times are logged in local time with deltaUTC removed.
                if (logLocation) {
                    writeLog(String.format(Locale.US,"EFlight Times; %s; %s; %s; %s",
                            JulianDateUtils.formatTimeShort(contactTimes[1]-deltaUTC,timeZone),
                            JulianDateUtils.formatTimeShort(contactTimes[2]-deltaUTC,timeZone),
                            JulianDateUtils.formatTimeShort(contactTimes[3]-deltaUTC,timeZone),
                            JulianDateUtils.formatTimeShort(contactTimes[4]-deltaUTC,timeZone)
                    ));
                }
            } else {
                computeEclipse(observer, contactTimes, eclipseNumber, useStoredDeltas);
                maxVisibleMag = calculator.getRoundedRatio();
            }

            // commit blocks until the deltas are written, before the action list is rebuilt on
            // this same thread.
            SharedPreferences settings = activity.getSharedPreferences(settingsName, 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat("deltaUTC", (float) deltaUTC);
            editor.putFloat("deltaT", (float) deltaT);
            editor.commit();
            rebuildActions();

            // From phase 3 on, the magnitude is read at contactTimes[phase + 2], which are the
            // twilight entries: phase 3 reads index 5. A magnitude below -0.005 there sets
            // eclipseType to 0, which later action builds read.
            if (calculator.eclipsePhase >= 3) {
                try {
                    maxVisibleMag = EclipseFinder.resultAtContact(contactTimes[calculator.eclipsePhase + 2]).magnitude;
                    if (maxVisibleMag < -5e-3)
                        calculator.eclipseType = 0;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Set only after the actions were rebuilt, so a reader seeing true also sees the new
            // contact times.
            initialized = true;
            try {
                Log.d(logTag, "EclServ.isInitialized, EclCalc.elements init: " + (calculator.ephemeris != null) + " eclType: " + calculator.eclipseType + "  maxVisibleMag: " + maxVisibleMag);
            } catch (Exception e) {}
            sendMessage(1);
        }
    };

    /**
     * Writes the three file names under the keys setFileNames and loadSettings read back; apply
     * writes them asynchronously.
     */
    public static void saveFileNames() {
        SharedPreferences settings = activity.getSharedPreferences(settingsName, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("EventListFileName", eventListFileName);
        editor.putString("emergencyListFileName", emergencyListFileName);
        editor.putString("logFileName", logFileName);
        editor.apply();
    }

    /**
     * Writes the keys loadLocation reads when GPS is off or gives no valid fix. Floats keep about
     * seven significant digits, so the stored coordinates are rounded.
     */
    public static void saveLocation(GeoCoordinate geoLoc) {

        SharedPreferences settings = activity.getSharedPreferences(settingsName, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("useGPSPosition",useGpsPosition);
        editor.putString("geoLocation.name", geoLoc.name);
        editor.putFloat("geoLocation.lat", (float) geoLoc.getLatitude());
        editor.putFloat("geoLocation.long", (float) geoLoc.getLongitude());
        editor.putFloat("geoLocation.alt", (float) geoLoc.getAltitudeOrZero());
        editor.putFloat("geoLocation.bearing", geoLoc.location.getBearing());
        editor.putFloat("geoLocation.speed", (float) geoLoc.getSpeed());
        editor.apply();
    }

    /**
     * Called each timer tick while logLocation is set. A contact is logged when currentJd is
     * within 0.00011574 days (10 s) of it on either side, with position and, when the fix has
     * them, speed and bearing.
     */
    static void logContacts() {
        for (int c = 1; c <= 4; c++) {
            try {
                if (Math.abs(currentJd - contactTimes[c]) < 0.00011574074074074075) {
                    // A contact within 1.157e-6 days (0.1 s) of the last logged one is skipped, so
                    // the about 80 ticks of 250 ms inside the 20 s window give one line.
                    if (Math.abs(contactTimes[c] - lastContactTime) > 1.1574074074074074e-06) {
                        String log = String.format(Locale.US, "Contact C%1d; %.6f; %.6f deg; %s;", c, observer.location.getLatitude(), observer.location.getLongitude(), JulianDateUtils.formatTimeDecimals(contactTimes[c] - deltaUTC, 0,1));
                        if (observer.location.hasSpeed() || observer.location.hasBearing())
                            log += String.format(Locale.US,"%.0fm/s; %3.0f deg", observer.location.getSpeed(), observer.location.getBearing());
                        writeLog(log);
                        lastContactTime = contactTimes[c];
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Inserts "2." between the base from FileUtils.stripExtension and the extension from
     * FileUtils.extensionOf; returns an empty string when no emergency file name is set.
     */
    public static String secondEmergencyFileName() {
        if (emergencyListFileName != null)
            return FileUtils.stripExtension(emergencyListFileName) + "2." + FileUtils.extensionOf(emergencyListFileName);
        else
            return "";
    }

    /**
     * Does nothing unless showNotification is set; any exception is logged and dropped.
     */
    public static void postNotification() {

        if (showNotification) {
            try {
                NotificationManager mNotificationManager = (NotificationManager) serviceContext.getSystemService(Service.NOTIFICATION_SERVICE);
                // Creating a channel with an existing id updates its name and description, so each
                // call refreshes them from the current title and text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String CHANNEL_ID = "Eclipse_Notify_channel_01";// The id of the channel.
                    CharSequence name = notificationTitle;// The user-visible name of the channel.
                    String description = notificationText;
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                    mChannel.setDescription(description);
                    mChannel.enableLights(false);
                    mNotificationManager.createNotificationChannel(mChannel);
                }

                // These flags bring an existing instance of notificationActivity to the front
                // instead of stacking a new one.
                Intent notifyIntent = new Intent(serviceContext, notificationActivity);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent pIntent = PendingIntent.getActivity(serviceContext, 0, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

                // The notification id is 0 below Android O and 1 from O on; removeNotification
                // cancels both.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Notification.Builder builder = new Notification.Builder(activity.getApplicationContext())
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setSmallIcon(ResourceIds.notificationIcon)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationText)
                            .setContentIntent(pIntent);
                    Log.d(logTag, "EclServ. postNotification  New notificationManager.notify 2 ");
                    mNotificationManager.notify(0, builder.build());
                    Log.d(logTag, "EclServ. postNotification  NotificationCompat notificationManager.notify  3");
                } else {
                    Notification.Builder mBuilder = new Notification.Builder(activity)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationText)
                            .setSmallIcon(ResourceIds.channelNotificationIcon)
                            .setOngoing(true)
                            .setChannelId("Eclipse_Notify_channel_01")
                            .setContentIntent(pIntent);
                    final Notification notification = mBuilder.build();
                    mNotificationManager.notify(1, notification);
                    Log.d(logTag, "EclServ. postNotification  New notificationManager.notify 1 ");
                }
            } catch (Exception ex) {
                Log.d(logTag, "postNotification Error! ");
                ex.printStackTrace();
            }
        }
    }

    /**
     * Cancels every notification of the app, not only the ongoing one.
     */
    public static void removeNotification() {
        try {
            NotificationManager nManager = (NotificationManager) serviceContext.getSystemService(Service.NOTIFICATION_SERVICE);
            nManager.cancelAll();
            Log.d(logTag, "removeNotification finished ");
        } catch (Exception ex) {
            Log.d(logTag, "removeNotification error! ");
            ex.printStackTrace();
        }
    }

    /**
     * Creates the list if it is absent, then positions it at currentTime so the timer carries on
     * from the present moment. Errors are printed and ignored.
     */
    public static void resetActionsIndex() {
        try {
            currentJd = currentTime();
            if (actionsList == null) actionsList = new ActionList(simulationOffset,handler);
            actionsList.seekTo(currentJd);
            Log.d(logTag, "resetActionsIndex, index = " + actionsList.currentIndex + "/" + actionsList.actions.size());
        } catch (Exception ex) {ex.printStackTrace();}
    }

    /**
     * With perEclipse the deltas are also stored under keys suffixed with the eclipse epoch,
     * together with the newDeltaT flag that initEclipse and loadDeltas check before reading them.
     * commit writes synchronously.
     */
    public static void saveDeltas(SharedPreferences.Editor editor, boolean perEclipse) {

        editor.putFloat("deltaUTC", (float) deltaUTC);
        editor.putFloat("deltaT", (float) deltaT);
        if (perEclipse) {
            editor.putBoolean("newDeltaT"+ (long) calculator.ephemeris.epoch, true);
            editor.putFloat("deltaUTC" + (long) calculator.ephemeris.epoch, (float) deltaUTC);
            editor.putFloat("deltaT"+ (long) calculator.ephemeris.epoch, (float) deltaT);
        }
        editor.commit();
    }

    /**
     * Appends one line stamped with the local wall-clock time; nothing happens while logFileName
     * is null.
     */
    public static void writeLog(String logItem) {
        if (logFileName != null) {
            Writer output = null;
            try {
                // The file is opened in append mode and closed after each entry.
                output = new FileWriter(new File(logFileName),true);
                String nowStrg = JulianDateUtils.formatDateTime(JulianDateUtils.getCurrentJulianDay(), timeZone).replace(" - ","-");
                // When the zone changed since the last entry, a zone line comes first; timeZone 2
                // gives "TimeZone = UTC+2.00 hours".
                if (lastLoggedTimeZone != timeZone) {
                    output.write(nowStrg + ";" + String.format(Locale.US,"Log;TimeZone = UTC%+4.2f hours\n",timeZone));
                    lastLoggedTimeZone = timeZone;
                }
                // During simulation the entry gets the simulated local time as prefix, while the
                // stamp stays real time.
                if (simulationOffset != 0){
                    logItem = "Sim: " + JulianDateUtils.formatTimeShort(currentTime() - deltaUTC,timeZone) + "|" + logItem;
                }
                output.write(nowStrg + ";" + logItem + "\n");
                output.close();
                Log.d(logTag,"Logfile " + nowStrg + ";" + logItem);
            } catch (Exception ex) {
                // A permission error is reduced to one logcat line; other exceptions print their
                // stack trace.
                if (ex.getMessage() != null) {
                    if (ex.getMessage().contains("Permission denied")) {
                        Log.d(logTag,"Logfile access permission denied: " + logFileName);
                    } else {
                        ex.printStackTrace();
                    }
                } else {
                    ex.printStackTrace();
                }
            }
        }
    }


    /**
     * Posts a message with only its what field set.
     */
    public static void sendMessage(int messageType) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = messageType;
            try {
                handler.sendMessage(msg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Log.d(logTag,"EclipseService sendMessage: Handler null");
        }
    }

    /**
     * The storage directory is chosen first, because defaults for names not yet saved are built
     * from SystemUtils.storagePath.
     */
    public static void setFileNames() {
        SystemUtils.chooseStoragePath(activity,legacyStorage);
        SharedPreferences settings = activity.getSharedPreferences(settingsName, MODE_PRIVATE);

        eventListFileName = settings.getString("EventListFileName", SystemUtils.storagePath + defaultCsvFileName);
        emergencyListFileName = settings.getString("emergencyListFileName", SystemUtils.storagePath + defaultEmergencyFileName);
        logFileName = settings.getString("logFileName", SystemUtils.storagePath + defaultLogFileName);

        if (serviceContext == null) {
            Log.d(logTag,"setFileNames: serviceContext = null, Service running: " + serviceRunning);
        } else {
            Log.d(logTag, "setFileNames: WritePermission: " + PermissionUtils.hasWriteStoragePermission(activity) + ", Service running: " + serviceRunning);
        }
        Log.d(logTag,"Service: setFileNames: \r\n" + logFileName + "\r\n" + eventListFileName + "\r\n" + emergencyListFileName);
    }

    /**
     * Sends text with what = 8; a null handler ends in the catch.
     */
    public static void sendTextMessage(String text) {
        Message msg = new Message();
        msg.what = 8;
        msg.obj = text;
        try {
            handler.sendMessage(msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each call starts a new thread for locateContact. centralLineRange[0] stays -1 until that
     * thread writes a distance.
     */
    public static void startRecalculation() {
        try {
            centralLineRange[0] = -1;
            Thread cThread = new Thread(new Runnable() {
                public void run() {
                    locateContact();
                }
            });
            cThread.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Sets the site and eclipse on the shared calculator and computes it, settles the deltas one
     * way or the other, refreshes PassSolver and lets EclipseFinder fill the passed array, before
     * the twilight times go to indices 5 to 7.
     */
    public static void computeEclipse(GeoCoordinate obs, double[] contactTimes, int eclipseNumber, boolean useStoredDeltas) {
        calculator.setLocation(obs.getLatitude(),obs.getLongitude(),obs.getAltitudeOrZero(),timeZone,eclipseNumber);
        calculator.compute();

        // With stored deltas the ephemeris values in days become the current ones; otherwise the
        // current days are written into the ephemeris as seconds, e.g. deltaT 0.0008 days becomes
        // 69.12 s.
        if (useStoredDeltas) {
            deltaT = calculator.ephemeris.deltaTDays();
            deltaUTC = calculator.ephemeris.deltaUtcDays();
        } else {
            EphemerisBody ephemeris = calculator.ephemeris;
            ephemeris.deltaTSeconds = deltaT * 86400;
            ephemeris.deltaUtcSeconds = deltaUTC * 86400;
        }
        PassSolver.refresh();

        EclipseFinder.storeTimes(contactTimes);

        double[] twilight = new double[3];
        // Longitude in hours at 15 degrees per hour, e.g. -90 degrees gives -6 h.
        double longitudeHours = obs.getLongitude() / 15;
        // The twilight times are computed from the mid time shifted by -deltaT and shifted back by
        // +deltaT, into the array that was passed in.
        RiseSetCalculator.riseSetTimes(contactTimes[0] - deltaT, longitudeHours, obs, twilight);
        contactTimes[5] = twilight[0] + deltaT;
        contactTimes[6] = twilight[1] + deltaT;
        contactTimes[7] = twilight[2] + deltaT;

        // Both ranges read -1 until the thread started next fills them.
        centralLineRange[0]=-1;
        nearestContactRange[0] = -1;
        startRecalculation();
    }

    /**
     * Locates the contact point nearest to the observer site.
     */
    public static boolean locateContact() {
        // A fresh array is assigned before the search, so each call fills its own array and
        // centralLinePoint always refers to the latest search.
        double[] ref = new double[4];
        centralLinePoint = ref;
        return findShadowIntersection(ref,centralLineRange, shadowVelocity);
    }

    /**
     * Finds the point nearest the observer site among the ascending pass, the descending pass and
     * the maximum, then refines it over time. point receives that point in radians, lineRange the
     * distance and bearing, and velocity the shadow's speed and direction. Returns true only when
     * the refinement converged.
     */
    public static boolean findShadowIntersection(double point[], double[] lineRange, double[] velocity) {

        // The two flags record which pass searches found a point; the distance 4e7 m, more than
        // any distance between two places on Earth, stands for no point found.
        boolean matchedAscending = false ;
        boolean matchedDescending = false ;
        // Each search has its own: latitude and longitude in radians, then the time used as
        // passBest.
        double[] candidateA = new double[3];
        // Each candidate holds latitude and longitude in radians, then a time used as passBest.
        double[] candidateB = new double[3];

        SiteLocation site = calculator.site;
        // The site longitude is negated to build the Location, so calculator.site keeps longitude
        // with the opposite sign to the Location value.
        android.location.Location origin = LocationUtils.createLocationFromRadians(site.latitude, -site.longitude,site.altitude);

        android.location.Location foundA = null, foundB = null, bestPoint;
        double distA = 4e7, distB = 4e7, distBest, passBest;
        // The ascending pass becomes the first best; if it fails, bestPoint stays null and only a
        // later candidate can bring distBest below 4e7.
        if (PassSolver.searchPassDefault(true,candidateA)) {
            matchedAscending = true;
            foundA = LocationUtils.createLocationFromRadians(candidateA[0], candidateA[1], calculator.site.altitude);
            distA = origin.distanceTo(foundA);
        }
        if (matchedAscending) {
            bestPoint = foundA;
            distBest = distA;
            passBest = candidateA[2];
        } else {
            bestPoint = null;
            distBest = 4e7;
            passBest = 0;
        }
        // Start step for the refinement in calculator time; it changes to -0.0576 only when the
        // descending pass wins.
        double timeStep = 0.24;
        if (PassSolver.searchPassDefault(false,candidateB)) {
            matchedDescending = true;
            // Adds whole turns to the descending longitude until it is not below the ascending
            // one, e.g. -3.0 rad against 2.0 rad becomes 3.28 rad; without an ascending match the
            // comparison is against 0.
            while (candidateB[1] < candidateA[1]) {
                candidateB[1] += 2*Math.PI;
            }
            foundB = LocationUtils.createLocationFromRadians(candidateB[0],candidateB[1], calculator.site.altitude);
            distB = origin.distanceTo(foundB);
        }
        if (matchedDescending) {
            if (distB < distBest) {
                distBest = distB;
                bestPoint = foundB;
                passBest = candidateB[2];
                timeStep = -0.0576;
            }
        }
        // The centre point at the eclipse maximum is the third candidate; point serves as scratch
        // here and in the loop below.
        if (PassSolver.computeCenterPoint(calculator.maximum, point)) {
            android.location.Location pos = LocationUtils.createLocationFromRadians(point[0],point[1],calculator.site.altitude);
            double dist = origin.distanceTo(pos);
            if (dist < distBest) {
                distBest = dist;
                bestPoint = pos;
                passBest = calculator.maximum.epoch;
            }
        }
        // Entered only when a candidate was found. The refinement takes at most 50 steps: a closer
        // or equal point is kept and the step keeps its direction, a farther point reverses it at
        // a fifth of its size, and a failed centre-point computation reverses it at 0.7 of its
        // size.
        if (distBest < 4e7) {
            int iter;
            OrbitState closest;
            double distPast, increment;
            // Under 20 km the first step shrinks with the distance, e.g. distBest = 10,000 m gives
            // 10,000 / 2e6 = 0.005 in the direction of timeStep. Farther away it starts at the
            // full timeStep.
            if (distBest < 2e4) increment = (distBest / 2e6) * Math.signum(timeStep); else increment = timeStep;
            double tol = 200;
            closest = calculator.timeAt(calculator.maximum.epoch);
            distPast = distBest;
            for (iter = 0; iter < 50; iter++) {
                // From the fourth step on, the loop stops once the last accepted improvement is at
                // most 200 m; distPast only changes on accepted steps.
                if (iter >= 3) if (Math.abs(distBest - distPast) <= tol) break;
                double trial = passBest + increment;
                closest = calculator.timeAt(trial);
                if (PassSolver.computeCenterPoint(closest, point)) {
                    android.location.Location loc = LocationUtils.createLocationFromRadians(point[0],point[1],calculator.site.altitude);
                    double currentDist = origin.distanceTo(loc);
                    if (currentDist <= distBest) {
                        bestPoint = loc;
                        distPast = distBest;
                        distBest = currentDist;
                        passBest = trial;
                    } else {
                        increment *= -0.2;
                    }
                } else { // step forward or back, decrease increment size
                    increment *= -0.7;
                }
                // A step shrunk below 1e-6 is raised to 1e-5 with the same sign, so the search
                // keeps moving.
                if (Math.abs(increment) < 1e-6) {
                    increment = Math.signum(increment) * 1e-5;
                }
            }
            // iter below 50 means the loop ended through the tolerance break; running all 50 steps
            // counts as no convergence.
            if (iter < 50) {
                // The tangent below starts from the best state, not from the last trial.
                closest = calculator.timeAt(passBest);
                // The outputs come from bestPoint, not from point, which still holds the last
                // trial.
                point[0] = Math.toRadians(bestPoint.getLatitude());
                point[1] = Math.toRadians(bestPoint.getLongitude());
                // Metres and degrees from the site, as Location.distanceTo and bearingTo return
                // them.
                lineRange[0] = distBest;
                lineRange[1] = origin.bearingTo(bestPoint);

                // Contact still valid
                if (distBest < 1e6 && calculator.eclipseType > 0) {
                    // find nearest distance
                    findClosestApproach(nearestContactRange, passBest, lineRange);
                    // compute Tangent, closest point of contact
                    velocity[0] = Double.NaN;
                    velocity[1] = Double.NaN;
                    try {
                        // The second state lies 1/3600 before the best one when posX is positive
                        // and after it otherwise; the bearing is always taken from the earlier
                        // point to the later one, so velocity[1] points along increasing time.
                        double tIncr = (closest.posX > 0) ? -1.0/3600 : 1.0/3600;
                        OrbitState close2 = calculator.timeAt(closest.epoch + tIncr);
                        double[] lookAngles = new double[2];
                        if (PassSolver.computeCenterPoint(close2, lookAngles)){
                            android.location.Location loc2 = LocationUtils.createLocationFromRadians(lookAngles[0],lookAngles[1],calculator.site.altitude);
                            double dist2 = bestPoint.distanceTo(loc2);
                            // A zero distance leaves both velocity entries NaN.
                            if (dist2 > 0) {
                                velocity[0] = dist2;
                                if (tIncr > 0) {
                                    velocity[1] = bestPoint.bearingTo(loc2);
                                }
                                else {
                                    velocity[1] = loc2.bearingTo(bestPoint);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // Beyond 1e6 m, or with eclipseType 0 or less, the nearest range and velocity
                    // are cleared while the result still counts as found.
                    nearestContactRange[0] = Double.NaN;
                    nearestContactRange[1] = Double.NaN;
                    velocity[0] = Double.NaN;
                    velocity[1] = Double.NaN;
                }
                // Returned even when the velocity stayed NaN.
                return true;
            } else {
                // point and lineRange become NaN; velocity keeps whatever it held before.
                Log.d(logTag, "No convergence, iteration aborted, set values invalid to NaN");
                point[0] = Double.NaN;
                point[1] = Double.NaN;
                lineRange[0] = Double.NaN;
                lineRange[1] = Double.NaN;
                nearestContactRange[0] = Double.NaN;
                nearestContactRange[1] = Double.NaN;
            }
        }
        // Also reached when none of the three candidates produced a point, in which case no output
        // is touched.
        return false;
    }

    /**
     * Walks along time from passTime, recomputing an edge point with PassSolver.solveIterative and
     * keeping the sample nearest to the site. findShadowIntersection passes nearestContactRange
     * itself as range, so that array is first reset to NaN and then receives the result.
     */
    public static boolean findClosestApproach(double range[], double passTime, double lineRange[]) {
        nearestContactRange[0] = Double.NaN;
        nearestContactRange[1] = Double.NaN;

        double[] edgePoint = new double[3];
        // Starting one step before passTime makes the first sample fall exactly on passTime.
        double tStep = 60.0 / 3600.0;
        double tNow = passTime - tStep;
        double tol = 200;

        SiteLocation site = calculator.site;
        Location target = LocationUtils.createLocationFromRadians(site.latitude, -site.longitude, site.altitude);

        // The last argument to solveIterative follows the bearing from the site to the centre
        // point: -1 when its cosine is positive, i.e. between -90 and 90 degrees, otherwise 1.
        int signLat;
        if (Math.cos(Math.toRadians(lineRange[1]))>0) {
            signLat = -1;
        } else {
            signLat = 1;
        }
        double lastDist = 4e7, dist, leastDist = 4e7;
        Location closeLoc = null;
        // iterMin stays 1000 only when no sample came under 4e7 m; otherwise it is below 50.
        int iterMin = 1000;
        int iterMax = 50;
        int iter = 0;
        double distPast = 4e7;
        // Stops after 50 samples, or from the fourth on once the last two distances differ by at
        // most 200 m. A growing distance reverses the step at a quarter of its size, e.g. 60/3600
        // becomes -15/3600.
        while (iter < iterMax && (iter < 3 || Math.abs(lastDist - distPast) > tol)) {
            tNow = tNow + tStep;
            PassSolver.solveIterative(calculator.stateAt(tNow), edgePoint, 1.0, signLat);
            android.location.Location lowerShadowPoint = LocationUtils.createLocationFromRadians(edgePoint[0],edgePoint[1],calculator.site.altitude);
            dist = target.distanceTo(lowerShadowPoint);

            if (dist > lastDist) {
                tStep = tStep * -0.25;
            }
            if (dist < leastDist) {
                closeLoc = new Location(lowerShadowPoint);
                iterMin = iter;
                leastDist = dist;
            }
            iter++;
            // distPast and lastDist hold the last two samples for the stop test, whether or not
            // they improved.
            distPast = lastDist;
            lastDist = dist;
        }
        // The NaN branch is taken only when no sample came under 4e7 m and tNow is not within
        // 1/3600 of zero; every other case returns the least distance and its bearing with true.
        if (iterMin >= iterMax && !(Math.abs(tNow) < 1.0 / 3600.0)) { // no convergence
            nearestContactRange[0] = Double.NaN;
            nearestContactRange[1] = Double.NaN;
        } else {
            range[0] = leastDist;
            range[1] = target.bearingTo(closeLoc);
            return true;
        }
        return false;
    }


    /**
     * Julian day plus deltaUTC, plus either the simulation offset or the clock correction, never
     * both. With clockCorrection 5.8e-6 days and no simulation the result runs 0.5 s ahead of the
     * device clock.
     */
    public static double currentTime() {
        double jd= JulianDateUtils.getCurrentJulianDay() + deltaUTC;
        // An expired correction is zeroed before use; the expiry is compared with the
        // deltaUTC-shifted day.
        if (jd > clockCorrExpires)
            clockCorrection = 0;
        if (simulationOffset != 0) {
            return jd + simulationOffset;
        }
        return jd + clockCorrection;
    }

    /**
     * Numbers below EphemerisTable.rowCount() come from the table. Higher numbers take one line
     * from the Bessel elements file, held in calculator.elementLine. An empty line returns early,
     * leaving initialized false.
     */
    public static void initEclipse(boolean initDeltas) {
        Log.d(logTag, "eclServ. initEclipse eclNumber: " + eclipseNumber);
        String eclipseID;
        long epochKey = 0;
        // Cleared first so readers wait until calcRunnable sets it again.
        initialized = false;
        useStoredDeltas = initDeltas;

        // Table eclipses take their ID from the formatted date and the row's first column; file
        // eclipses take the first 22 characters of the element line and parse the epoch from it.
        if (eclipseNumber < EphemerisTable.rowCount()) {
            calculator.ephemeris = new EphemerisBody(eclipseNumber);
            epochKey = (long) calculator.ephemeris.epoch;
            eclipseID = String.format(Locale.US,"%s  %.3f",
                    JulianDateUtils.formatDate(EphemerisTable.get(eclipseNumber,0), timeZone).replace(" ",""),
                    EphemerisTable.get(eclipseNumber,0));
        } else {
            String elementLine = calculator.elementLine;
            if ((elementLine == null) || elementLine.equals("")) {
                Log.d(logTag, "initEclipse: eclNo: " + eclipseNumber + " elemStrg:  " + elementLine);
                // The elements file is opened on first need; an empty line for this number leaves
                // the method with initialized false and no calculation thread started.
                if (BesselElementsFile.filePath.equals("")) {
                    BesselElementsFile.initialize(serviceContext);
                }
                elementLine = BesselElementsFile.readLineAt(eclipseNumber);
                if (elementLine.equals("")) return;
                calculator.elementLine = elementLine;
            }
            eclipseID = calculator.elementLine.substring(0, 22);
            epochKey = (long) EphemerisBody.parseEpoch(calculator.elementLine);
        }

        // import or compute new delta T's if not done yet for this eclipse and time
        SharedPreferences settings = activity.getSharedPreferences(EclipseService.settingsName, 0);
        // Deltas saved for this epoch replace the current ones when stored deltas were requested;
        // useStoredDeltas then turns false, so computeEclipse writes these into the ephemeris
        // instead of reading its own.
        if (useStoredDeltas && settings.getBoolean("newDeltaT" + epochKey, false)) {
            deltaT = settings.getFloat("deltaT" + epochKey, (float) JulianDateUtils.estimateDeltaT(EclipseService.currentJd));
            deltaUTC = settings.getFloat("deltaUTC" + epochKey, (float) JulianDateUtils.getDeltaT(EclipseService.currentJd));
            useStoredDeltas = false;
        }

        try {
            Log.d(logTag, String.format(Locale.US, "initEclipse %s #%d Coord %+.3f deg %+.3f deg",
                    eclipseID, eclipseNumber, observer.getLatitude(), observer.getLongitude()));
        } catch (Exception ex) { }

        // With GPS in use the observer is replaced from the last known fix. During simulation its
        // time is shifted by the offset in ms, e.g. 0.5 days adds 43,200,000 ms.
        if (useGpsPosition) {
            observer = LocationUtils.updateFromLastKnown(locationService,observer);
            if (simulationOffset != 0) {
                observer.location.setTime((long) (observer.location.getTime() + simulationOffset * 86400 * 1000));
            }
            locationSet = true;
        }

        // The calculation runs off the calling thread; initialized and message 1 signal its end.
        Thread initThread = new Thread(calcRunnable);
        initThread.start();
    }

    /**
     * Creates a new engine on each call; the init callback hands its work to another thread, which
     * sets ttsLocale or falls back to the default locale when that language lacks data or support,
     * then sets ttsReady. An exception while starting is dropped.
     */
    public static void initTts() {

        try {
            Log.d(logTag,"EclipseService try initTTS: " + ttsLocale.getDisplayLanguage());
            tts = new TextToSpeech(serviceContext, new TextToSpeech.OnInitListener() {
                public void onInit(final int status) {
                    Thread th = new Thread(new Runnable(){
                        public void run() {
                            if (status == TextToSpeech.SUCCESS) {
                                int result = tts.setLanguage(ttsLocale);
                                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                    try {
                                        Log.d(logTag, "Language " + ttsLocale.getLanguage() + " is not supported, switch to default language: " + Locale.getDefault().getLanguage() + " Result " + result);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    tts.setLanguage(Locale.getDefault());
                                }
                                Log.d(logTag, "TTS ready: " + tts.getLanguage() + ", TTS-Status: " + ((status == TextToSpeech.SUCCESS) ? "OK" :  status));
                                ttsReady = true;
                            } else {
                                Log.d(logTag, "TTS Initilization Failed! TTS-Status: " + status);
                                ttsReady = false;
                            }
                        }
                    });
                    th.start();
                }
            });
        } catch (Exception ex) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d(logTag,"Service GPS onStatusChanged " +  provider+ " [" + status + "]");
    }

    TimerTask pollTask; // calls onTimerTick periodically

    Timer timer = null;
    public static int timerPeriod = 250; // timer period in ms

    /**
     * A running timer is left as it is. Otherwise the task runs at once and then every timerPeriod
     * ms at a fixed rate on the timer's own thread.
     */
    protected void startTimer() {
        if (timerRunning) {
            Log.d(logTag,"    timer already running, no restart");
            return;
        }
        timer = new Timer("EclipseServiceTimer");
        timerRunning = true;
        pollTask = new TimerTask() {
            public void run() {
                onTimerTick();
            }
        };
        timer.scheduleAtFixedRate(pollTask, 0, timerPeriod);
    }

    /**
     * timer and pollTask are dereferenced, so startTimer must have run before.
     */
    protected void stopTimer() {
        timer.cancel();
        timer.purge();
        pollTask.cancel();
        timerRunning = false;
    }

    /**
     * run calls this whenever soundResId is 0 or above: a non-zero id plays that raw resource
     * through MediaPlayer.create, 0 plays soundPath as a file. Errors from the file are printed
     * and ignored.
     */
    public void playSound() {
        // if resource is connected, use resource otherwise assumed it is a file name
        if (soundResId != 0) {
            // This player is kept in the field so onDestroy can release it; the file player below
            // is local.
            player = MediaPlayer.create(getBaseContext(), soundResId);
            player.start();
        } else {
            if (!soundPath.equals("")) {
                try {
                    MediaPlayer mp = new MediaPlayer();
                    mp.setDataSource(soundPath);
                    mp.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    mp.prepare();
                    Log.d(logTag,"Play: " + soundPath);
                }  catch (IllegalArgumentException ex) {
                    ex.printStackTrace();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Switches to the action's language when one is given, starts a new engine when that language
     * is unavailable, then speaks soundPath; QUEUE_FLUSH drops anything still queued.
     */
    public void speakText() {
        try {
            if (languageCode != null && !languageCode.equals("")) {
                Log.d(logTag,"Language = " + languageCode);
                Locale locale = new Locale(languageCode);
                int res = tts.setLanguage(locale);
                if (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED) {
                    initTts();
                }
            }
            tts.speak(soundPath, TextToSpeech.QUEUE_FLUSH,null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new ActionList, then sorts it and positions it at the current time. Each warning
     * before C1 is always added; before C2 to C4 only when the previous contact lies earlier than
     * the warning by a margin of about 0.6 s, so no warning comes before the contact preceding it.
     */
    public void buildActionsList() {
        // Set first so the timer thread skips checkActionsList until the new list is sorted and
        // positioned.
        buildingActions = true;
        Log.d(logTag, "**** buildActionsList, Emergency: " + emergencyMode + "  loadEventList: " + loadEventList);
        actionsList = new ActionList(simulationOffset,handler);
        for (int contact = 1; contact <= 4; contact++) {   // C1, C2, C3, C4
            // The 5-minute warning sits 0.0034769 days (300.4 s) before the contact; for a later
            // contact it needs the previous one over 0.0041667 days (360 s) earlier, so with C1
            // 300 s before C2 it is left out. Without TTS a play action is added, otherwise spoken
            // text.
            if ((contact == 1) || ((contact > 1) && (contactTimes[contact] - 0.004166666666666667 > contactTimes[contact - 1]))) {
                if (play5min) {
                    if (!ttsReady) {
                        actionsList.addPlayAction(contactTimes[contact] - 0.0034768518518518516, 6, contact);
                    } else {
                        actionsList.addAction(contactTimes[contact] - 0.0034768518518518516, 9, contact, getBaseContext().getString(R.string.fiveMinuteLabel));
                    }
                }
            }
            // Same scheme for the 1-minute warning: 60.4 s lead, previous contact over 61 s
            // earlier.
            if ((contact == 1) || ((contact > 1) && (contactTimes[contact] - 0.0007060185185185185 > contactTimes[contact - 1]))) {
                if (play1min) {
                    if (!ttsReady) {
                        actionsList.addPlayAction(contactTimes[contact] - 0.0006990740740740741, 5, contact);
                    } else {
                        actionsList.addAction(contactTimes[contact] - 0.0006990740740740741, 9, contact, getBaseContext().getString(R.string.oneMinuteLabel));
                    }
                }
            }
            // 30-second warning: 30.4 s lead, previous contact over 31 s earlier.
            if ((contact == 1) || ((contact > 1) && (contactTimes[contact] - 0.0003587962962962963 > contactTimes[contact - 1]))) {
                if (play30sec) {
                    if (!ttsReady) {
                        actionsList.addPlayAction(contactTimes[contact] - 0.00035185185185185184, 4, contact);
                    } else {
                        actionsList.addAction(contactTimes[contact] - 0.00035185185185185184, 9, contact, getBaseContext().getString(R.string.thirtySecLabel));
                    }
                }
            }
            // With TTS, "10" is spoken 10.4 s before the contact and each following number 1 s
            // later, down to "1" at 1.4 s; without TTS one play action at 10.4 s. The previous
            // contact must be over 11 s earlier.
            if ((contact == 1) || ((contact > 1) && (contactTimes[contact] - 0.0001273148148148148 > contactTimes[contact - 1]))) {
                if (playCountdown) {
                    if (!ttsReady) {
                        actionsList.addPlayAction(contactTimes[contact] - 0.00012037037037037037, 1, contact);
                    } else {
                        actionsList.addAction(contactTimes[contact] - 0.00012037037037037037, 9, contact, "10");
                        actionsList.addAction(contactTimes[contact] - 0.0001087962962962963, 9, contact, "9");
                        actionsList.addAction(contactTimes[contact] - 9.722222222222223e-05, 9, contact, "8");
                        actionsList.addAction(contactTimes[contact] - 8.564814814814816e-05, 9, contact, "7");
                        actionsList.addAction(contactTimes[contact] - 7.407407407407407e-05, 9, contact, "6");
                        actionsList.addAction(contactTimes[contact] - 6.25e-05, 9, contact, "5");
                        actionsList.addAction(contactTimes[contact] - 5.092592592592593e-05, 9, contact, "4");
                        actionsList.addAction(contactTimes[contact] - 3.935185185185185e-05, 9, contact, "3");
                        actionsList.addAction(contactTimes[contact] - 2.7777777777777776e-05, 9, contact, "2");
                        actionsList.addAction(contactTimes[contact] - 1.6203703703703704e-05, 9, contact, "1");
                    }
                }
            }
        }
        // The mid announcement comes 1.4 s before contactTimes[0]. For eclipseType above 1 it
        // needs C3 - C2 over 25 s with the countdown or 8 s without; otherwise type 1 needs C4 -
        // C1 over the same limit.
        if (playMid) {
            if ((calculator.eclipseType > 1) && (contactTimes[3] - contactTimes[2] > (playCountdown ? 0.00028935185185185184 : 9.259259259259259e-05))) {
                actionsList.addAction(contactTimes[0] - 1.6203703703703704e-05, 9, 0, getBaseContext().getString(R.string.midLabel));
            }  else {
                // partial eclipse: mid announcement only if C4 - C1 is long enough
                if (calculator.eclipseType == 1 &&
                    (contactTimes[4] - contactTimes[1] > (playCountdown ? 0.00028935185185185184 : 9.259259259259259e-05)))
                {
                    actionsList.addAction(contactTimes[0] - 1.6203703703703704e-05, 9, 0, getBaseContext().getString(R.string.midLabel));
                }
            }
        }
        // For eclipseType above 2 the third-contact label is spoken 5 s after C3.
        if (calculator.eclipseType > 2) {
            actionsList.addAction(contactTimes[3] + 5.787037037037037e-05, 9, 3, getBaseContext().getString(R.string.thirdContactLabel));
        }

        // Rise and set times are added as type 11 entries with their local time in the label;
        // executeAction handles them through its default case.
        if (Local_Circumstances.showExtraDetails && !emergencyMode) {
            actionsList.addAction(PassSolver.riseJd,11,-1,getString(R.string.riseLabel) + ": " + JulianDateUtils.formatTimeShort(PassSolver.riseJd-deltaUTC,timeZone));
            actionsList.addAction(PassSolver.setJd,11,-1,getString(R.string.setLabel) + ": " + JulianDateUtils.formatTimeShort(PassSolver.setJd-deltaUTC,timeZone));
            // The alternate rise and set times are added only when PassSolver.status exceeds 1.
            if (PassSolver.status>1) {
                actionsList.addAction(PassSolver.riseJdAlt, 11, -1, getString(R.string.riseAltLabel) + ": " + JulianDateUtils.formatTimeShort(PassSolver.riseJdAlt - deltaUTC, timeZone));
                actionsList.addAction(PassSolver.setJdAlt, 11, -1, getString(R.string.setAltLabel) + ": " + JulianDateUtils.formatTimeShort(PassSolver.setJdAlt - deltaUTC, timeZone));
            }
        }

        // File actions are added to the computed ones; by the order of the assignments below, the
        // script list wins over the emergency list, which wins over the event list.
        if (loadEventList || emergencyMode || loadScriptList) {
            Log.d(logTag, "Start loadEventList, checkSd before in setFileNames");
            setFileNames();
            Log.d(logTag, "buildActionsList .eventListFileName: " + eventListFileName);
            String readFileName = eventListFileName;
            if (EclipseService.emergencyMode) readFileName = emergencyListFileName;
            if (EclipseService.loadScriptList) readFileName = EclipseService.secondEmergencyFileName();
            Log.d(logTag, "buildActionsList, loading:\n  " + readFileName);
            String errStr = actionsList.readActionsFile(readFileName);
            // readActionsFile returns error text; any non-blank text is sent to the handler as
            // message 2.
            if (!errStr.replace("\n","").trim().equals("")) {
                Log.d(logTag, "buildActionsList: csv errors:\n" + errStr);
                Message msg = new Message();    // highlight problems in contact screen
                msg.what = 2;   // command message type
                msg.obj = "CSV errors:\n" + errStr;
                if (handler != null) handler.sendMessage(msg);
            }
        }

        try {
            if (actionsList.hasEarlyEvent)
                initTts(); // new TTS for early actions
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The index is positioned only after sorting, and building is flagged as finished after
        // that.
        actionsList.sortActions();
        resetActionsIndex();

        Log.d(logTag, "buildActionsList finished, photoCounter: " + actionsList.photoCount);
        buildingActions = false;
        // Scheduled photos need the camera permission, which is requested through the activity
        // when missing.
        if (actionsList.photoCount > 0) {
            if (!PermissionUtils.hasCameraPermission(EclipseService.activity)) {
                PermissionUtils.requestCameraPermission(EclipseService.activity, true);
            }
        }
        if (actionsList.irSent) {
            infraredCheck();
        }
    }

    /**
     * Only writes a logcat line.
     */
    public void infraredCheck() {
        Log.d(logTag,"EclipseService infraredCheck, ircommands");
    }

    /**
     * serviceContext must be set before setFileNames. loadLocation assigns locationService and
     * reads useGPSPosition before the updates are requested.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(logTag, "*    Service onCreate, service running: " + serviceRunning + " ***************");
        // rebuildActions casts this field back to the service, so it is set before loadSettings
        // starts the first calculation.
        serviceContext = this;
        setFileNames(); // with serviceContext available for first call
        if (!serviceRunning) {
            serviceRunning = true;
        }
        // Provides the LocationManager and useGpsPosition that the update request below needs.
        loadLocation();

        if (locationService != null ) {
            if (useGpsPosition) {
                try {
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    // Fine updates every 5000 ms or 10 m from the best enabled provider; a
                    // RuntimeException from the request is only logged.
                    locationService.requestLocationUpdates(locationService.getBestProvider(criteria, true), minTime, minDistance,this);
                }
                catch (RuntimeException e){
                    Log.d(logTag,"Service onCreate, Error: No geoLocation service!");
                }
            }
        }
        // loadSettings ends in initEclipse, so the first calculation starts here.
        loadSettings();
        if (notificationTitle.equals("")) notificationTitle = getString(R.string.defaultTitle);
        if (notificationText.equals("")) notificationText = getString(R.string.defaultText);
        Log.d(logTag, "Service onCreate post notification, showNotification: " + showNotification);
        if (showNotification) postNotification();
        // The timer starts with this empty list until buildActionsList replaces it.
        actionsList = new ActionList(simulationOffset,handler);
        startTimer();
    }

    /**
     * Per-epoch deltas are used when their flag is set for the current ephemeris; otherwise, or on
     * any exception such as a null calculator, the global keys are read. Missing values default to
     * estimates for currentJd.
     */
    public void loadDeltas() {
        SharedPreferences settings = getSharedPreferences(settingsName, 0);
        try {
            if (calculator.ephemeris != null && settings.getBoolean("newDeltaT" + (long) calculator.ephemeris.epoch, false)) {
                deltaT = settings.getFloat("deltaT" + (long) calculator.ephemeris.epoch, (float) JulianDateUtils.estimateDeltaT(currentJd));
                deltaUTC = settings.getFloat("deltaUTC" + (long) calculator.ephemeris.epoch, (float) JulianDateUtils.getDeltaT(currentJd));
            } else {
                deltaT = settings.getFloat("deltaT", (float) JulianDateUtils.estimateDeltaT(currentJd));
                deltaUTC = settings.getFloat("deltaUTC", (float) JulianDateUtils.getDeltaT(currentJd));
            }
        } catch (Exception ex) {
            deltaT = settings.getFloat("deltaT", (float) JulianDateUtils.estimateDeltaT(currentJd));
            deltaUTC = settings.getFloat("deltaUTC", (float) JulianDateUtils.getDeltaT(currentJd));
        }
    }

    public void loadSettings() {
        SharedPreferences settings = getSharedPreferences(settingsName, 0);
        // A new calculator is made only when none exists or it holds a different eclipse.
        if (calculator == null || calculator.getEclipseNumber() != eclipseNumber) {
            calculator = new EclipseCalculator(eclipseNumber);
        }
        // deltaUTC is added only after loadDeltas, which uses currentJd for its defaults.
        currentJd = JulianDateUtils.getCurrentJulianDay();
        loadDeltas();
        currentJd += deltaUTC;
        // A non-empty element line gets deltaT appended in seconds with two decimals, e.g. 0.0008
        // days gives ",69.12".
        if (!calculator.elementLine.equals("")) {
            calculator.elementLine = calculator.elementLine + String.format(Locale.US, ",%.2f", deltaT * 86400.0);
        }
        clockCorrection = settings.getFloat("clockCorrection", 0f);
        clockCorrExpires = settings.getFloat("clockCorrExpires", 0f);
        // A stored correction whose expiry is earlier than now minus the zone shift is dropped;
        // onLocationChanged sets the expiry 1.5 days past that same value.
        if (clockCorrection != 0 && clockCorrExpires < JulianDateUtils.getCurrentJulianDay() - timeZone / 24.0) {
            clockCorrection = 0;
            clockCorrExpires = 0;
            Log.d(logTag, "clockCorrection set to 0 because expired");
        }
        playCountdown = settings.getBoolean("playCountdown", true);
        play30sec = settings.getBoolean("play30sec", true);
        play1min = settings.getBoolean("play1min", true);
        play5min = settings.getBoolean("play5min", true);
        playMid = settings.getBoolean("playMid", true);
        // Event lists are disabled when the package name contains "free".
        AppOptions.eventListAllowed = !getPackageName().contains("free");
        if (AppOptions.eventListAllowed) {
            loadEventList = settings.getBoolean("loadEventList", true);
        } else {
            loadEventList = false;
        }
        showNotification = settings.getBoolean("showNotification", showNotification);
        timeZone = settings.getFloat("timeZone", (float) JulianDateUtils.getZoneOffset());
        EclipseFlight.enabled = settings.getBoolean("eFlightMode", false);
        EclipseFlight.setMetric(settings.getBoolean("metricUnits", EclipseFlight.metric));
        // Manual contact times count only in flight mode; they are stored as raw long bits so each
        // double comes back exactly, with the current value as default.
        if ((EclipseFlight.manualTimes = settings.getBoolean("manualTimes", false)) && EclipseFlight.enabled) {
            try {
                contactTimes[1] = Double.longBitsToDouble(settings.getLong("timeC1", Double.doubleToRawLongBits(contactTimes[1])));
                contactTimes[2] = Double.longBitsToDouble(settings.getLong("timeC2", Double.doubleToRawLongBits(contactTimes[2])));
                contactTimes[3] = Double.longBitsToDouble(settings.getLong("timeC3", Double.doubleToRawLongBits(contactTimes[3])));
                contactTimes[4] = Double.longBitsToDouble(settings.getLong("timeC4", Double.doubleToRawLongBits(contactTimes[4])));
                // Mid is halfway between C2 and C3.
                contactTimes[0] = (contactTimes[2] + contactTimes[3]) / 2.0;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        showPhotos = settings.getBoolean("showPhotos", true);
        showLastEvents = settings.getBoolean("showLastEvents", true);
        logPhotos = settings.getBoolean("logPhotos", logPhotos);
        logLocation = settings.getBoolean("logLocation", logLocation);
        logBrightness = settings.getBoolean("logBrightness", logBrightness);
        logPressure = settings.getBoolean("logPressure", logPressure);
        // Read a second time: without a saved value it now defaults to true only when the event
        // list file exists and the earlier value was true.
        loadEventList = settings.getBoolean("loadEventList", FileUtils.fileExists(eventListFileName) && loadEventList);
        eventListFileName = settings.getString("EventListFileName", eventListFileName);
        emergencyListFileName = settings.getString("emergencyListFileName", emergencyListFileName);
        logFileName = settings.getString("logFileName", logFileName);
        InfraredTransmitter.commandsFilePath = settings.getString("ircommandsName", InfraredTransmitter.commandsFilePath);
        // loadLocation runs before initEclipse so the calculation uses the configured observer;
        // initEclipse(false) writes the loaded deltas into the ephemeris.
        loadLocation();
        initEclipse(false);
    }

    /**
     * Tries the last known fix when GPS is in use, then the saved location with resource defaults,
     * then fixed coordinates for St. Louis.
     */
    public void loadLocation() {

        locationService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        SharedPreferences settings = getSharedPreferences(settingsName, 0);

        syncToGps = settings.getBoolean("syncToGPS", false);
        gpsErrorMillis = settings.getLong("gpsERROR",gpsErrorMillis);
        useGpsPosition = settings.getBoolean("useGPSPosition", true);
        if (useGpsPosition && locationService != null) {
            locationSet = true;
            observer = LocationUtils.getLastKnown(locationService);
        }
        if (!useGpsPosition || !observer.isValid()) {
            observer = new GeoCoordinate(
                    settings.getFloat("geoLocation.lat", Float.parseFloat(getString(R.string.defaultLatitude))),
                    settings.getFloat("geoLocation.long", Float.parseFloat(getString(R.string.defaultLongitude))),
                    settings.getFloat("geoLocation.alt", 0f),
                    settings.getFloat("geoLocation.bearing", 0f),
                    settings.getFloat("geoLocation.speed", 0f),
                    settings.getString("geoLocation.name", getString(R.string.defaultLocationName)));
        }

        if (!observer.isValid()) {
            observer = new GeoCoordinate(38.627, -90.1994, "St. Louis, USA");
        }
        // Stamping the observer with now makes onLocationChanged treat it as fresh for 10 s.
        observer.location.setTime(System.currentTimeMillis());
    }

    /**
     * Runs buildActionsList on the service held in serviceContext; any failure, such as no service
     * yet, is dropped.
     */
    public static void rebuildActions() {
        try {
            ((EclipseService) serviceContext).buildActionsList();
        } catch (Exception ex) {}
    }

    @Override
    public void onDestroy() {
        // The timer stops first, so no action starts while the player, speech engine and location
        // updates are released.
        stopTimer();
        try {
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        serviceRunning = false;
        if (locationService != null) {
            try {
                locationService.removeUpdates(this);
            } catch (Exception ex) { }
        }
        // Cancels all of the app's notifications after the service state is cleared.
        removeNotification();
        Log.d(logTag, "********  Service onDestroy  ************");
        super.onDestroy();
        Log.d(logTag,"");
    }

    @Override
    public void onLocationChanged(android.location.Location location) {
        // Only an observer named "gps" syncs the clock: a fix stamped 500 ms ahead of the device
        // with gpsErrorMillis 0 gives 500 / 86,400,000 = 5.8e-6 days.
        if ("gps".equals(observer.getName())) {
            if (syncToGps) {
                long predictTimeDiff = location.getTime() + gpsErrorMillis - System.currentTimeMillis();
                clockCorrection = predictTimeDiff / 864e5;
                // The correction expires 1.5 days after the current day minus the zone shift, the
                // same expression loadSettings tests.
                clockCorrExpires = JulianDateUtils.getCurrentJulianDay() - timeZone / 24 + 1.5;
                locationSet = true;
            }
        }
        // A fix triggers a full recalculation only when the observer's stamp is over 10 s old; the
        // stamp is not set here, but initEclipse replaces the observer from the last known fix.
        if (useGpsPosition) {
            double gapMillis = System.currentTimeMillis() - observer.location.getTime();
            if (gapMillis > staleMillis) {
                if (logLocation) writeLog(String.format(Locale.US,"Location; %.6f; %.6f deg;%s", location.getLatitude(), location.getLongitude(),location.getProvider()));
                Log.d(logTag,"GPS loc change commit: " + String.format(Locale.US,"%+7.4f %7.4f deg", location.getLatitude(), location.getLongitude()));
                initEclipse(false);
            }
        }
        Log.d(logTag,"Service.onLocCh: " + String.format(Locale.US,"%+7.4f %7.4f deg %s", location.getLatitude(), location.getLongitude(),location.getProvider()));
        // Every fix restarts the nearest-point search, whether or not a recalculation ran.
        startRecalculation();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onProviderDisabled(String provider) {
        try {
            // On loss of a provider, updates fall back to coarse accuracy with 10 s and 50 m
            // limits; failures are ignored.
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locationService.requestLocationUpdates(locationService.getBestProvider(criteria, true), fallbackMinTime, fallbackMinDistance, this);
            if (logLocation) writeLog("ProviderDisabled: " + provider);
        } catch (RuntimeException e) {
        }
        Log.d(logTag,"Service.onProviderDisabled: " + provider);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onProviderEnabled(String provider) {
        // Restores fine updates every 5 s or 10 m.
        criteria.setAccuracy(android.location.Criteria.ACCURACY_FINE);
        try {
            locationService.requestLocationUpdates(locationService.getBestProvider(criteria, true), minTime, minDistance, this);
            if (logLocation) writeLog("ProviderEnabled: " + provider);
        Log.d(logTag,"Service.onProviderEnabled: " + provider);
        } catch (Exception ex) {ex.printStackTrace();}
    }

    /**
     * Runs on the timer thread. Each action whose time currentJd has passed runs in list order,
     * with currentIndex advanced after each.
     */
    protected void checkActionsList() {
        if (buildingActions) return; // skip while the action list is being rebuilt
        while ((actionsList.currentIndex < actionsList.actions.size()) && (currentJd > actionsList.actions.get(actionsList.currentIndex).time)) {
            try {
                executeAction();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            actionsList.currentIndex++; // a failed action is passed over too
        }
        // An emergency list ends 1.157e-5 days (1 s) after its latest action time; the regular
        // list is then rebuilt and message 7 sent.
        if ((emergencyMode) && (currentJd > actionsList.maxTime + 1.1574074074074073e-05) && !buildingActions) {
            EclipseService.emergencyMode = false;
            loadScriptList = false;
            Log.d(logTag,"Service checkActionsList: Emergency list finished, load regular list, actionsList.maxJD = " + JulianDateUtils.formatDateTime(actionsList.maxTime,timeZone));
            rebuildActions();
            sendMessage(7);
        }
    }

    /**
     * Dispatches on the type of the action at currentIndex; other types do nothing.
     */
    protected void executeAction() {
        String actionArg = actionsList.actions.get(actionsList.currentIndex).param;
        switch (actionsList.actions.get(actionsList.currentIndex).type) {

            case 9: // speak text
                // Speech and sound run on new threads with this instance as the Runnable; their
                // parameters travel through static fields that run reads once its thread starts.
                // -1 selects speech.
                soundResId = -1;
                soundPath = actionArg;
                languageCode = actionsList.actions.get(actionsList.currentIndex).extra;
                Thread speakerThread = new Thread(this);
                speakerThread.start();
                break;

            case 10: // play sound file
                soundResId = 0;
                soundPath = actionArg;
                Thread mediaThread = new Thread(this);
                mediaThread.start();
                break;

            case 14: // launch application
                // The launch result is written to the log file and to logcat.
                boolean found = SystemUtils.launchAppByName(actionArg,this);
                writeLog("Launch Application:  " + actionArg + ", found: " + found);
                Log.d(logTag, "Launch Application:  " + actionArg + " , found: " + found);
                break;

            case 17: // log
                // PARAMETERS writes two lines: observer name, coordinates and provider, then zone,
                // clock correction in seconds and any simulation shift.
                if (actionArg.toUpperCase().equals("PARAMETERS")) {
                    try {
                    logLine = "LOG;" + "Location: " + observer.getName()
                            + String.format(Locale.US,", Lat %+7.4f deg, Lon %7.4f deg", observer.getLatitude(), observer.getLongitude());
                        if (!observer.location.getProvider().trim().equals("")) {
                            logLine += ", Provider: " + observer.location.getProvider();
                        }
                        writeLog(logLine);
                        // Days become seconds here: clockCorrection 5.8e-6 gives "+0.5 s".
                        logLine = String.format(Locale.US,"LOG;TimeZone = UTC%+4.2f hours",timeZone) +
                                String.format(Locale.US,", Clock correction = %+1.1f s", clockCorrection * 24*3600);
                        // The zone is already in this line, so writeLog adds no separate zone
                        // line.
                        lastLoggedTimeZone = timeZone;
                        if (simulationOffset != 0) {
                            logLine += String.format(Locale.US,", Simulation shift = %+1.0f s", simulationOffset * 24*3600);
                        }
                        writeLog(logLine);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (actionArg.toUpperCase().equals("TIMES")) {
                    try {
                        logLine = "LOG;";
                        // TIMES lists mid and C1 to C4 in local time, each with deltaUTC removed.
                        for (int c=0; c < 5; c++) {
                            // EclipseFinder.noContact marks a contact time that does not exist; such
                            // entries are left out.
                            if (contactTimes[c] != EclipseFinder.noContact) {
                                if (c > 0) logLine += "C" + c + ": "; else logLine += "Mid: ";
                                logLine += JulianDateUtils.formatTimeDecimals(contactTimes[c] - deltaUTC, timeZone,1) + "; ";
                            }
                        }
                        writeLog(logLine.trim());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    writeLog("LOG;" + actionArg);
                }
                break;

            case 20: // clear contact events
                actionsList.clearContact(actionArg);
                writeLog("Clear Contact events: " + actionArg);
                // The list changed, so the index is re-positioned and the handler is told with
                // message 1. One step back, so that the loop's step lands on that action.
                resetActionsIndex();
                actionsList.currentIndex--;
                sendMessage(1);
                break;

            case 19: // leave emergency mode for regular action list
                writeLog("RETURN from emergency script" + (loadScriptList ? " 2" : ""));
                EclipseService.emergencyMode = false;
                loadScriptList = false;
                Log.d(logTag,"Service checkActionsList: Emergency list aborted, load regular list");
                rebuildActions();
                actionsList.currentIndex--; // the loop's step lands on the new list's first pending action
                sendMessage(7);
                break;

            default:
                break;
        }
    }

    @Override
    public void run() {
        Log.d(logTag,"Run sound: " + soundResId + ", " + soundPath);

        // -1 means speech; 0 and positive ids mean playback.
        if (soundResId >= 0) {
            playSound();
        } else {
            speakText();
        }
    }

    protected void onTimerTick() {
        // The time is refreshed first, and both contact logging and the action check use this
        // value.
        currentJd = currentTime();
        if (logLocation) {
            logContacts();
        }
        checkActionsList(); // run next actions when jd has reached next scheduled jd
    }
}
