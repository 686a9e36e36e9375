/*
 * Runs the screen where the user plans an eclipse observed from a moving aircraft, either as three
 * timed waypoints (flight start, totality start, flight end) plus speed, bearing and duration, or
 * as hand-entered contact times C1 to C4. onCreate copies the service's contact times, restores
 * saved flight data when it belongs to another eclipse, and fills unset waypoints with the
 * observer's location. Buttons open date or map pickers with request codes. onActivityResult
 * writes each result into the static EclipseFlight fields, recomputes leg speed and bearing,
 * reruns the contact iteration and redraws. OK saves everything to preferences and returns
 * RESULT_OK. GPS updates requested in onResume and removed in onPause keep currentLocation for the
 * "use last position" choice.
 */
package com.lanmevex;

import app.actions.EclipseActivity;
import app.actions.EclipseService;
import app.ar.DateInputBase;
import app.ar.LocationInputActivity;
import app.astro.EclipseFlight;
import app.astro2.AstronomyMath;
import app.astro2.GeoCoordinate;
import app.astro2.JulianDateUtils;
import app.astro2.LocationUtils;
import app.astro2.SystemUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eclipsedroidfree.R;

import java.util.Locale;

import sylelor.eclipse_utils.Local_Circumstances;
import sylelor.eclipse_utils.Location_Input_Map;

public class Eflight_Input extends Activity implements LocationListener {

    /**
     * Unit labels are static so the static formatters can use them. They stay null until
     * setMetricUnits runs in onCreate.
     */
    public static String speedUnit;
    public static String altitudeUnit;
    public static String distanceUnit;
    /**
     * Offset in hours used for every displayed time. It starts from EclipseService.timeZone, each
     * date dialog result replaces it, and it is written back to the service only on OK.
     */
    public static double utcOffset;

    /**
     * Index 0 holds mid-eclipse and indices 1 to 4 hold C1 to C4. Values include
     * EclipseService.deltaUTC, which is added on input and subtracted for display.
     */
    public static double[] eventTimes = new double[8];
    protected LocationManager locationManager; // Get Locations from Providers (GPS')
    /**
     * Holds the observer's location until the first GPS fix arrives. After that onLocationChanged
     * replaces it with each new fix.
     */
    protected Location currentLocation = EclipseService.observer.copyLocation(); // The position based on the GPS providers

    protected Criteria criteria = new Criteria();
    /**
     * Both limits are passed to requestLocationUpdates in onResume and onProviderEnabled.
     */
    protected int minTime = 5000; // minimum time interval between GPS readings:  5 sec.
    protected int minDistance = 50; // minimum distance between GPS readings: 50 m

    /**
     * Gives start the bearing and average speed needed to reach end by end's timestamp. Speed is
     * in m/s: metres × 1000 / milliseconds. For example, 90000 m over 1800000 ms gives 50 m/s.
     * Equal timestamps make the division yield infinity or NaN. An end earlier than the start
     * gives a negative speed, which updateDisplay shows in red for the start waypoint. A null end
     * clears both values so the formatters omit them, and a null start changes nothing.
     */
    protected void updateBearingAndSpeed(Location start, Location end) {
        if (start != null) {
            if (end != null) {
                // calculate bearing and speed from current position to next
                start.setBearing(start.bearingTo(end));
                start.setSpeed((float) (start.distanceTo(end) * 1000.0 / (end.getTime() - start.getTime())));
            } else {
                start.removeBearing();
                start.removeSpeed();
            }
        }
    }
    
    /**
     * Reads EclipseFlight.metric back after setMetric instead of using the argument. The checkbox
     * is synced so that both call paths (onCreate and the checkbox itself) leave it consistent.
     */
    protected void setMetricUnits(boolean isMetric) {
    	EclipseFlight.setMetric(isMetric);
    	if (EclipseFlight.metric) {
    		speedUnit = getString(R.string.UnitKMH);
            altitudeUnit = getString(R.string.UnitM);
            distanceUnit = getString(R.string.UnitKM);
    	} else {
    		speedUnit = getString(R.string.UnitKT);
            altitudeUnit = getString(R.string.UnitFT);
            distanceUnit = getString(R.string.UnitNM);
    	}
    	((CheckBox) findViewById(R.id.metricUnits)).setChecked(isMetric);
    }
    
    RelativeLayout locationsLayout;
    RelativeLayout manualTimesLayout;
    RadioButton locationsRadio;
    RadioButton manualTimesRadio;

    EditText speedField;
    EditText bearingField;
    EditText durationField;
    CheckBox useGpsCheck;
    CheckBox inProgressCheck;

    /**
     * Any picker result, field edit or toggle sets this. onCreate clears it after its own radio
     * onClick call. It decides whether confirmQuit asks before discarding, whether onBackPressed
     * takes the in-progress checkbox, and whether OK resets EclipseFlight.eclipseNr.
     */
    private boolean modified = false;

    /**
     * Request codes 1 to 4 set contact times C1 to C4 by hand. Codes 11, 12 and 14 pick the start,
     * totality-start and end positions, and 21, 22 and 24 set those waypoints' times. A cancelled
     * dialog or map changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // modified is set before the switch, so any RESULT_OK marks the screen changed, even with
        // an unmatched request code.
        if (resultCode != RESULT_OK)
            return;
        modified = true;
        switch (requestCode) {
        case 1:
            // The dialog's offset becomes the display offset for all times. Adding deltaUTC puts
            // the chosen time on the same scale as the copied contact times.
            utcOffset = DateInputBase.getUtcOffset();
            eventTimes[1] = DateInputBase.getDateTime() + EclipseService.deltaUTC;

            updateDisplay();
            modified = true;
            return;
        case 2:
            utcOffset = DateInputBase.getUtcOffset();
            eventTimes[2] = DateInputBase.getDateTime() + EclipseService.deltaUTC;

            updateDisplay();
            modified = true;
            return;
        case 3:
            utcOffset = DateInputBase.getUtcOffset();
            eventTimes[3] = DateInputBase.getDateTime() + EclipseService.deltaUTC;

            updateDisplay();
            modified = true;
            return;
        case 4:
            utcOffset = DateInputBase.getUtcOffset();
            eventTimes[4] = DateInputBase.getDateTime() + EclipseService.deltaUTC;

            updateDisplay();
            modified = true;
            return;
        case 11: // Nr 1
            // The GPS checkbox follows whatever the map picker chose for "use last position".
            useGpsCheck.setChecked(LocationInputActivity.useLastPosition);
            if (LocationInputActivity.useLastPosition) {
                // A copy of the fix becomes the start, so no other waypoint shares its object.
                EclipseFlight.startLocation = new Location(currentLocation);
            } else {
                // Edits the existing start object in place and keeps its time. Setting the
                // provider to "gps" lifts it out of the "void" state that updateDisplay skips.
                EclipseFlight.startLocation.setProvider("gps");
                EclipseFlight.startLocation.setLatitude(LocationInputActivity.currentLocation.getLatitude());
                EclipseFlight.startLocation.setLongitude(LocationInputActivity.currentLocation.getLongitude());
                EclipseFlight.startLocation.setAltitude(LocationInputActivity.currentLocation.getAltitude());
                updateBearingAndSpeed(EclipseFlight.startLocation, EclipseFlight.totalityStart);
            }
            // Recomputes c1Location and c1Times from the start waypoint. The argument 1 selects
            // contact C1.
            EclipseFlight.iterateEclipseTime(EclipseFlight.startLocation, EclipseFlight.c1Location, 1, EclipseFlight.c1Times, EclipseService.eclipseNumber);

            updateDisplay();
            modified = true;
            return;
        case 12: // Nr 2
            useGpsCheck.setChecked(LocationInputActivity.useLastPosition);
            if (LocationInputActivity.useLastPosition) {
                // The copy of the latest fix replaces the totality-start object.
                EclipseFlight.totalityStart = new Location(currentLocation);
            } else {
                EclipseFlight.totalityStart.setProvider("gps");
                EclipseFlight.totalityStart.setLatitude(LocationInputActivity.currentLocation.getLatitude());
                EclipseFlight.totalityStart.setLongitude(LocationInputActivity.currentLocation.getLongitude());
                EclipseFlight.totalityStart.setAltitude(LocationInputActivity.currentLocation.getAltitude());
                updateBearingAndSpeed(EclipseFlight.startLocation, EclipseFlight.totalityStart);
                // Moving totality start also refreshes speed and bearing on the last leg, from
                // totalityEnd to endLocation.
                updateBearingAndSpeed(EclipseFlight.totalityEnd, EclipseFlight.endLocation);
            }
            // applyInputs rereads the three fields, reruns C1 and C2/C3 and redraws, so no
            // separate updateDisplay call is needed.
            applyInputs();

            modified = true;
            return;
        case 14: // Nr 4
            useGpsCheck.setChecked(LocationInputActivity.useLastPosition);
            if (LocationInputActivity.useLastPosition) {
                EclipseFlight.endLocation = new Location(currentLocation);
            } else {
                EclipseFlight.endLocation.setProvider("gps");
                EclipseFlight.endLocation.setLatitude(LocationInputActivity.currentLocation.getLatitude());
                EclipseFlight.endLocation.setLongitude(LocationInputActivity.currentLocation.getLongitude());
                EclipseFlight.endLocation.setAltitude(LocationInputActivity.currentLocation.getAltitude());
                updateBearingAndSpeed(EclipseFlight.totalityEnd, EclipseFlight.endLocation);
            }
            // C4 is iterated from totalityEnd, not from the end waypoint. In the manual branch,
            // totalityEnd has just received the speed and bearing toward endLocation.
            EclipseFlight.iterateEclipseTime(EclipseFlight.totalityEnd, EclipseFlight.c4Location, 4, EclipseFlight.c4Times, EclipseService.eclipseNumber);

            updateDisplay();
            modified = true;
            return;
        case 21:
            utcOffset = DateInputBase.getUtcOffset();
            // The dialog returns a Julian date-time, which is converted to epoch milliseconds for
            // the Location timestamp. No deltaUTC is added here, unlike the contact times. A new
            // time changes the speed of the first leg.
            EclipseFlight.startLocation.setTime(JulianDateUtils.toEpochMillis(DateInputBase.getDateTime()));
            updateBearingAndSpeed(EclipseFlight.startLocation, EclipseFlight.totalityStart);
            EclipseFlight.iterateEclipseTime(EclipseFlight.startLocation, EclipseFlight.c1Location, 1, EclipseFlight.c1Times, EclipseService.eclipseNumber);

            updateDisplay();
            modified = true;
            return;
        case 22:
            utcOffset = DateInputBase.getUtcOffset();
            // Refreshes speed and bearing on both legs, then reiterates C1 and C4 with them.
            EclipseFlight.totalityStart.setTime(JulianDateUtils.toEpochMillis(DateInputBase.getDateTime()));
            updateBearingAndSpeed(EclipseFlight.startLocation, EclipseFlight.totalityStart);
            updateBearingAndSpeed(EclipseFlight.totalityEnd, EclipseFlight.endLocation);
            EclipseFlight.iterateEclipseTime(EclipseFlight.startLocation, EclipseFlight.c1Location, 1, EclipseFlight.c1Times, EclipseService.eclipseNumber);
            EclipseFlight.iterateEclipseTime(EclipseFlight.totalityEnd, EclipseFlight.c4Location, 4, EclipseFlight.c4Times, EclipseService.eclipseNumber);

            updateDisplay();
            modified = true;
            return;
        case 24:
            utcOffset = DateInputBase.getUtcOffset();
            // Only the last leg's speed and the C4 result depend on the end time.
            EclipseFlight.endLocation.setTime(JulianDateUtils.toEpochMillis(DateInputBase.getDateTime()));
            updateBearingAndSpeed(EclipseFlight.totalityEnd, EclipseFlight.endLocation);
            EclipseFlight.iterateEclipseTime(EclipseFlight.totalityEnd, EclipseFlight.c4Location, 4, EclipseFlight.c4Times, EclipseService.eclipseNumber);

            updateDisplay();
            modified = true;
            return;
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.eflight_input);

        // This manager registers and removes GPS updates in onResume, onPause and
        // onProviderEnabled.
        locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        locationsLayout = (RelativeLayout) findViewById(R.id.lLocations);
        manualTimesLayout = (RelativeLayout) findViewById(R.id.lManualTimes);
        locationsRadio = (RadioButton) findViewById(R.id.rLocations);
        // The two radio buttons show the mode saved in EclipseFlight.manualTimes.
        locationsRadio.setChecked(!EclipseFlight.manualTimes);
        manualTimesRadio = (RadioButton) findViewById(R.id.rManualTimes);
        manualTimesRadio.setChecked(EclipseFlight.manualTimes);
        speedField = (EditText) findViewById(R.id.editSpd2);
        bearingField = (EditText) findViewById(R.id.editBrg2);
        durationField = (EditText) findViewById(R.id.editT3);
        useGpsCheck = (CheckBox) findViewById(R.id.useGPSChk);
        useGpsCheck.setChecked(EclipseService.useGpsPosition);
        inProgressCheck = (CheckBox) findViewById(R.id.tr_inProgress);
        inProgressCheck.setChecked(EclipseFlight.forceTotRun);

        utcOffset = EclipseService.timeZone;

        // take over event locations / times from current eclipse
        double[] contactTimes = EclipseService.contactTimes;
        // Works on a copy, so manual edits reach EclipseService.contactTimes only on OK, which
        // copies indices 0 to 4 back. A source array longer than 8 would make arraycopy throw.
        System.arraycopy(contactTimes, 0, eventTimes, 0, contactTimes.length);

        // Saved flight data is loaded only when the in-memory data belongs to a different eclipse.
        // Otherwise the static state from an earlier visit is reused as is.
        if (EclipseFlight.eclipseIndex != EclipseService.eclipseNumber) { /* restore eFlight info from settings */
        	EclipseFlight.loadFromPreferences(getSharedPreferences(EclipseService.settingsName, Context.MODE_PRIVATE), EclipseService.eclipseNumber);
        }
        // A "void" provider marks an unset waypoint. Each null or void waypoint gets the
        // observer's location.
        if (EclipseFlight.startLocation == null || EclipseFlight.startLocation.getProvider().equals("void")) {
			EclipseFlight.startLocation = EclipseService.observer.copyLocation();
 		}
		if (EclipseFlight.totalityStart == null || EclipseFlight.totalityStart.getProvider().equals("void")) {
			EclipseFlight.totalityStart = EclipseService.observer.copyLocation();
 		}
		if (EclipseFlight.endLocation == null || EclipseFlight.endLocation.getProvider().equals("void")) {
			EclipseFlight.endLocation = EclipseService.observer.copyLocation();
 		}
		
        // Units must be set before updateDisplay, which uses speedUnit in the speed label.
        setMetricUnits(EclipseFlight.metric); // display correct units

        updateDisplay();
        
        // Calling onClick sets the same panel visibility as a user tap. That call also sets
        // modified, which is why the next step clears it.
        if (EclipseFlight.manualTimes) {
            onClick(manualTimesRadio);
        } else {
            onClick(locationsRadio);
        }
        
        modified = false;

        // Speed, bearing and duration take effect when their field loses focus. OK rereads them,
        // so a value still being edited when OK is tapped is kept.
        View.OnFocusChangeListener applyOnFocusLoss = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    modified = true;
                    applyInputs();
                }
            }
        };
        
        speedField.setOnFocusChangeListener(applyOnFocusLoss);
        bearingField.setOnFocusChangeListener(applyOnFocusLoss);
        durationField.setOnFocusChangeListener(applyOnFocusLoss);

        // getActionBar can fail when the theme has no action bar. The exception is swallowed and
        // the default colour remains.
        try {
        	getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getInteger(R.integer.actionBarBlue)));
        } catch (Exception ex) {
        	// ignore
        }
    }

    private void applyInputs() {
        // The duration field is in minutes and becomes milliseconds. For eclipse types up to 1 the
        // field holds the full run, so it is halved. For example, 4 minutes gives 240000 ms,
        // stored as 120000 ms, and updateDisplay's division by 30000 shows 4 again.
        double duration = AstronomyMath.parseNumber(durationField.getText().toString());
        EclipseFlight.midToEndMillis = (long) (duration * 60000.0);
        if (EclipseFlight.eclipseType <= 1) {
            EclipseFlight.midToEndMillis /= 2; /* from the unadorned totRun */
        }
        EclipseFlight.totalityStart.setBearing((float) AstronomyMath.parseNumber(bearingField.getText().toString()));
        // Speed is divided by speedFactor so the Location stores it in internal units, not the
        // displayed unit.
        EclipseFlight.totalityStart.setSpeed((float) (AstronomyMath.parseNumber(speedField.getText().toString()) / EclipseFlight.speedFactor));
        // C1 comes from the start waypoint and C2/C3 from totality start. The last leg is
        // recomputed only after updateC2C3 has run.
        EclipseFlight.iterateEclipseTime(EclipseFlight.startLocation, EclipseFlight.c1Location, 1, EclipseFlight.c1Times, EclipseService.eclipseNumber);
        EclipseFlight.updateC2C3(EclipseFlight.totalityStart, EclipseService.eclipseNumber);
        updateBearingAndSpeed(EclipseFlight.totalityEnd, EclipseFlight.endLocation);
        updateDisplay();
    }

    /**
     * Appends only the parts the Location actually has, and returns an empty string if it has
     * none. Altitude keeps its sign and is scaled to the display unit. Bearing is shown in degrees
     * without conversion. The static unit labels must already be set.
     */
    public static String formatSpeedAndBearing(Location location) {
        String text = "";
        if (location.hasAltitude()) {
            text += String.format(EclipseService.ttsLocale, "%+3.0f %s", location.getAltitude() * EclipseFlight.altitudeFactor, altitudeUnit);
        }
        if (location.hasSpeed()) {
            text += String.format(EclipseService.ttsLocale, "  %3.0f %s", location.getSpeed() * EclipseFlight.speedFactor, speedUnit);
        }
        if (location.hasBearing()) {
            text += String.format(EclipseService.ttsLocale, "  %3.0f\u00B0", location.getBearing());
        }
        return text;
    }

    public static String formatLocation(Location loc) {
        GeoCoordinate gLoc = new GeoCoordinate(loc);
        // Clearing the name leaves only the coordinates in the label. The coordinate style is
        // picked by EclipseActivity.dmsMode.
        gLoc.name = "";
        return LocationUtils.formatLocationLabel(gLoc, Local_Circumstances.coordFormatKeysDms[EclipseActivity.dmsMode], false);
    }

    public static String formatLocationDetails(Location loc, Boolean showAll) {
        String text = formatLocation(loc);
        // The newline is added only when a second part will follow. With showAll false, a bearing
        // alone is still appended, but on the same line.
        if (loc.hasAltitude() || loc.hasSpeed() || (loc.hasBearing() && showAll)) {
            text += "\n";
        }
        text += formatSpeedAndBearing(loc);
        return text;
    }

    /**
     * Rebuilds every label, field and warning colour from the current EclipseFlight state and
     * eventTimes. It runs after each change, so it must not change the flight data.
     */
    private void updateDisplay() {

        Resources r = getResources();
        TextView locP1Text = (TextView) findViewById(R.id.textLocP1);
        TextView locP2Text = (TextView) findViewById(R.id.textLocP2);
        TextView locP4Text = (TextView) findViewById(R.id.textLocP4);
        TextView locT1Text = (TextView) findViewById(R.id.textLocT1);
        TextView locT2Text = (TextView) findViewById(R.id.textLocT2);
        TextView locT4Text = (TextView) findViewById(R.id.textLocT4);

        TextView c1Text = (TextView) findViewById(R.id.textC1);
        TextView c2Text = (TextView) findViewById(R.id.textC2);
        TextView c4Text = (TextView) findViewById(R.id.textC4);
                
        if (EclipseFlight.eclipseType <= 1) { /* totRun input for totals */
            // Dividing by 30000 shows the full run length for types up to 1. The replace drops a trailing
            // ".0", so 4.0 shows as 4.
            durationField.setText(String.format(EclipseService.ttsLocale, "%s", EclipseFlight.midToEndMillis / 30000.0).replaceAll("\\.0$", ""));
            ((TextView) findViewById(R.id.textT3)).setText(getString(R.string.DurationTotRun));
        } else {
            // Other types show mid-to-end in minutes. For example, 150000 ms shows as 2.5.
            durationField.setText(String.format(EclipseService.ttsLocale, "%s", EclipseFlight.midToEndMillis / 60000.0).replaceAll("\\.0$", ""));
            ((TextView) findViewById(R.id.textT3)).setText(getString(R.string.MidToEnd));
        }

        // Unset ("void") waypoints keep whatever text their labels already had.
        if (EclipseFlight.startLocation != null && !EclipseFlight.startLocation.getProvider().equals("void")) {
            locT1Text.setText(JulianDateUtils.formatDateTime(JulianDateUtils.fromEpochMillis(EclipseFlight.startLocation.getTime()), utcOffset));
            locP1Text.setText(formatLocationDetails(EclipseFlight.startLocation, true));
        }
        if (EclipseFlight.totalityStart != null && !EclipseFlight.totalityStart.getProvider().equals("void")) {
            locT2Text.setText(JulianDateUtils.formatDateTime(JulianDateUtils.fromEpochMillis(EclipseFlight.totalityStart.getTime()), utcOffset));
            locP2Text.setText(formatLocationDetails(EclipseFlight.totalityStart, true));
            if (EclipseFlight.totalityStart.hasBearing()) {
                // Refills the bearing field from totality start and drops a trailing ".0".
                bearingField.setText(String.format(EclipseService.ttsLocale, "%s", EclipseFlight.totalityStart.getBearing()).replaceAll("\\.0$", ""));
            }
            if (EclipseFlight.totalityStart.hasSpeed()) {
                // Speed is converted to the display unit and rounded to a whole number.
                speedField.setText(String.format(EclipseService.ttsLocale, "%.0f", EclipseFlight.totalityStart.getSpeed() * EclipseFlight.speedFactor).replace(".0", ""));
            }
        }
        if (EclipseFlight.endLocation != null && !EclipseFlight.endLocation.getProvider().equals("void")) {
            locT4Text.setText(JulianDateUtils.formatDateTime(JulianDateUtils.fromEpochMillis(EclipseFlight.endLocation.getTime()), utcOffset));
            locP4Text.setText(formatLocation(EclipseFlight.endLocation));
        }

        TextView tvC1 = (TextView) findViewById(R.id.textViewC1);
        TextView tvC2 = (TextView) findViewById(R.id.textViewC2);
        TextView tvC3 = (TextView) findViewById(R.id.textViewC3);
        TextView tvC4 = (TextView) findViewById(R.id.textViewC4);

        CharSequence[] eventText = r.getTextArray(R.array.eventText);
        // Subtracting deltaUTC reverses the addition made when the time was entered.
        tvC1.setText(eventText[1] + JulianDateUtils.formatTimeShort(eventTimes[1] - EclipseService.deltaUTC, utcOffset));
        tvC2.setText(eventText[2] + JulianDateUtils.formatTimeShort(eventTimes[2] - EclipseService.deltaUTC, utcOffset));
        tvC3.setText(eventText[3] + JulianDateUtils.formatTimeShort(eventTimes[3] - EclipseService.deltaUTC, utcOffset));
        tvC4.setText(eventText[4] + JulianDateUtils.formatTimeShort(eventTimes[4] - EclipseService.deltaUTC, utcOffset));
                
        // The offset is formatted with the device's default locale, for example "+2.0", followed
        // by the short hours label.
        String offsetString = String.format("  %+6.1f " + getString(R.string.shortHours), utcOffset);
                
        if (EclipseFlight.c1Location != null && !EclipseFlight.c1Location.getProvider().equals("void")) {
            // difference should be < 1 d, > 0
            if (EclipseFlight.startLocation.getTime() > EclipseFlight.c1Location.getTime() || EclipseFlight.startLocation.getTime() > EclipseFlight.totalityStart.getTime()) {
                locT1Text.append(getString(R.string.tooLate));
                locT1Text.setTextColor(Color.RED);
            } else {
                locT1Text.append(offsetString);
                // 1000 * 86400 is one day in milliseconds and fits in an int. Red marks a start
                // more than a day before C1, a zero timestamp, or a negative speed from a totality
                // time earlier than the start.
                if (EclipseFlight.startLocation.getTime() < EclipseFlight.c1Location.getTime() - 1000 * 86400 || EclipseFlight.startLocation.getTime() == 0 || EclipseFlight.c1Location.getTime() == 0
                        || EclipseFlight.startLocation.getSpeed() < 0) {
                    locT1Text.setTextColor(Color.RED);
                } else {
                    locT1Text.setTextColor(Color.WHITE);
                }
            }
            c1Text.setText(eventText[1] + formatLocation(EclipseFlight.c1Location) + "   " + JulianDateUtils.formatTimeShort(JulianDateUtils.fromEpochMillis(EclipseFlight.c1Location.getTime()), utcOffset));
            c1Text.setVisibility(View.VISIBLE);
        } else {
            c1Text.setVisibility(View.GONE);
        }
        String c2Info = "";
        // For types up to 1, the C2 block starts with the eclipse-type label in red.
        if (EclipseFlight.eclipseType <= 1) { /* totRun => color red */
            CharSequence[] eclipseTypeText2 = r.getTextArray(R.array.eclipseTypeText2);
            c2Info = (String) eclipseTypeText2[EclipseFlight.eclipseType];
            c2Text.setTextColor(Color.RED);
        } else {
            c2Text.setTextColor(Color.WHITE);
        }
        // Totality start is flagged only against C2: it must not be after C2, and it must not be
        // more than a day before it.
        if (EclipseFlight.c2Location != null && !EclipseFlight.c2Location.getProvider().equals("void")) { // difference should be < 1 d, > 0
            if (EclipseFlight.totalityStart.getTime() > EclipseFlight.c2Location.getTime()) {
                locT2Text.append(getString(R.string.tooLate));
                locT2Text.setTextColor(Color.RED);
            } else {
                locT2Text.append(offsetString);
                if (EclipseFlight.totalityStart.getTime() < EclipseFlight.c2Location.getTime() - 1000 * 86400 || EclipseFlight.totalityStart.getTime() == 0 || EclipseFlight.c2Location.getTime() == 0) {
                    locT2Text.setTextColor(Color.RED);
                } else {
                    locT2Text.setTextColor(Color.WHITE);
                }
            }
            // Plain assignment, so when C2 exists it replaces the type label set above.
            c2Info = eventText[2] + formatLocation(EclipseFlight.c2Location) + "   " + JulianDateUtils.formatTimeShort(JulianDateUtils.fromEpochMillis(EclipseFlight.c2Location.getTime()), utcOffset);
        }
        if (EclipseFlight.midLocation != null && !EclipseFlight.midLocation.getProvider().equals("void")) {
            c2Info += "\n" + eventText[0] + formatLocation(EclipseFlight.midLocation) + "   " + JulianDateUtils.formatTimeShort(JulianDateUtils.fromEpochMillis(EclipseFlight.midLocation.getTime()), utcOffset);
        }
        if (EclipseFlight.c3Location != null && !EclipseFlight.c3Location.getProvider().equals("void")) {
            c2Info += "\n" + eventText[3] + formatLocation(EclipseFlight.c3Location) + "   " + JulianDateUtils.formatTimeShort(JulianDateUtils.fromEpochMillis(EclipseFlight.c3Location.getTime()), utcOffset);
        }
        // The totality-end line also shows the last leg's altitude, speed and bearing on an
        // indented second line.
        if (EclipseFlight.totalityEnd != null && !EclipseFlight.totalityEnd.getProvider().equals("void")) {
            c2Info += "\n" + getString(R.string.loc3) + formatLocation(EclipseFlight.totalityEnd) + "   " + JulianDateUtils.formatTimeShort(JulianDateUtils.fromEpochMillis(EclipseFlight.totalityEnd.getTime()), utcOffset) + "\n        "
                    + formatSpeedAndBearing(EclipseFlight.totalityEnd);
        }
        // The block is hidden when no type label and no totality points exist.
        if (!c2Info.equals("")) {
            c2Text.setText(c2Info);
            c2Text.setVisibility(View.VISIBLE);
        } else {
            c2Text.setVisibility(View.GONE);
        }

        if (EclipseFlight.c4Location != null && !EclipseFlight.c4Location.getProvider().equals("void")) {
            // difference should be: < 1 d, > 0
            if (EclipseFlight.endLocation.getTime() < EclipseFlight.c4Location.getTime()) {
                locT4Text.append(getString(R.string.tooEarly));
                locT4Text.setTextColor(Color.RED);
            } else {
                locT4Text.append(offsetString);
                if (EclipseFlight.endLocation.getTime() > EclipseFlight.c4Location.getTime() + 1000 * 86400 || EclipseFlight.endLocation.getTime() < EclipseFlight.totalityEnd.getTime() || EclipseFlight.endLocation.getTime() == 0 || EclipseFlight.c4Location.getTime() == 0) {
                    locT4Text.setTextColor(Color.RED);
                } else {
                    locT4Text.setTextColor(Color.WHITE);
                }
            }
            c4Text.setText(eventText[4] + formatLocation(EclipseFlight.c4Location) + "   " + JulianDateUtils.formatTimeShort(JulianDateUtils.fromEpochMillis(EclipseFlight.c4Location.getTime()), utcOffset));
            c4Text.setVisibility(View.VISIBLE);
        } else {
            c4Text.setVisibility(View.GONE);
        }
        TextView speedLabel = (TextView) findViewById(R.id.textSpd2);
        // The label is rewritten on every redraw so a unit switch shows at once.
        speedLabel.setText(getString(R.string.Speed) + " [" + speedUnit + "]: ");
    }

    /**
     * Both exits return RESULT_CANCELED. Waypoint changes that onActivityResult already wrote into
     * EclipseFlight stay in memory. Nothing is written to preferences, and
     * EclipseService.contactTimes and timeZone keep their values.
     */
    public void confirmQuit() {
        if (modified) { // modified something without saving => verify discard
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.QuitNoSave));
            // The dialog cannot be dismissed without choosing yes or no.
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else { // no modifications, just leave
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
    	// The in-progress checkbox is taken only when nothing else changed, because confirmQuit
    	// then finishes straight away.
    	if (!modified) {
    		EclipseFlight.forceTotRun = inProgressCheck.isChecked();
    	}
        confirmQuit();
    }

    /**
     * Handles every button, checkbox and radio on the screen by view id. Picker buttons seed the
     * shared DateInputBase or LocationInputActivity state before starting a picker whose request
     * code onActivityResult understands.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.OK_Btn:
            EclipseFlight.enabled = true; // parms set, display eFlight
            EclipseFlight.manualTimes = manualTimesRadio.isChecked();
            EclipseFlight.metric = ((CheckBox) findViewById(R.id.metricUnits)).isChecked();
            // Manual times switch classic layout on. This code never switches it back off.
            EclipseActivity.classicLayout |= EclipseFlight.manualTimes;
            EclipseService.timeZone = utcOffset;
            SharedPreferences preferences = getSharedPreferences(EclipseService.settingsName, Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("classicLayout", EclipseActivity.classicLayout);
            editor.putBoolean("eFlightMode", EclipseFlight.enabled);
            editor.putBoolean("manualTimes", EclipseFlight.manualTimes);
            editor.putBoolean("metricUnits", EclipseFlight.metric);
            // SharedPreferences cannot store a double, so each contact time is saved as its raw
            // long bits. Tmid is the average of C2 and C3; for example, 100.2 and 100.3 give
            // 100.25. Then indices 0 to 4 replace the service's contact times.
            if (EclipseFlight.manualTimes && EclipseFlight.enabled) {
            	EclipseService.useGpsPosition = false;
                editor.putLong("timeC1", Double.doubleToRawLongBits(eventTimes[1]));
                editor.putLong("timeC2", Double.doubleToRawLongBits(eventTimes[2]));
                editor.putLong("timeC3", Double.doubleToRawLongBits(eventTimes[3]));
                editor.putLong("timeC4", Double.doubleToRawLongBits(eventTimes[4]));
                eventTimes[0] = (eventTimes[2] + eventTimes[3]) / 2; /* create Tmid */
                System.arraycopy(eventTimes, 0, EclipseService.contactTimes, 0, 5);
                EclipseFlight.forceTotRun = false;
            } else {
            	// In waypoint mode, the checkbox values are taken and bearing and speed are reread
            	// from the fields in internal units.
            	EclipseFlight.forceTotRun = inProgressCheck.isChecked();
            	EclipseService.useGpsPosition = useGpsCheck.isChecked();
                EclipseFlight.totalityStart.setBearing((float) AstronomyMath.parseNumber(bearingField.getText().toString()));
                EclipseFlight.totalityStart.setSpeed((float) (AstronomyMath.parseNumber(speedField.getText().toString()) / EclipseFlight.speedFactor));
            }
            editor.putBoolean("useGPSPosition", EclipseService.useGpsPosition);
            editor.commit();

            // Same minutes conversion as applyInputs, so a duration still focused when OK was
            // tapped is still stored.
            double duration = AstronomyMath.parseNumber(durationField.getText().toString());
            EclipseFlight.midToEndMillis = (long) (duration * 60000.0);
            if (EclipseFlight.eclipseType <= 1) {
                EclipseFlight.midToEndMillis /= 2; /* from the unadorned totRun */
            }
            EclipseFlight.saveToPreferences(editor, EclipseService.eclipseNumber);

            if (EclipseActivity.isBeta) {
                try {
                    // Only beta builds write the waypoints to a CSV file in storage. Failures are
                    // printed and ignored.
                    EclipseFlight.writeLocationsCsv(SystemUtils.storagePath + "EFlightMock.csv");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            if (modified) {
	            EclipseFlight.eclipseNr = -1;
            }
            setResult(RESULT_OK);
            finish();
            return;
        case R.id.Cancel_Btn:
            confirmQuit();
            return;
        case R.id.tr_inProgress: /* checking inProgress also checks useGPS */
            // Checking "in progress" also checks GPS. The reverse link is in the GPS case below.
            if (inProgressCheck.isChecked()) {
                useGpsCheck.setChecked(true);
            }
            modified = true;
            return;
        case R.id.useGPSChk: /* unchecking useGPS also unchecks inProgress */
            if (useGpsCheck.isChecked()) {
                // The live GPS line is shown again when GPS is turned back on.
                findViewById(R.id.actualGPSText).setVisibility(View.VISIBLE);
            } else {
                inProgressCheck.setChecked(false);
            }
            modified = true;
            return;
        case R.id.metricUnits:
        	/* keep speed in internal units while the unit changes */
        	double internalSpeed = AstronomyMath.parseNumber(speedField.getText().toString()) / EclipseFlight.speedFactor;
        	setMetricUnits(((CheckBox) v).isChecked());
        	/* show speed again in the new unit */
        	speedField.setText(String.format(EclipseService.ttsLocale, "%.0f", internalSpeed * EclipseFlight.speedFactor));
        	updateDisplay();
        	modified = true;
            return;
        case R.id.buttonT1:
            // The date dialog is seeded with the start waypoint's time and the current offset.
            // Result code 21 stores the chosen time back on that waypoint.
            Intent intent = new Intent(this, Date_Input_Contacts.class);
            DateInputBase.setUtcOffset(utcOffset); // display timezone
            DateInputBase.setDateTime(JulianDateUtils.fromEpochMillis(EclipseFlight.startLocation.getTime())); /* P1 time*/
            startActivityForResult(intent, 21);
            return;
        case R.id.buttonC1:
            intent = new Intent(this, Date_Input_Contacts.class);
            DateInputBase.setUtcOffset(utcOffset); // display timezone
            // Contact times are shown without deltaUTC, matching how cases 1 to 4 add it back.
            DateInputBase.setDateTime(eventTimes[1] - EclipseService.deltaUTC);
            startActivityForResult(intent, 1);
            return;
        case R.id.buttonP1:
            // The map is seeded with the start waypoint. Case 11 reads
            // LocationInputActivity.currentLocation when the map returns.
            LocationInputActivity.currentLocation = new GeoCoordinate(EclipseFlight.startLocation);
            intent = new Intent(this, Location_Input_Map.class);
            LocationInputActivity.putGeocodedLocation(intent, LocationInputActivity.currentLocation, false);
            startActivityForResult(intent, 11);
            return;
        case R.id.buttonC2:
            intent = new Intent(this, Date_Input_Contacts.class);
            DateInputBase.setUtcOffset(utcOffset); // display timezone
            DateInputBase.setDateTime(eventTimes[2] - EclipseService.deltaUTC);
            startActivityForResult(intent, 2);
            return;
        case R.id.buttonT2:
            intent = new Intent(this, Date_Input_Contacts.class);
            DateInputBase.setUtcOffset(utcOffset); // display timezone
            DateInputBase.setDateTime(JulianDateUtils.fromEpochMillis(EclipseFlight.totalityStart.getTime())); /* P2 time*/
            startActivityForResult(intent, 22);
            return;
        case R.id.buttonP2:
            LocationInputActivity.currentLocation = new GeoCoordinate(EclipseFlight.totalityStart);
            intent = new Intent(this, Location_Input_Map.class);
            LocationInputActivity.putGeocodedLocation(intent, LocationInputActivity.currentLocation, false);
            startActivityForResult(intent, 12);
            return;
        case R.id.buttonC3:
            intent = new Intent(this, Date_Input_Contacts.class);
            DateInputBase.setUtcOffset(utcOffset); // display timezone
            DateInputBase.setDateTime(eventTimes[3] - EclipseService.deltaUTC);
            startActivityForResult(intent, 3);
            return;
        case R.id.buttonC4:
            intent = new Intent(this, Date_Input_Contacts.class);
            DateInputBase.setUtcOffset(utcOffset); // display timezone
            DateInputBase.setDateTime(eventTimes[4] - EclipseService.deltaUTC);
            startActivityForResult(intent, 4);
            return;
        case R.id.buttonT4:
            intent = new Intent(this, Date_Input_Contacts.class);
            DateInputBase.setUtcOffset(utcOffset); // display timezone
            DateInputBase.setDateTime(JulianDateUtils.fromEpochMillis(EclipseFlight.endLocation.getTime())); /* P4 time*/
            startActivityForResult(intent, 24);
            return;
        case R.id.buttonP4:
            LocationInputActivity.currentLocation = new GeoCoordinate(EclipseFlight.endLocation);
            intent = new Intent(this, Location_Input_Map.class);
            LocationInputActivity.putGeocodedLocation(intent, LocationInputActivity.currentLocation, false);
            startActivityForResult(intent, 14);
            return;
        case R.id.useP1:
            // Copies C1's position into the C4 location but keeps C4's time. It then recomputes
            // the last leg without redrawing the screen.
            EclipseFlight.c4Location.setLatitude(EclipseFlight.c1Location.getLatitude());
            EclipseFlight.c4Location.setLongitude(EclipseFlight.c1Location.getLongitude());
            EclipseFlight.c4Location.setAltitude(EclipseFlight.c1Location.getAltitude());
            updateBearingAndSpeed(EclipseFlight.totalityEnd, EclipseFlight.endLocation);
            modified = true;
            return;
        case R.id.rLocations:
            locationsLayout.setVisibility(View.VISIBLE);
            manualTimesLayout.setVisibility(View.GONE);
            modified = true;
            return;
        case R.id.rManualTimes:
            locationsLayout.setVisibility(View.GONE);
            manualTimesLayout.setVisibility(View.VISIBLE);
            // Manual times need the classic layout. OK switches that layout on when manual times
            // are chosen.
            if (!EclipseActivity.classicLayout) {
                Toast.makeText(this, getString(R.string.classicOnly), Toast.LENGTH_LONG).show();
            }
            modified = true;
            return;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Keeps the latest fix, which picker cases 11, 12 and 14 copy when "use last position" is
        // chosen.
        currentLocation = location; // GPS

        TextView actualGPSText = (TextView) findViewById(R.id.actualGPSText);
        actualGPSText.setVisibility(View.VISIBLE);
        actualGPSText.setText(location.getProvider() + ": " + formatLocationDetails(location, false));
        Log.d(LanmeVex.appLogTag, String.format(Locale.US, "Eflight_Input.onLocationChanged: %s +%7.4f %7.4f", location.getProvider(), location.getLatitude(), location.getLongitude()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationManager != null) {
            // Stops the updates that onResume registers while the screen is not visible.
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d(LanmeVex.appLogTag, "Eflight_Input.onProviderDisabled: " + provider);
        // Only losing the GPS provider hides the live position line.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            findViewById(R.id.actualGPSText).setVisibility(View.GONE);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d(LanmeVex.appLogTag, "Eflight_Input.onProviderEnabled: " + provider);
    	// Registers again with the best enabled provider at fine accuracy.
    	criteria.setAccuracy(Criteria.ACCURACY_FINE);
    	locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), minTime, minDistance, this);
    }

    @Override
    protected void onResume() {
    	super.onResume();
        if (locationManager != null) {
        	try {
        		criteria.setAccuracy(Criteria.ACCURACY_FINE);
            	Log.d(LanmeVex.appLogTag, "Eflight_Input.onResume:  best provider: " + locationManager.getBestProvider(criteria, true));
        		// A RuntimeException, such as a SecurityException when location permission is
        		// missing, is swallowed. The screen then works without live GPS.
        		locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true), minTime, minDistance, this);
        	} catch (java.lang.RuntimeException e) {
        		// do nothing
        	}
        }
		// Hides the soft keyboard each time the screen comes back.
		SystemUtils.hideKeyboard(this);
    }
    /**
     * Status changes are not used. The empty body only satisfies LocationListener.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
