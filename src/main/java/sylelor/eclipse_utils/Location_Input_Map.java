/*
 * Extends the location input screen with a map mode: selecting mode 7 opens a map activity, either
 * EclipseOSM or EclipseMap, seeded with the current location, and the result of request 7 becomes
 * the new current location. onCreate can replace the order of the offered modes and loads the
 * osmdroid configuration before the base class builds its views.
 */
package sylelor.eclipse_utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import app.ar.LocationInputActivity;

import java.util.Locale;

import osmdroid.config.OsmdroidConfig;

import app.astro2.GeoCoordinate;
import app.astro2.PermissionUtils;

public class Location_Input_Map extends LocationInputActivity {
	
	// Order of the input modes offered.
	public static int[] menuItemOrder = {
		0, 1, 7, 10, 11, 12, 6, 8
	};
	
	public static boolean useCustomOrder = true;
	/**
	 * Selects EclipseOSM rather than EclipseMap for the map mode.
	 */
	public static boolean useOsmMap = true;
	
	@Override
	public void setMode(int selectionId) {
		super.setMode(selectionId);
		if (selectionId == 7) {
			subModeSpinner.setVisibility(View.GONE);
			subSubModeSpinner.setVisibility(View.GONE);
			resultSpinner.setVisibility(View.GONE);
			hideSearchResults();
			// While spinnerBlocked is set, mode 7 only hides the controls and does not open the
			// map.
			if (!spinnerBlocked) {
				EclipseOSM.offerMapCenter = true;
				// Saves the GPS choice in the map's preferences; commit writes it before the map
				// starts.
				getSharedPreferences(EclipseMap.prefsName,
						Context.MODE_PRIVATE).edit()
						.putBoolean("followGPS",useLastPosition).commit();
				// The map reads its starting point and name from these static fields.
				EclipseMap.originLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
				EclipseMap.originName = currentLocation.getFullName();
				Intent intent = (useOsmMap)? new Intent(this, EclipseOSM.class) : new Intent(this, EclipseMap.class);
				putCurrentLocation(intent);
				startActivityForResult(intent, 7);
			}
		};
	} 
		
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
      super.onActivityResult(requestCode, resultCode, data); 
      Log.d(logTag, "LocMap onActivityResult, requestCode = " + requestCode +   ",  resultCode = " +resultCode);
      if (requestCode == 7) { 
        Log.d(logTag, "on ActivityResult, ok: " + (resultCode == Activity.RESULT_OK));
		if (resultCode == Activity.RESULT_OK) {
			// Following GPS is kept only with coarse location permission; missing coordinates
			// default to 0.0.
			useLastPosition = data.getBooleanExtra("USE_GPS", useLastPosition) && PermissionUtils.hasCoarseLocationPermission(this);
			currentLocation = new GeoCoordinate(data.getDoubleExtra("LAT", 0.0), data.getDoubleExtra("LON", 0.0),
					data.getDoubleExtra("ALT", 0.0), data.getStringExtra("NAME"));
			currentLocation.name = data.getStringExtra("NAME");
			currentLocation.description = data.getStringExtra("COUNTRY");
			showCurrentLocation("");
			searchBox.setText(currentLocation.getName());
			Log.d(logTag, String.format(Locale.US, "gotIntentExtras, Name: %s, %.3f deg, %.3f deg",
					currentLocation.getName(), currentLocation.getLatitude(), currentLocation.getLongitude()));
		}
      } 
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (useCustomOrder) modeIds = menuItemOrder;
		// Loaded before super.onCreate so the map settings exist before the base class starts.
		OsmdroidConfig.load(this); 
		super.onCreate(savedInstanceState);
	}
	
}
