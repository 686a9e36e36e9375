/*
 * Shows a computed eclipse path on an osmdroid map and lets the user pick a location to hand back
 * to the calling activity. setUpMap reads preferences, shows a progress dialog and starts
 * calcRunnable on a worker thread. That thread runs calcCenterline, which samples the shadow over
 * time into point lists, then addObjects, which turns those lists into polylines and markers;
 * message 30 to mapHandler then moves the camera, dismisses the progress dialog and redraws. Taps
 * place markers, draw a distance line and start a GeocodeTask whose answer arrives in
 * locationHandler, and dialogs 5 and 7 pack the chosen point into a result Intent before
 * finishing. Much of the state is static, so it outlives one activity instance, and camera and
 * option state go to the prefsName preferences so a later setUpMap can restore them.
 */
package sylelor.eclipse_utils;

import app.astro.EclipseCalculator;
import app.astro.EclipseFinder;
import app.astro.EclipseFlight;
import app.astro.EclipseResult;
import app.astro.OrbitState;
import app.astro.PassSolver;
import app.astro.SiteLocation;
import osmdroid.config.OsmdroidConfig;
import app.actions.EclipseActivity;
import app.actions.EclipseService;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.MapEventsOverlay;
import app.overlay.OptionsBuilder;
import app.overlay.PolylineOverlay;
import com.eclipsedroidfree.R;
import app.ar.LocationInputActivity;
import app.overlay.MarkerStyle;
import app.astro2.DateFormatUtils;
import app.astro2.FileUtils;
import app.astro2.GeoCoordinate;
import app.astro2.GeocodeTask;
import app.astro2.JulianDateUtils;
import app.astro2.LocationUtils;
import app.astro2.OsmCacheUtils;
import app.astro2.PermissionUtils;
import app.astro2.SystemUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.compatibility.MarkerOptions;
import org.osmdroid.compatibility.OsmMapView;
import org.osmdroid.compatibility.PolylineOptions;

public class EclipseOSM extends Activity implements LocationListener, MapEventsReceiver {
	public static String logTag = EclipseActivity.logTag + " OSM";
	public static String originName = "";
	public static String titleText = "";
	/**
	 * Replaced in onCreate by the entry of Local_Circumstances.coordFormatKeysDms chosen by
	 * EclipseActivity.dmsMode; dialog 5 uses it to format the selected coordinates.
	 */
	public static String coordFormat = "dms1";
	/**
	 * When false, addObjects also draws the rise/set refine lines and the alternate start/end
	 * markers, calcCenterline finishes by calling calcOneLines, and the help dialog adds its GPS
	 * and key paragraphs.
	 */
	public static boolean hideRefineLines = true;
	/**
	 * Passed to every PassSolver search, so toggling it (menu 112) changes every computed line;
	 * setUpMap restores it from preferences only in expert mode, and getCenterInfo uses it to
	 * shift the Sun's altitude test.
	 */
	public static boolean applyRefraction = true;
	public static boolean showExtraDetails;

	/**
	 * Read in this class only by onBackPressed, where it allows dialog 7, which offers the moved
	 * map center as the result.
	 */
	public static boolean offerMapCenter;
	/**
	 * Toggled by menu item 116; it is copied to mapView.mapDisabled and, while set, updateInfoText
	 * leaves the info label untouched.
	 */
	public static boolean overlaysHidden;
	/**
	 * Static so that onResume can cancel the refresh task of an earlier instance before it
	 * schedules a new one on gpsTimer.
	 */
	protected static TimerTask refreshTask;

	/**
	 * Every marker gets the anchor (markerInset, 1 - markerInset), which with osmdroid's
	 * fractional anchors puts the anchor point at 4 % in from the left edge and 4 % up from the
	 * bottom of the icon.
	 */
	public static float markerInset = 0.04F;
	/**
	 * Set by markerClickListener to the position of the marker last clicked.
	 */
	protected static GeoPoint selectedPoint;

	/**
	 * The marker that dialog 5 describes and returns; long press, marker click and the first back
	 * branch each set it before showing that dialog.
	 */
	public static Marker selectedMarker;
	/**
	 * Filled by locationHandler from the geocoder result and cleared by setTapPoint; the result
	 * Intent carries it as the place name.
	 */
	public static String selectionName = "";
	public static String countryName = "";
	/**
	 * True once locationHandler has built a non-empty name; it is passed on as the GEOCODED extra.
	 */
	public static boolean geocoded;
	/**
	 * Latest location fix, kept even while trackingPaused so the paused refresh timer and menu
	 * item 106 can use it.
	 */
	public static Location lastLocation;
	/**
	 * When set, setLocationMarker animates the camera to each fix, mapHandler leaves the camera
	 * alone after a calculation, and back returns the location marker.
	 */
	public static boolean followGps;
	/**
	 * While set, onLocationChanged only stores the fix, onResume redraws the marker every two
	 * seconds from lastLocation, and addObjects leaves out the home marker.
	 */
	public static boolean trackingPaused;
	/**
	 * Set while the name dialog is open so dialog 5's positive button does not finish the
	 * activity; showNameDialog clears it on both buttons.
	 */
	protected static boolean skipFinish = false;
	public static String prefsName = "MapActivity";
	/**
	 * The home point taken from the LAT and LON intent extras; it is the camera fallback target
	 * and the reference for the first tap's distance.
	 */
	public static GeoPoint originPoint;
	/**
	 * True between onStart and onStop.
	 */
	public static boolean started;

	/**
	 * Replaced on every fix by setLocationMarker, which removes the old overlay first.
	 */
	private Marker locationMarker = null;
	/**
	 * Bubble style for point markers; markerStyleAlt is the compact alternate style used for lines
	 * and for the home and flight markers.
	 */
	private MarkerStyle markerStyle;
	private MarkerStyle markerStyleAlt;

	private Marker originMarker = null;
	/**
	 * The latest tap; secondTapMarker shows the position of the tap before it, so two taps can be
	 * measured against each other.
	 */
	private Marker tapMarker = null;
	private Marker secondTapMarker = null;

	protected LocationManager locationManager;
	/**
	 * These path markers are static so that a later addObjects run, even from a new instance, can
	 * remove the previous marker before adding its replacement.
	 */
	private static Marker startMarker;
	private static Marker endMarker;
	private static Marker maxMarker;
	private static Marker startMarkerAlt;
	private static Marker endMarkerAlt;

	/**
	 * Flight markers, rebuilt by addFlightObjects in the same remove-then-add way.
	 */
	private static Marker departureMarker;
	private static Marker startTotRunMarker;
	private static Marker endTotRunMarker;
	private static Marker destinationMarker;
	private static Marker firstContactMarker;
	private static Marker secondContactMarker;
	private static Marker midMarker;
	private static Marker thirdContactMarker;
	private static Marker fourthContactMarker;
	private PolylineOverlay distanceLine = null;
	private PolylineOverlay routeLine;
	private PolylineOverlay contactLine;
	/**
	 * The centerline split into up to three sections at sign changes of the center point's fourth
	 * value, so each section can be drawn in its own colour.
	 */
	protected List<GeoPoint> centerlineA;
	protected List<GeoPoint> centerlineB;
	protected List<GeoPoint> centerlineC;
	protected List<GeoPoint> centerlineTrack;
	/**
	 * Limit lines: northLimitLine and southLimitLine come from solveIterative with target 1,
	 * northPathLine and southPathLine with target 0.
	 */
	protected List<GeoPoint> northLimitLine, southLimitLine, northPathLine, southPathLine;
	protected List<GeoPoint> outerStartLine;
	protected List<GeoPoint> innerStartLine;
	protected List<GeoPoint> outerEndLine;
	protected List<GeoPoint> innerEndLine;
	protected List<GeoPoint> outerStartLineAlt;
	protected List<GeoPoint> innerStartLineAlt;
	protected List<GeoPoint> outerEndLineAlt;
	protected List<GeoPoint> innerEndLineAlt;
	/**
	 * Refine lines from calcOneLines, drawn only when hideRefineLines is false.
	 */
	protected List<GeoPoint> oneLineStart;
	protected List<GeoPoint> oneLineEnd;
	protected List<GeoPoint> riseLine;
	protected List<GeoPoint> setLine;

	protected PolylineOverlay innerStartOverlay;
	protected PolylineOverlay outerEndOverlay;
	protected PolylineOverlay innerEndOverlay;
	protected PolylineOverlay outerStartOverlayAlt;
	protected PolylineOverlay innerStartOverlayAlt;
	protected PolylineOverlay outerEndOverlayAlt;
	protected PolylineOverlay innerEndOverlayAlt;
	protected PolylineOverlay outerStartOverlay;
	/**
	 * Rebuilt on every addObjects run; their index is the zone step minus minStep, matching
	 * zoneLines.
	 */
	protected List<PolylineOverlay> zoneOverlays,zoneOverlaysAlt;
	protected PolylineOverlay centerlineOverlayC;
	protected PolylineOverlay oneLineStartOverlay, oneLineEndOverlay;
	protected PolylineOverlay riseLineOverlay, setLineOverlay;
	protected PolylineOverlay centerlineOverlayA, centerlineOverlayB;

	protected PolylineOverlay centerlineTrackOverlay;
	protected PolylineOverlay northLimitOverlay,southLimitOverlay,northPathOverlay,southPathOverlay;
	/**
	 * Each holds latitude and longitude in radians and a time in index 2; calcCenterline sets them
	 * to null when its latitude is the -999 marker, which hides the matching menu entries and
	 * markers.
	 */
	protected double[] startPathA, endPathA;
	/**
	 * Limit points at the start (A and B) and end (A and B), used to cap the path lines and to
	 * close the rise and set lines.
	 */
	protected double[] limitStartA, limitStartB, limitEndA, limitEndB;
	protected List<List<GeoPoint>> zoneLines,zoneLinesAlt;
	/**
	 * Points from iterateTarget with target 1, used to cap the two ends of the north and south
	 * limit lines.
	 */
	protected double[] startStateA, startStateB, endStateA, endStateB;
	protected double[] endMarkPoint;
	private Marker.OnMarkerClickListener markerClickListener;

	/**
	 * westbound fixes the centerline colours from the first center point; northbound tracks the
	 * sign of the latest center point to detect section changes.
	 */
	protected boolean westbound = false, northbound = false;
	public boolean show10percent = false;
	/**
	 * Zone steps run from minStep to maxStep; 5 to 5 draws only the 50 % line, 1 to 9 draws lines
	 * for 10 % to 90 %.
	 */
	public int minStep = 5,maxStep = 5;

	private org.osmdroid.views.MapController mapController;

	protected OsmMapView mapView = null;

	private TextView infoText;
	/**
	 * The map center is recorded on each of the first three zoom events; onBackPressed measures
	 * how far the center has moved from it.
	 */
	int centerChangeCount =0;
	public IGeoPoint savedCenter=null;

	protected Context appContext;
	Thread calcThread;
	protected Criteria locationCriteria = new Criteria();
	/**
	 * Request settings for location updates: 2 s and 20 m with fine accuracy, 10 s and 50 m after
	 * a provider is disabled.
	 */
	protected final int fastIntervalMs = 2000;
	protected final int fastDistanceM = 20;
	protected final int slowIntervalMs = 10000;
	protected final int slowDistanceM = 50;

	// used for checking for refreshing period
	protected Timer gpsTimer = new Timer(), mapMoveTimer = new Timer();

	public long lastMapMoveMs = 0;

	/**
	 * True while mapMoveTimer is scheduled; onZoom starts a new timer only when this is false.
	 */
	public boolean mapMoveTimerActive = false;

	/**
	 * Quiet time after the last zoom before the center info is recomputed.
	 */
	public int mapMoveDelayMs = 300;

	/**
	 * Expert-mode suffix for the info label; "..." marks it stale until the map has stopped
	 * moving.
	 */
	public String centerInfoText = "...";

	ProgressDialog progressDialog = null;
	/**
	 * Posted to the UI thread every 300 ms while the timer runs. Example: a zoom at 1000 ms and a
	 * tick at 1200 ms gives 200, not above 300, so it waits; the tick at 1500 ms gives 500, stops
	 * the timer and computes the text.
	 */
	final Runnable mapMoveRunnable = new Runnable() {
		public void run() {
			// Set again on every tick so stopMapMoveTimer, which tests this flag, always cancels
			// the running timer.
			mapMoveTimerActive = true;
			final long currentMs = System.currentTimeMillis();
			// refresh the center info only once the map has stopped moving
			if ((currentMs - lastMapMoveMs) > (mapMoveDelayMs)) {
				stopMapMoveTimer();
				centerInfoText = getCenterInfo();
				updateInfoText();
			}
		}
	};

	/**
	 * Appends a point only if it exists and its latitude lies within ±π/2 radians; the -999
	 * latitude used as a no-result marker is dropped, as is any other out-of-range value. Example:
	 * {0.5, 1.2, 10.3} becomes about 28.6°, 68.8°.
	 */
	private void addPoint(double[] point, List<GeoPoint> list) {
		if (point != null && point[0] >= -Math.PI / 2 && point[0] <= Math.PI / 2)
			list.add(fromRadians(point));
	}

	/**
	 * Runs on calcThread. If either step throws, the progress dialog is dismissed and the activity
	 * finishes, so no half-built map is left on screen.
	 */
	final Runnable calcRunnable = new Runnable() {
		public void run() {
			try {
				calcCenterline();
				addObjects();

				Message m = new Message();
				// Code 30 tells mapHandler that the calculation finished, so it may move the
				// camera and dismiss the progress dialog.
				m.what = 30;
				mapHandler.sendMessage(m);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(logTag, "#### MAP, rMap error. Map finish, (should call main activity again)");
				try {
					SystemUtils.dismissProgress();
				} catch (Exception e2) {
				}
				finish();
			}
		}
	};

	/**
	 * Created while the activity is constructed, so it is bound to the main thread's Looper and
	 * its messages run on the UI thread, even when sent from calcThread.
	 */
	Handler mapHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 30) {
				if (!followGps) {
					// recalcPosition defaults to true; saveMapState writes false, so after a
					// toggle or pause the restored camera is kept instead of jumping back.
					boolean recalcPosition = getSharedPreferences(prefsName, 0)
							.getBoolean("recalcPosition", true);
					if (recalcPosition) {
						GeoPoint targetPoint;
						// Centers on the maximum marker when one exists, otherwise on the home
						// point, at zoom level 2.
						if (maxMarker != null)
							targetPoint = maxMarker.getPosition();
						else
							targetPoint = originPoint;
						OptionsBuilder camera = new OptionsBuilder()
								.setTarget(targetPoint).setZoom(2f);
						// The log line is wrapped so a missing camera position cannot stop the
						// camera move.
						try {
							Log.d(logTag, String.format(
									"**** handleMessage: moveCamera from: %7.4f %7.4f   to:   %7.4f %7.4f", mapView
											.getCameraPosition().target.latitude, mapView
											.getCameraPosition().target.longitude, targetPoint
											.getLatitude(), targetPoint.getLongitude()));
						} catch (Exception e) {
						}
						mapView.moveToCameraPosition(camera);
					}
				}
				SystemUtils.dismissProgress();
			}
			// Every message redraws the map, not only code 30.
			Log.d(logTag, "**** handleMessage: calling mMap.invalidate()");
			mapView.invalidate();
		}
	};
	PolylineOverlay centerCircle = null;

	/**
	 * Receives the geocoder answer for the last requested point as code 1. Example: locality "A",
	 * sub-locality "B", country "C" gives selectionName "A - B" and the tap marker title "<tapped
	 * point>: A - B, C".
	 */
	Handler locationHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String cityName, fullAddress;
				Address address = (Address) msg.obj;
				// With no locality, selectionName keeps its earlier value, which is "" after
				// setTapPoint or the map center label set by onBackPressed.
				if (address != null) {
					if (address.getLocality() != null
							&& !address.getLocality().equals(""))
						selectionName = address.getLocality().trim();
					else
						Log.d(logTag, "locDisplayHandler: No valid Location name!");
					// A missing country name makes trim throw, and the catch turns that into "".
					try {
						countryName = address.getCountryName().trim();
					} catch (Exception e) {
						countryName = "";
					}
					if (address.getSubLocality() != null
							&& !address.getSubLocality().equals(address.getLocality())) {
						if (!selectionName.equals(""))
							selectionName += " - ";
						selectionName += address.getSubLocality();
					}
				} else
					selectionName = "";
				try {
					cityName = selectionName;
					if (!cityName.equals(""))
						cityName += ", ";
					cityName += countryName;
					fullAddress = cityName;
					// Falls back to the country so a point with only a country still counts as
					// geocoded.
					if (selectionName.equals(""))
						selectionName = countryName;

					geocoded = !selectionName.equals("");

					// If no tap marker exists, as when onBackPressed geocodes the map center, the
					// exception is caught and printed, while the names stay set.
					tapMarker.setTitle(getString(R.string.tapped_point)
							+ ": " + fullAddress);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(logTag, "selectionName: " + selectionName);
				break;
			default:
				Log.d(logTag, "locDisplayHandler  msg.what: " + msg.what);
				break;
			}
		}
	};

	/**
	 * Removes any old marker first, so each call builds a new one; a null location only removes
	 * it. The icon is an arrow turned to the bearing when one is known, otherwise a circle.
	 */
	private void setLocationMarker(Location myLocation) {
		if (locationMarker != null) {
			mapView.getOverlays().remove(locationMarker);
			locationMarker = null;
		}
		if (myLocation != null) {
			Bitmap bmLocation = null;
			String providerName = myLocation.getProvider();
			// Provider ids "gps" and "network" are swapped for localized names; others keep their
			// raw id in the title.
			if (providerName.equals("gps")) {
				providerName = getString(R.string.provider_gps);
			}
			if (providerName.equals("network")) {
				providerName = getString(R.string.provider_network);
			}
			if (myLocation.hasBearing()) {
				Bitmap arrowBmp = BitmapFactory.decodeResource(getResources(),
						R.drawable.arrow_icon);
				bmLocation = Bitmap.createBitmap(arrowBmp.getWidth(),
						arrowBmp.getHeight(), Bitmap.Config.ARGB_8888);
				// Draws the arrow into a bitmap of the same size with the canvas turned by the
				// bearing in degrees around the bitmap's center.
				Canvas tempCanvas = new Canvas(bmLocation);
				tempCanvas.rotate(myLocation.getBearing(),
						arrowBmp.getWidth() / 2, arrowBmp.getHeight() / 2);
				tempCanvas.drawBitmap(arrowBmp, 0, 0, null);
			} else {
				bmLocation = BitmapFactory.decodeResource(getResources(),
						R.drawable.circle_icon);
			}
			GeoPoint loc = new GeoPoint(myLocation.getLatitude(),
					myLocation.getLongitude());
			if (locationMarker == null) {
				locationMarker = new Marker(mapView);
				locationMarker.setInfoWindow(markerStyle);
				locationMarker.setTitle(providerName.replace(":", "")
						+ getString(R.string.location_suffix));
				locationMarker.setSnippet("");
				mapView.getOverlays().add(locationMarker);
			} else
				locationMarker.setAlpha(1);
			locationMarker.setIcon(new BitmapDrawable(getResources(),
					bmLocation));
			locationMarker.setPosition(loc);
			locationMarker.setSnippet("");

			// When following, the camera moves to the fix but keeps the current bearing, tilt and
			// zoom.
			if (followGps) {
				OptionsBuilder camera = mapView.getCameraPosition();
				OptionsBuilder gpsCamera = new OptionsBuilder()
						.setTarget(locationMarker.getPosition()).setBearing(camera.bearing)
						.setTilt(camera.tilt).setZoom(camera.zoom);
				mapView.animateToCameraPosition(gpsCamera);
			}
		}
	}

	/**
	 * Pans to the point at the current zoom; null is ignored, which covers path points already set
	 * to null.
	 */
	private void animateTo(GeoPoint point) {

		if (point != null) {
			try {
				Log.d(logTag,
						String.format(
								"animateTo from: %7.4f %7.4f   to:   %7.4f %7.4f", mapView
										.getCameraPosition().target.latitude, mapView
										.getCameraPosition().target.longitude, point.getLatitude(), point.getLongitude()));
			} catch (Exception e) {
			}
			OptionsBuilder camera = new OptionsBuilder().setTarget(point)
					.setZoom(mapView.getCameraPosition().zoom);
			// Clears the shared line cache so polylines are redrawn at the new position rather
			// than shown from the stale bitmap.
			if (PolylineOverlay.cacheBitmap != null)
				PolylineOverlay.cacheBitmap.eraseColor(0);
			mapView.animateToCameraPosition(camera);
		}
	}

	/** Inserts the point at index (or at the start if index is out of range) and returns the next insert index. */
	private int insertPoint(double[] point, int index, List<GeoPoint> list) {
		// Rejected points leave the list and the returned index unchanged. Example: size 3, index
		// 5 inserts at 0 and returns 1; index 3 appends and returns 4.
		if (point != null && point[0] >= -Math.PI / 2 && point[0] <= Math.PI / 2) {
			if (index > list.size())
				index = 0;
			list.add(index, fromRadians(point));
			index++;
		}
		return index;
	}

	/**
	 * Called from onResume and after each menu toggle. Each call starts a new calculation thread,
	 * and the progress dialog stays until mapHandler gets code 30 or the calculation fails.
	 */
	private void setUpMap() {
		SharedPreferences prefs = getSharedPreferences(prefsName, 0);
		mapView
				.setMapType(prefs.getInt("mapType",
						mapView.mapType));
		// Refraction and the 10 % lines come from preferences only in expert mode; otherwise the
		// static or field values stay.
		if(EclipseActivity.expertMode){
			applyRefraction = prefs
				.getBoolean("applyRefraction", applyRefraction);
			show10percent = prefs
					.getBoolean("show10percent", show10percent);
		}
		if(show10percent){
			this.minStep = 1;
			this.maxStep = 9;
		}else{
			this.minStep = 5;
			this.maxStep = 5;
		}
		// The saved camera is restored only when not following GPS and a saved state exists
		// (recalcPosition false).
		if (!followGps)
			if (!prefs.getBoolean("recalcPosition", true))
				mapView.restoreState(prefs, mapController);
		SystemUtils.showProgress(this, getString(R.string.calculating));
		// Redraws the last known fix at once, before the calculation finishes.
		setLocationMarker(lastLocation);

		calcThread = new Thread(calcRunnable);
		Log.d(logTag, "#### SetUpMap, start thread for calcCenterline");
		calcThread.start();
	}

	/**
	 * Builds a fresh marker that is never added to the map; it only carries the pressed position
	 * and title into dialog 5. Removing the dialog before showing it forces onCreateDialog to
	 * rebuild it for this marker instead of reusing the cached one. Returning false leaves the
	 * event unconsumed.
	 */
	@Override
	public boolean longPressHelper(GeoPoint loc) {

		Log.d(logTag, "longPressHelper " + pointText(loc));
		InfoWindow.closeAllInfoWindowsOn(mapView);
		selectedMarker = new Marker(mapView);
		selectedMarker.setPosition(loc);
		selectedMarker.setTitle(getString(R.string.tapped_point));
		removeDialog(5);
		showDialog(5);
		return false;
	}

	/**
	 * A confirmed single tap places or moves the tap marker; false leaves the event to other
	 * overlays.
	 */
	@Override
	public boolean singleTapConfirmedHelper(GeoPoint loc) {
		InfoWindow.closeAllInfoWindowsOn(mapView);
		Log.d(logTag, "singleTapConfirmedHelper " + pointText(loc)
				+ ",  Map dim: " + mapView.getWidth() + " x " + mapView.getHeight());
		setTapPoint(loc);
		return false;
	}

	/**
	 * Opens dialog 5 for whatever selectedMarker holds; the log call is guarded because
	 * markerStyle.position may be unset.
	 */
	public void btnClick(View v) {
		try{
		Log.d(logTag, "btnClick " + pointText(markerStyle.position));
		}catch (Exception e) {}

		InfoWindow.closeAllInfoWindowsOn(mapView);
		removeDialog(5);
		showDialog(5);
	}

	/**
	 * Runs on calcThread right after calcCenterline. Zone overlays are removed and rebuilt each
	 * time; the other lines are created once and then only get new points, and the markers are
	 * removed and added again.
	 */
	public void addObjects() {
		if (zoneOverlays == null)
			zoneOverlays = new ArrayList<PolylineOverlay>();
		else
			for (int i = 0; i < zoneOverlays.size(); i++)
				mapView.getOverlays().remove(
						zoneOverlays.get(i));
		zoneOverlays.clear();
		if (zoneOverlaysAlt == null)
			zoneOverlaysAlt = new ArrayList<PolylineOverlay>();
		else
			for (int i = 0; i < zoneOverlaysAlt.size(); i++)
				mapView.getOverlays().remove(
						zoneOverlaysAlt.get(i));
		zoneOverlaysAlt.clear();
		// Example: with show10percent, i runs 1 to 9, using lists 0 to 8 titled 10 % to 90 %; by
		// default only i = 5 runs, using list 0 titled 50 %. The 50 % line is drawn 2 px wide, the
		// others 1 px.
		for (int i = minStep; i <= maxStep; i++) {
			if(zoneLines.get(i-minStep) != null){
				zoneOverlays
				.add(mapView
						.addPolyline(new PolylineOptions().setPoints(
								zoneLines.get(i-minStep))
								.setWidth(i==5?2:1).setColor(0xffffff00).setGeodesic()
								.setVisible(true)));
				zoneOverlays.get(i-minStep).setTitle(
						i
								* 10
								+ getString(R.string.percent_line));
				zoneOverlays.get(i-minStep).setInfoWindow(markerStyleAlt);
			}
			if(zoneLinesAlt.get(i - minStep) != null){
				zoneOverlaysAlt
				.add(mapView
						.addPolyline(new PolylineOptions().setPoints(
								zoneLinesAlt.get(i-minStep))
								.setWidth(i==5?2:1).setColor(0xffffff00).setGeodesic()
								.setVisible(true)));
				zoneOverlaysAlt.get(i-minStep).setTitle(
						i
								* 10
								+ getString(R.string.percent_line));
				zoneOverlaysAlt.get(i-minStep).setInfoWindow(markerStyleAlt);
			}
		}

		// Refine overlays start hidden (setVisible(false)).
		if (!hideRefineLines) {
			if (riseLineOverlay == null) {
				if(riseLine != null)
					riseLineOverlay = mapView
						.addPolyline(new PolylineOptions().setPoints(riseLine).setWidth(3)
								.setColor(0xff00ffff).setGeodesic().setVisible(false));
				riseLineOverlay
						.setTitle(getString(R.string.refine_line)
								+ getString(R.string.suffix_start));
				riseLineOverlay.setInfoWindow(markerStyleAlt);
			} else
				riseLineOverlay.setPoints(riseLine);

			if (setLineOverlay == null) {
				if(setLine != null)
					setLineOverlay = mapView
						.addPolyline(new PolylineOptions().setPoints(setLine).setWidth(3)
								.setColor(0xff00ffff).setGeodesic().setVisible(false));
				setLineOverlay
						.setTitle(getString(R.string.refine_line)
								+ getString(R.string.suffix_end));
				setLineOverlay.setInfoWindow(markerStyleAlt);
			} else
				setLineOverlay.setPoints(setLine);

		}
		final int orange = Color.rgb(255, 160, 0);
		// Start edges use green for the outer line and orange for the inner; end edges and the
		// alternate lines swap the colours.
		if (outerStartOverlay == null) {
			if(outerStartLine != null)
				outerStartOverlay = mapView.addPolyline(new PolylineOptions()
						.setPoints(outerStartLine).setWidth(3).setColor(0xff00ff00).setGeodesic()
						.setVisible(true));
			outerStartOverlay.setTitle(getString(R.string.edge_line_outer)
					+ getString(R.string.suffix_start));
			outerStartOverlay.setInfoWindow(markerStyleAlt);
		} else
			outerStartOverlay.setPoints(outerStartLine);
		if (innerStartOverlay == null) {
			if(innerStartLine != null)
				innerStartOverlay = mapView.addPolyline(new PolylineOptions()
						.setPoints(innerStartLine)
						.setWidth(3).setColor(orange).setGeodesic().setVisible(true));
			innerStartOverlay.setTitle(getString(R.string.edge_line_inner)
					+ getString(R.string.suffix_start));
			innerStartOverlay.setInfoWindow(markerStyleAlt);
		} else
			innerStartOverlay.setPoints(innerStartLine);
		if (outerEndOverlay == null) {
			if (outerEndLine != null){
				outerEndOverlay = mapView.addPolyline(new PolylineOptions()
						.setPoints(outerEndLine)
						.setWidth(3).setColor(orange).setGeodesic().setVisible(true));
			}
				outerEndOverlay.setTitle(getString(R.string.edge_line_outer)
						+ getString(R.string.suffix_end));
				outerEndOverlay.setInfoWindow(markerStyleAlt);
		} else
			outerEndOverlay.setPoints(outerEndLine);
		if (innerEndOverlay == null) {
			if(innerEndLine != null)
				innerEndOverlay = mapView.addPolyline(new PolylineOptions().setPoints(innerEndLine)
						.setWidth(3).setColor(0xff00ff00).setGeodesic().setVisible(true));
			innerEndOverlay.setTitle(getString(R.string.edge_line_inner)
					+ getString(R.string.suffix_end));
			innerEndOverlay.setInfoWindow(markerStyleAlt);
		} else
			innerEndOverlay.setPoints(innerEndLine);
		if (outerStartOverlayAlt == null) {
			if(outerStartLineAlt != null)
			outerStartOverlayAlt = mapView.addPolyline(new PolylineOptions().setPoints(outerStartLineAlt)
					.setWidth(3).setColor(orange).setGeodesic().setVisible(true));
			outerStartOverlayAlt
					.setTitle(getString(R.string.edge_line_outer)
							+ getString(R.string.suffix_start));
			outerStartOverlayAlt.setInfoWindow(markerStyleAlt);
		} else
			outerStartOverlayAlt.setPoints(outerStartLineAlt);
		if (innerStartOverlayAlt == null) {
			if(innerStartLineAlt != null)
				innerStartOverlayAlt = mapView
					.addPolyline(new PolylineOptions().setPoints(innerStartLineAlt).setWidth(3)
							.setColor(0xff00ff00).setGeodesic().setVisible(true));
			innerStartOverlayAlt
					.setTitle(getString(R.string.edge_line_inner)
							+ getString(R.string.suffix_start));
			innerStartOverlayAlt.setInfoWindow(markerStyleAlt);
		} else
			innerStartOverlayAlt.setPoints(innerStartLineAlt);
		if (outerEndOverlayAlt == null) {
			if(outerEndLineAlt != null)
				outerEndOverlayAlt = mapView
					.addPolyline(new PolylineOptions().setPoints(outerEndLineAlt).setWidth(3)
							.setColor(0xff00ff00).setGeodesic().setVisible(true));
			outerEndOverlayAlt
					.setTitle(getString(R.string.edge_line_outer)
							+ getString(R.string.suffix_end));
			outerEndOverlayAlt.setInfoWindow(markerStyleAlt);
		} else
			outerEndOverlayAlt.setPoints(outerEndLineAlt);
		if (innerEndOverlayAlt == null) {
			if(innerEndLineAlt != null)
				innerEndOverlayAlt = mapView
					.addPolyline(new PolylineOptions().setPoints(innerEndLineAlt).setWidth(3)
							.setColor(orange).setGeodesic().setVisible(true));
			innerEndOverlayAlt.setTitle(getString(R.string.edge_line_inner)
					+ getString(R.string.suffix_end));
			innerEndOverlayAlt.setInfoWindow(markerStyleAlt);
		} else
			innerEndOverlayAlt.setPoints(innerEndLineAlt);
		
		if (northLimitOverlay == null) {
			if(northLimitLine != null)
				northLimitOverlay = mapView.addPolyline(new PolylineOptions()
					.setPoints(northLimitLine).setWidth(2).setColor(0xffbf00ff)
					.setGeodesic().setVisible(true));
			northLimitOverlay
					.setTitle(getString(R.string.north_limit));
			northLimitOverlay.setInfoWindow(markerStyleAlt);
		} else
			northLimitOverlay.setPoints(northLimitLine);
		
		if (southLimitOverlay == null) {
			if(southLimitLine != null)
				southLimitOverlay = mapView.addPolyline(new PolylineOptions()
					.setPoints(southLimitLine).setWidth(2).setColor(0xffbf00ff)
					.setGeodesic().setVisible(true));
			southLimitOverlay.setTitle(getString(R.string.south_limit));
			southLimitOverlay.setInfoWindow(markerStyleAlt);
		} else
			southLimitOverlay.setPoints(southLimitLine);

		if (northPathOverlay == null) {
			if(this.northPathLine != null)
				northPathOverlay = mapView.addPolyline(new PolylineOptions()
					.setPoints(this.northPathLine).setWidth(2).setColor(0xff888888).setGeodesic()
					.setVisible(true));
			northPathOverlay.setTitle(getString(R.string.north_limit));
			northPathOverlay.setInfoWindow(markerStyleAlt);
		} else
			northPathOverlay.setPoints(this.northPathLine);
		
		if (southPathOverlay == null) {
			if(southPathLine != null)
				southPathOverlay = mapView.addPolyline(new PolylineOptions()
					.setPoints(southPathLine).setWidth(2).setColor(0xff888888).setGeodesic()
					.setVisible(true));
			southPathOverlay.setTitle(getString(R.string.south_limit));
			southPathOverlay.setInfoWindow(markerStyleAlt);
		} else
			southPathOverlay.setPoints(southPathLine);

		// The three centerline sections start hidden; their red and blue colours swap with
		// westbound, so the first section is blue for westbound paths.
		if (centerlineOverlayA == null) {
			if(centerlineA != null)
				centerlineOverlayA = mapView.addPolyline(new PolylineOptions().setPoints(
					centerlineA).setWidth(5)
					.setColor(westbound ?  Color.BLUE : Color.RED).setGeodesic().setVisible(false));
			centerlineOverlayA.setTitle(getString(R.string.centerline));
			centerlineOverlayA.setInfoWindow(markerStyleAlt);
		} else
			centerlineOverlayA.setPoints(centerlineA);
		if (centerlineOverlayB == null) {
			if(centerlineB != null)
				centerlineOverlayB = mapView.addPolyline(new PolylineOptions().setPoints(
					centerlineB).setWidth(5)
					.setColor(westbound ? Color.RED : Color.BLUE).setGeodesic().setVisible(false));
			centerlineOverlayB.setTitle(getString(R.string.centerline));
			centerlineOverlayB.id = "centerline2L***";
			centerlineOverlayB.setInfoWindow(markerStyleAlt);
		} else
			centerlineOverlayB.setPoints(centerlineB);
		
		if (centerlineOverlayC == null) {
			if(centerlineC != null)
				centerlineOverlayC = mapView
					.addPolyline(new PolylineOptions().setPoints(centerlineC).setWidth(5)
							.setColor(westbound ? Color.BLUE : Color.RED).setGeodesic()
							.setVisible(false));
			centerlineOverlayC.setTitle(getString(R.string.centerline));
			centerlineOverlayC.setInfoWindow(markerStyleAlt);
		} else {
			centerlineOverlayC.setPoints(centerlineC);
		}
		if(!hideRefineLines){
			if (oneLineStartOverlay == null) {
				if(oneLineStart != null)
					oneLineStartOverlay = mapView.addPolyline(new PolylineOptions()
					.setPoints(oneLineStart).setWidth(2)
					.setColor(westbound ? Color.BLUE : Color.RED).setGeodesic().setVisible(false));
			} else
				oneLineStartOverlay.setPoints(oneLineStart);
		
			if (oneLineEndOverlay == null) {
				if(oneLineEnd != null)
					oneLineEndOverlay = mapView.addPolyline(new PolylineOptions()
					.setPoints(oneLineEnd).setWidth(2)
					.setColor(northbound ? Color.BLUE : Color.RED).setGeodesic().setVisible(false));
			} else
				oneLineEndOverlay.setPoints(oneLineEnd);
		}
		// UTC offset suffix; with "%+6.1f", a time zone of -4 gives "  -4.0" padded to six
		// characters.
		String zoneText = "  " + String.format(getString(R.string.utc_offset) + "%+6.1f " + getString(R.string.hours), EclipseService.timeZone);

		// The -999 latitude marks a path end that was not found. The marker sits at
		// PassSolver.riseState, and its snippet shows riseJd minus deltaT in the chosen time zone.
		if (startPathA != null && startPathA[0] > -900) {

			if (startMarker != null)
				mapView
						.getOverlays().remove(
								startMarker);
			startMarker = mapView.addMarker(new MarkerOptions()
					.setPosition(fromRadians(PassSolver.riseState)).setTitle(
							getString(R.string.eclipse_start))
					.setIcon(getResources().getDrawable(
							R.drawable.my_marker)));
			startMarker
					.setSnippet(JulianDateUtils.formatTimeDecimals(
							PassSolver.riseJd - EclipseService.deltaT,
							EclipseService.timeZone, 0)
							+ zoneText);
			startMarker.setAnchor(markerInset, 1f - markerInset);
			startMarker.setOnMarkerClickListener(markerClickListener);
			startMarker.setInfoWindow(markerStyle);
		}
		if (endPathA != null && endPathA[0] > -900) {
			if (endMarker != null)
				mapView
						.getOverlays().remove(
								endMarker);
			endMarker = mapView.addMarker(new MarkerOptions()
					.setPosition(fromRadians(PassSolver.setState))
					.setTitle(getString(R.string.eclipse_end))
					.setIcon(getResources().getDrawable(R.drawable.my_marker)));
			endMarker
					.setSnippet(JulianDateUtils.formatTimeDecimals(
							PassSolver.setJd - EclipseService.deltaT,
							EclipseService.timeZone, 0)
							+ zoneText);
			endMarker.setAnchor(markerInset, 1f - markerInset);
			endMarker.setOnMarkerClickListener(markerClickListener);
			endMarker.setInfoWindow(markerStyle);
		}
		// The maximum marker needs PassSolver.result with a real latitude in index 0.
		if (PassSolver.result != null && PassSolver.result[0] > -900) {
			
			if (maxMarker != null)
				mapView
						.getOverlays().remove(
								maxMarker);
			maxMarker = mapView.addMarker(new MarkerOptions()
					.setPosition(
							fromRadians(PassSolver.result))
					.setTitle(getString(R.string.eclipse_max))
					.setIcon(getResources().getDrawable(
							R.drawable.my_marker)));
			maxMarker.setSnippet(JulianDateUtils.formatTimeDecimals(PassSolver.maximumJd - EclipseService.deltaT, EclipseService.timeZone, 0) + zoneText);
			maxMarker.setAnchor(markerInset, 1f - markerInset);
			maxMarker.setOnMarkerClickListener(markerClickListener);
			maxMarker.setInfoWindow(markerStyle);
		}
		Log.d(logTag, "addObjects; Added startMark, endMark, maxMark");

		// Alternate start and end markers exist only with refine lines shown and the alternate
		// PassSolver states set.
		if (!hideRefineLines && PassSolver.riseStateAlt != null) {
			if (startMarkerAlt != null)
				mapView
						.getOverlays().remove(
								startMarkerAlt);
			startMarkerAlt = mapView.addMarker(new MarkerOptions()
					.setPosition(fromRadians(PassSolver.riseStateAlt))
					.setTitle(getString(R.string.eclipse_start_alt))
					.setIcon(getResources().getDrawable(
							R.drawable.my_marker_alt)));
			startMarkerAlt
					.setSnippet(JulianDateUtils.formatTimeDecimals(
							PassSolver.riseJdAlt
									- EclipseService.deltaT,
							EclipseService.timeZone, 0)
							+ zoneText);
			startMarkerAlt.setAnchor(markerInset, 1f - markerInset);
			startMarkerAlt.setOnMarkerClickListener(markerClickListener);
			startMarkerAlt.setInfoWindow(markerStyle);
		}
		if (!hideRefineLines && PassSolver.setStateAlt != null) {
			if (endMarkerAlt != null)
				mapView
						.getOverlays().remove(
								endMarkerAlt);
			endMarkerAlt = mapView.addMarker(new MarkerOptions()
					.setPosition(fromRadians(PassSolver.setStateAlt))
					.setTitle(getString(R.string.eclipse_end_alt))
					.setIcon(getResources().getDrawable(
							R.drawable.my_marker_alt)));
			endMarkerAlt
					.setSnippet(JulianDateUtils.formatTimeDecimals(PassSolver.setJdAlt - EclipseService.deltaT, EclipseService.timeZone, 0) + zoneText);
			endMarkerAlt.setAnchor(markerInset, 1f - markerInset);
			endMarkerAlt.setOnMarkerClickListener(markerClickListener);
			endMarkerAlt.setInfoWindow(markerStyle);
		}
		// The home marker is skipped while tracking is paused or in flight mode.
		if (originMarker != null)
			mapView.getOverlays().remove(originMarker);
		// Also skipped when flight mode uses the GPS position.
		if (originPoint != null && !trackingPaused && !(EclipseFlight.enabled && EclipseService.useGpsPosition)) {
			originMarker = mapView.addMarker(new MarkerOptions()
					.setPosition(originPoint).setTitle(originName)
					.setIcon(getResources().getDrawable(
							R.drawable.home)));
			originMarker.setAnchor(markerInset, 1f - markerInset);
			originMarker.setInfoWindow(markerStyleAlt);
		}

		// Flight markers and track are drawn only when the flight times are computed, not entered
		// by hand.
		if (EclipseFlight.enabled && !EclipseFlight.manualTimes)
			addFlightObjects();
	}

	/**
	 * Fills every point list from scratch. It finds the path's start and end, the limit, state and
	 * edge points, then steps time from just before rise until past set while any line still gets
	 * points, and finally caps the line ends with the fixed points. Arrays hold latitude and
	 * longitude in radians in 0 and 1 and a time in 2.
	 */
	public void calcCenterline() {
		final long startMs = System.currentTimeMillis();
		centerlineA = new ArrayList<GeoPoint>();
		centerlineB = new ArrayList<GeoPoint>();
		centerlineC = new ArrayList<GeoPoint>();
		centerlineTrack = new ArrayList<GeoPoint>();
		northLimitLine = new ArrayList<GeoPoint>();
		southLimitLine = new ArrayList<GeoPoint>();
		northPathLine = new ArrayList<GeoPoint>();
		southPathLine = new ArrayList<GeoPoint>();
		outerStartLine = new ArrayList<GeoPoint>();
		innerStartLine = new ArrayList<GeoPoint>();
		outerEndLine = new ArrayList<GeoPoint>();
		innerEndLine = new ArrayList<GeoPoint>();
		outerStartLineAlt = new ArrayList<GeoPoint>();
		innerStartLineAlt = new ArrayList<GeoPoint>();
		outerEndLineAlt = new ArrayList<GeoPoint>();
		innerEndLineAlt = new ArrayList<GeoPoint>();
		oneLineStart = new ArrayList<GeoPoint>();
		oneLineEnd = new ArrayList<GeoPoint>();
		riseLine = new ArrayList<GeoPoint>();
		setLine = new ArrayList<GeoPoint>();
		zoneLines = new ArrayList<List<GeoPoint>>();
		zoneLinesAlt = new ArrayList<List<GeoPoint>>();
		for (int i = 1; i <= 9; i++) {
			zoneLines.add(new ArrayList<GeoPoint>());
			zoneLinesAlt.add(new ArrayList<GeoPoint>());
		}
		PassSolver.refresh();
		// The ephemeris maximum time is read before reset, because it is the fallback center of
		// the search window.
		double maxTime = EclipseService.calculator.ephemeris.getMaxTime();
		EclipseService.calculator.ephemeris.reset();
		PassSolver.result = new double[4];
		PassSolver.searchPass(true, startPathA = new double[3], applyRefraction);
		PassSolver.searchPass(false, endPathA = new double[3], applyRefraction);
		EclipseResult state;
		// noContact in index 2 means searchPass found no time. The else branch then marks
		// both ends with latitude -999 (dropped by addPoint and turned into null at the end) and
		// uses ±1.5 h around the maximum instead.
		if (startPathA[2] != EclipseFinder.noContact && endPathA[2] != EclipseFinder.noContact) {
			// With both ends found, the culmination is computed first and the state is taken at
			// its time.
			PassSolver.computeCulmination();
			state = EclipseService.calculator.stateAt(PassSolver.result[2]);
		} else {
			// no rise/set found: search 1.5 hours around the maximum
			startPathA[2] = maxTime - 1.5;
			startPathA[0] = -999;
			endPathA[2] = 1.5 + maxTime;
			endPathA[0] = -999;
			PassSolver.result[2] = maxTime;
			state = EclipseService.calculator.stateAt(PassSolver.result[2]);
			PassSolver.computeCulmination();
		}
		// A limit point whose latitude is -999 or less copies its partner, so each start and end
		// pair holds at least one usable point when either was found.
		limitStartA = new double[3];
		limitStartB = new double[3];
		limitEndA = new double[3];
		limitEndB = new double[3];
		PassSolver.iterateTarget(startPathA[2], true, true, 0, limitStartA, applyRefraction);
		PassSolver.iterateTarget(startPathA[2], true, false, 0, limitStartB, applyRefraction);
		PassSolver.iterateTarget(endPathA[2], false, true, 0, limitEndA, applyRefraction);
		PassSolver.iterateTarget(endPathA[2], false, false, 0, limitEndB, applyRefraction);
		if (limitStartA[0] <= -999)
			System.arraycopy(limitStartB, 0, limitStartA, 0, 3);
		if (limitStartB[0] <= -999)
			System.arraycopy(limitStartA, 0, limitStartB, 0, 3);
		if (limitEndA[0] <= -999)
			System.arraycopy(limitEndB, 0, limitEndA, 0, 3);
		if (limitEndB[0] <= -999)
			System.arraycopy(limitEndA, 0, limitEndB, 0, 3);
		// Rows 0 and 1 are the start pair and rows 2 and 3 the end pair, each ordered by time; the
		// loop's limitIndex consumes them in this order.
		double[][] limitPoints = new double[4][3];
		System.arraycopy(limitStartA, 0, limitPoints[0], 0, 3);
		System.arraycopy(limitStartB, 0, limitPoints[1], 0, 3);
		// A time at or below noContact also marks a missing point. Either pair member is
		// replaced by the other before sorting, so the time comparison below never puts a missing
		// point first.
		if (limitPoints[0][2] <= EclipseFinder.noContact)
			System.arraycopy(limitStartB, 0, limitPoints[0], 0, 3);
		if (limitPoints[1][2] <= EclipseFinder.noContact)
			System.arraycopy(limitStartA, 0, limitPoints[1], 0, 3);
		// keep the limit points ordered by time
		if (limitPoints[0][2] > limitPoints[1][2]) {
			// Example: start times 10.2 and 10.1 put limitStartB first.
			System.arraycopy(limitStartA, 0, limitPoints[1], 0, 3);
			System.arraycopy(limitStartB, 0, limitPoints[0], 0, 3);
		}
		System.arraycopy(limitEndA, 0, limitPoints[2], 0, 3);
		System.arraycopy(limitEndB, 0, limitPoints[3], 0, 3);
		if (limitPoints[2][2] <= EclipseFinder.noContact)
			System.arraycopy(limitEndB, 0, limitPoints[2], 0, 3);
		if (limitPoints[3][2] <= EclipseFinder.noContact)
			System.arraycopy(limitEndA, 0, limitPoints[3], 0, 3);
		if (limitPoints[2][2] > limitPoints[3][2]) {
			System.arraycopy(limitEndA, 0, limitPoints[3], 0, 3);
			System.arraycopy(limitEndB, 0, limitPoints[2], 0, 3);
		}
		// The fourth iterateTarget argument matches the solveIterative calls in the loop: 0 for
		// the path lines, 1 for the south/north limit lines, v/10.0 for the zone lines. These
		// state points later cap the two ends of the limit lines.
		startStateA = new double[3];
		PassSolver.iterateTarget(startPathA[2], true, true, 1, startStateA, applyRefraction);
		startStateB = new double[3];
		PassSolver.iterateTarget(startPathA[2], true, false, 1, startStateB, applyRefraction);
		endStateA = new double[3];
		PassSolver.iterateTarget(endPathA[2], false, true, 1, endStateA, applyRefraction);
		endStateB = new double[3];
		PassSolver.iterateTarget(endPathA[2], false, false, 1, endStateB, applyRefraction);
		// Edge points from solveTangent with its second argument false; edgeStartA and
		// endMarkPoint seed the first point of the start and end edge lines, edgeStartB and
		// edgeEndB close the inner lines.
		double[] edgeStartA = new double[4];
		double[] edgeStartB = new double[4];
		endMarkPoint = new double[4];
		double[] edgeEndB = new double[4];
		PassSolver.solveTangent(true, false, true, edgeStartA, applyRefraction);
		PassSolver.solveTangent(true, false, false, edgeStartB, applyRefraction);
		PassSolver.solveTangent(false, false, false, endMarkPoint, applyRefraction);
		PassSolver.solveTangent(false, false, true, edgeEndB, applyRefraction);
		// Sampling starts 0.05 h (3 minutes) before the rise state time.
		double time = PassSolver.riseState[2] - 0.05;
		Log.d(logTag, "**************** calcCenterline, Refr: " + applyRefraction);
		double[] centerPoint = new double[4];
		// The initial distance only matters until the first step, where time differs from
		// state.epoch and state is recomputed.
		double distance = 1.1;
		// lastTime keeps the time of the last center point tried; staying below the end time means
		// the end point is still appended.
		double lastTime = -10;
		boolean connected = false;
		int insertIndex = 0;
		int oneLineIndex = 0;
		boolean connectedAlt = false;
		boolean firstPass = true;
		boolean oneLineStarted = false;
		int section = 1;
		int insertIndexAlt = 0;
		int limitIndex = 0;
		// Both times stay at noContact until a one-solution step records a real epoch.
		double riseLineStartTime = EclipseFinder.noContact;
		double riseLineEndTime = EclipseFinder.noContact;
		// insertAtStart and appendAtEnd switch to false once a limit point is met on the A or B
		// side; later points then go into the inner lines.
		boolean insertAtStart = true;
		boolean appendAtEnd = true;
		boolean pointsFound;
		double[] endPoint;
		double endTime;
		do {
			// finer steps near rise and set, except close to the limits
			double step;
			// Fine steps are only used when PassSolver.status > 1 and time is within 0.016 h (about 58
			// s) of rise or set, but not while distance is within 0.05 of 1 ± state.l1.
			if (PassSolver.status > 1
					&& (!(Math.abs(time - startPathA[2]) > 0.016) || !(Math.abs(time - endPathA[2]) > 0.016))
					&& !(Math.abs(distance - state.l1 - 1) < 0.05)
					&& !(Math.abs(distance + state.l1 - 1) < 0.05))
				step = 0.003;
			else
				step = 0.01;
			// Example: step 0.01, rise at 10.123 and time 10.119 differ by 0.004, below 0.005, so
			// this step lands exactly on the rise time.
			if (Math.abs(time - startPathA[2]) < step / 2)
				time = startPathA[2];
			if (Math.abs(time - endPathA[2]) < step / 2)
				time = endPathA[2];
			if (time != state.epoch) {
				state = EclipseService.calculator.stateAt(time);
				distance = state.radius();
			}
			// Beyond 1.04, the center search is seeded with latitude 0 and a longitude moved 20°
			// per hour away from the nearer end. Example: start at 10 h, time 9.9 h gives start
			// longitude minus 2°.
			if (distance > 1.04) {
				double startT = startPathA[2];
				double endT = endPathA[2];
				if (time <= (startT + endT) / 2)
					centerPoint[1] = startPathA[1] - (startT - time) * Math.toRadians(20);
				else
					centerPoint[1] = endPathA[1] + (time - endT) * Math.toRadians(20);
				centerPoint[0] = 0;
			}
			// Steps with the shadow farther than state.l1 + 1.09 find nothing, and pointsFound
			// stays false so the loop can end.
			if (distance <= state.l1 + 1.09) {
				// Reset each step; any line that gains a point sets it again and keeps the loop
				// going.
				pointsFound = false;
				// Center points are sought only between the start and end times.
				if (time >= startPathA[2] && time <= endPathA[2] && PassSolver.computeCenterPoint(state, centerPoint)) {
					try {
						// The first center point fixes westbound and northbound from the sign of
						// its fourth value, and the start point is put in front of it under the
						// refraction or time test.
						if (centerlineA.size() == 0) {
							westbound = centerPoint[3] < 0;
							northbound = westbound;
							if (time >= startPathA[2] && applyRefraction || centerPoint[2] > startPathA[2])
								addPoint(startPathA, centerlineA);
						}
						// a sign change of the center point starts the next centerline section
						if (northbound != (centerPoint[3] < 0)) {
							section++;
							if (section == 2) {
								if (!westbound)
									addPoint(centerPoint, centerlineA);
								else
									centerlineB.add(centerlineA.get(centerlineA.size() - 1));
							} else if (section == 3)
								centerlineC.add(centerlineB.get(centerlineB.size() - 1));
						}
						if (section == 1)
							addPoint(centerPoint, centerlineA);
						else if (section == 2)
							addPoint(centerPoint, centerlineB);
						else if (section == 3)
							addPoint(centerPoint, centerlineC);
						northbound = centerPoint[3] < 0;
						pointsFound = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Set even when no center point was found.
					lastTime = time;
				}
				double[] horizonA = new double[4];
				double[] horizonB = new double[4];
				// Horizon lines are only searched while the distance exceeds 0.95 - state.l1.
				if (distance > 0.95 - state.l1) {
					if (PassSolver.solveLimitPoints(state, horizonA, horizonB, false, applyRefraction)) {
						// The first pass fills the rise-side lines (outerStartLine,
						// innerStartLine, outerStartLineAlt, innerStartLineAlt). After the
						// horizon points are lost, the else branch below switches to the
						// set-side lines (outerEndLine, innerEndLine, outerEndLineAlt,
						// innerEndLineAlt).
						if (firstPass) {
							// The first start edge point goes in only while both outer start lists
							// are empty.
							if (outerStartLine.size() + outerStartLineAlt.size() == 0)
								addPoint(edgeStartA, outerStartLine);
							// At most four limit points are placed; each is used once the step
							// time passes its time and goes to the side whose horizon latitude is
							// closer.
							if (limitIndex < 4) {
								double[] limitPoint = limitPoints[limitIndex];
								if (time > limitPoint[2]) {
									if (Math.abs(limitPoint[0] - horizonA[0]) < Math.abs(limitPoint[0] - horizonB[0])) {
										// Limit points go into outerStartLine/innerStartLine
										// when outerStartLineAlt and innerStartLineAlt are both
										// still empty, or when this is the first limit point;
										// later ones go into outerStartLineAlt/innerStartLineAlt.
										if (outerStartLineAlt.size() <= 0 && innerStartLineAlt.size() <= 0 || limitIndex <= 0) {
											// Into the front of the outer line and at the running
											// insert index of the inner line.
											insertPoint(limitPoint, 0, outerStartLine);
											insertIndex = insertPoint(limitPoint, insertIndex, innerStartLine);
										} else {
											insertPoint(limitPoint, 0, outerStartLineAlt);
											insertIndexAlt = insertPoint(limitPoint, insertIndexAlt, innerStartLineAlt);
										}
										insertAtStart = false;
									} else {
										if (outerStartLineAlt.size() <= 0 && innerStartLineAlt.size() <= 0 || limitIndex <= 0) {
											addPoint(limitPoint, outerStartLine);
											insertPoint(limitPoint, insertIndex, innerStartLine);
										} else {
											addPoint(limitPoint, outerStartLineAlt);
											insertPoint(limitPoint, insertIndexAlt, innerStartLineAlt);
										}
										appendAtEnd = false;
									}
									// Two limit points with close times can both be passed in one
									// step; the second is then skipped.
									limitIndex++;
									if (limitIndex < 4 && time > limitPoints[limitIndex][2])
										limitIndex++;
								}
							}
							// The sign of index 3 picks the line. A points grow lines from the
							// front and B points grow them at the end, so each list reads as one
							// continuous curve. The first point with index 3 below 0.01 is also
							// put into outerStartLine so that the two curves meet; the
							// connected flag ensures this happens only once.
							if (horizonA[3] <= 0) {
								// Points with a non-positive fourth value go into the main start
								// lines, the others into the alternate lines.
								if (insertAtStart)
									insertPoint(horizonA, 0, outerStartLine);
								else
									insertIndex = insertPoint(horizonA, insertIndex, innerStartLine);
							} else if (insertAtStart) {
								if (!connected && horizonA[3] < 0.01) {
									insertPoint(horizonA, 0, outerStartLine);
									connected = true;
								}
								insertPoint(horizonA, 0, outerStartLineAlt);
							} else {
								if (!connectedAlt && horizonA[3] < 0.01) {
									insertIndex = insertPoint(horizonA, insertIndex, innerStartLine);
									connectedAlt = true;
								}
								insertIndexAlt = insertPoint(horizonA, insertIndexAlt, innerStartLineAlt);
							}
							if (horizonB[3] <= 0) {
								if (appendAtEnd)
									addPoint(horizonB, outerStartLine);
								else
									insertPoint(horizonB, insertIndex, innerStartLine);
							} else if (appendAtEnd) {
								if (!connected && horizonB[3] < 0.01) {
									addPoint(horizonB, outerStartLine);
									connected = true;
								}
								addPoint(horizonB, outerStartLineAlt);
							} else {
								if (!connectedAlt && horizonB[3] < 0.01) {
									insertPoint(horizonB, insertIndex, innerStartLine);
									connectedAlt = true;
								}
								insertPoint(horizonB, insertIndexAlt, innerStartLineAlt);
							}
						} else {
							// The first set-side point starts outerEndLine from endMarkPoint, also
							// starts outerEndLineAlt when its fourth value is not positive, and
							// resets both insert indexes.
							if (outerEndLine.size() + outerEndLineAlt.size() == 0) {
								addPoint(endMarkPoint, outerEndLine);
								if (endMarkPoint[3] <= 0) {
									addPoint(endMarkPoint, outerEndLineAlt);
									connected = true;
								}
								insertIndexAlt = 0;
								insertIndex = 0;
							}
							if (limitIndex < 4) {
								double[] limitPoint = limitPoints[limitIndex];
								if (time > limitPoint[2]) {
									if (Math.abs(limitPoint[0] - horizonA[0]) < Math.abs(limitPoint[0] - horizonB[0])) {
										// On the set side, limit points at index 3 always go into
										// the main end lines.
										if (outerEndLineAlt.size() <= 0 && innerEndLineAlt.size() <= 0 || limitIndex >= 3) {
											insertPoint(limitPoint, 0, outerEndLine);
											insertIndex = insertPoint(limitPoint, insertIndex, innerEndLine);
										} else {
											insertPoint(limitPoint, 0, outerEndLineAlt);
											insertIndexAlt = insertPoint(limitPoint, insertIndexAlt, innerEndLineAlt);
										}
										insertAtStart = false;
									} else {
										if (outerEndLineAlt.size() <= 0 && innerEndLineAlt.size() <= 0 || limitIndex >= 3) {
											addPoint(limitPoint, outerEndLine);
											insertPoint(limitPoint, insertIndex, innerEndLine);
										} else {
											addPoint(limitPoint, outerEndLineAlt);
											insertPoint(limitPoint, insertIndexAlt, innerEndLineAlt);
										}
										appendAtEnd = false;
									}
									limitIndex++;
									if (limitIndex < 4 && time > limitPoints[limitIndex][2])
										limitIndex++;
								}
							}
							// This mirrors the first-pass logic with the sign tests reversed (>= 0
							// here, <= 0 on the rise side). It uses connected/connectedAlt to join
							// outerEndLineAlt/innerEndLineAlt to outerEndLine/innerEndLine once.
							if (horizonA[3] >= 0) {
								// On the set side, points with a non-negative fourth value go into
								// the main end lines.
								if (insertAtStart)
									insertPoint(horizonA, 0, outerEndLine);
								else {
									if (!connectedAlt && innerEndLineAlt.size() > 0) {
										insertIndexAlt = insertPoint(horizonA, insertIndexAlt, innerEndLineAlt);
										connectedAlt = true;
									}
									insertIndex = insertPoint(horizonA, insertIndex, innerEndLine);
								}
							} else if (insertAtStart) {
								if (!connected && horizonA[3] > -0.01) {
									insertPoint(horizonA, 0, outerEndLine);
									connected = true;
								}
								insertPoint(horizonA, 0, outerEndLineAlt);
							} else
								insertIndexAlt = insertPoint(horizonA, insertIndexAlt, innerEndLineAlt);
							if (horizonB[3] >= 0) {
								if (appendAtEnd) {
									if (!connected && outerEndLineAlt.size() > 0) {
										addPoint(horizonB, outerEndLineAlt);
										connected = true;
									}
									addPoint(horizonB, outerEndLine);
								} else {
									if (!connectedAlt && innerEndLineAlt.size() > 0) {
										insertPoint(horizonB, insertIndex, innerEndLineAlt);
										connectedAlt = true;
									}
									insertPoint(horizonB, insertIndex, innerEndLine);
								}
							} else if (appendAtEnd) {
								if (!connected && outerEndLineAlt.size() == 0) {
									addPoint(horizonB, outerEndLine);
									connected = true;
								}
								addPoint(horizonB, outerEndLineAlt);
							} else
								insertPoint(horizonB, insertIndexAlt, innerEndLineAlt);
						}
						pointsFound = true;
					} else if (outerStartLine.size() > 5) {
						if (firstPass) {
							if (outerStartLineAlt.size() > 0 || innerStartLineAlt.size() > 0)
								insertPoint(edgeStartB, insertIndexAlt, innerStartLineAlt);
							insertPoint(edgeStartB, insertIndex, innerStartLine);
						}
						if (outerEndLine.size() + outerEndLineAlt.size() == 0) {
							insertIndexAlt = 0;
							connectedAlt = false;
							firstPass = false;
							insertAtStart = true;
							appendAtEnd = true;
							connected = false;
						}
					}
				}
				// Rise and set refine lines come from countSolutions while the distance exceeds
				// 0.9 - state.l1.
				if (distance > 0.9 - state.l1) {
					double[] oneLineA = new double[3];
					double[] oneLineB = new double[3];
					int count = PassSolver.countSolutions(state, oneLineA, oneLineB, applyRefraction);
					if (count > 0) {
						if (firstPass) {
							// A single solution marks where the line turns: the index goes to the
							// end of riseLine when A exists, else to 0.
							if (count == 1) {
								if (oneLineA[0] > -999)
									oneLineIndex = riseLine.size();
								else
									oneLineIndex = 0;
								oneLineStarted = true;
							}
							// After the turn, pairs are inserted around that index, B before A, so
							// both branches grow toward the turn.
							if (oneLineStarted && count == 2) {
								insertPoint(oneLineB, oneLineIndex, riseLine);
								oneLineIndex = insertPoint(oneLineA, oneLineIndex, riseLine);
							} else {
								addPoint(oneLineA, riseLine);
								insertPoint(oneLineB, 0, riseLine);
							}
							// riseLineStartTime/riseLineEndTime record the step times of B and A
							// points. After the loop, they choose which start limit point closes
							// each end of riseLine.
							if (oneLineB[0] > -999) {
								riseLineStartTime = state.epoch;
								if (riseLineEndTime <= EclipseFinder.noContact)
									riseLineEndTime = riseLineStartTime;
							}
							// If no B point was recorded yet, both times take this step's epoch.
							if (oneLineA[0] > -999) {
								riseLineEndTime = state.epoch;
								if (riseLineStartTime <= EclipseFinder.noContact) {
									riseLineStartTime = riseLineEndTime;
									riseLineEndTime = riseLineStartTime;
								}
							}
						} else {
							// Points on the set line are inserted around a running index that
							// restarts at 0 for an empty list.
							if (setLine.isEmpty())
								oneLineIndex = 0;
							insertPoint(oneLineA, oneLineIndex, setLine);
							oneLineIndex = insertPoint(oneLineB, oneLineIndex, setLine);
						}
					}
				}
				try {
					// horizonB serves as input and output, so each solve starts from the previous
					// result.
					if (distance <= 1.1 && PassSolver.solveIterative(state, horizonB, 1, 1)) {
						addPoint(horizonB, northLimitLine);
						pointsFound = true;
					}
					// The south search starts with the current center latitude in horizonB[0]
					// rather than the north result.
					horizonB[0] = centerPoint[0];
					if (distance <= 1.1 && PassSolver.solveIterative(state, horizonB, 1, -1)) {
						addPoint(horizonB, southLimitLine);
						pointsFound = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The path lines are searched while the distance stays within state.l1 + 1.05.
				if (distance <= state.l1 + 1.05 && PassSolver.solveIterative(state, horizonB, 0, 1)) {
					try {
						addPoint(horizonB, northPathLine);
						pointsFound = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (distance <= state.l1 + 1.05 && PassSolver.solveIterative(state, horizonB, 0, -1)) {
					try {
						addPoint(horizonB, southPathLine);
						pointsFound = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Zone lines use target v / 10, e.g. 0.5 for the 50 % line; sign +1 fills
				// zoneLines, -1 fills zoneLinesAlt.
				for (int v = minStep; v <= maxStep; v++) {
					if (distance <= state.l1 / 2 + 1.05
							&& PassSolver.solveIterative(state, horizonB, v / 10.0, 1)) {
						try {
							addPoint(horizonB, zoneLines.get(v - minStep));
							pointsFound = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (distance <= state.l1 / 2 + 1.05
							&& PassSolver.solveIterative(state, horizonB, v / 10.0, -1)) {
						try {
							addPoint(horizonB, zoneLinesAlt.get(v - minStep));
							pointsFound = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else
				pointsFound = false;
			// The loop ends once time is past the end plus 0.1 h and a whole step added no point
			// to any line.
			time += step;
			endPoint = endPathA;
			endTime = endPoint[2];
		} while (time <= endTime + 0.1 || pointsFound);
		// The end point closes the current centerline section unless the last center point came
		// later, or always with refraction.
		if (lastTime < endTime || applyRefraction) {
			if (section == 1)
				addPoint(endPoint, centerlineA);
			else if (section == 2)
				addPoint(endPoint, centerlineB);
			else if (section == 3)
				addPoint(endPoint, centerlineC);
		}
		if (outerEndLineAlt.size() + innerEndLineAlt.size() > 0)
			Log.d(logTag, "node1Connected " + connected + "   node2Connected " + connected);
		// Non-empty limit lines get their iterateTarget end points at both ends; path lines get
		// the limit points.
		if (northLimitLine.size() != 0) {
			insertPoint(startStateA, 0, northLimitLine);
			addPoint(endStateA, northLimitLine);
		}
		if (southLimitLine.size() != 0) {
			insertPoint(startStateB, 0, southLimitLine);
			addPoint(endStateB, southLimitLine);
		}
		if (northPathLine.size() != 0) {
			insertPoint(limitStartA, 0, northPathLine);
			addPoint(limitEndA, northPathLine);
		}
		if (southPathLine.size() != 0) {
			insertPoint(limitStartB, 0, southPathLine);
			addPoint(limitEndB, southPathLine);
		}
		double[] zonePoint = new double[3];
		// Zone lines are capped with iterateTarget points for their own fraction at the start and
		// end times.
		for (int v = minStep; v <= maxStep; v++) {
			if (zoneLines.get(v - minStep).size() != 0) {
				PassSolver.iterateTarget(startPathA[2], true, true, v / 10.0, zonePoint, applyRefraction);
				insertPoint(zonePoint, 0, zoneLines.get(v - minStep));
				PassSolver.iterateTarget(endPathA[2], false, true, v / 10.0, zonePoint, applyRefraction);
				addPoint(zonePoint, zoneLines.get(v - minStep));
			}
			if (zoneLinesAlt.get(v - minStep).size() != 0) {
				PassSolver.iterateTarget(startPathA[2], true, false, v / 10.0, zonePoint, applyRefraction);
				insertPoint(zonePoint, 0, zoneLinesAlt.get(v - minStep));
				PassSolver.iterateTarget(endPathA[2], false, false, v / 10.0, zonePoint, applyRefraction);
				addPoint(zonePoint, zoneLinesAlt.get(v - minStep));
			}
		}
		// When a set line exists, both ends of riseLine are closed with whichever start limit
		// point lies closer in time to riseLineStartTime or riseLineEndTime. Without one, riseLine
		// runs between the start and end limit points, in the order given by which is nearer
		// riseLineStartTime.
		if (setLine.size() != 0) {
			addPoint(limitEndA, setLine);
			insertPoint(limitEndB, 0, setLine);
			if (riseLine.size() != 0) {
				if (Math.abs(riseLineStartTime - limitStartA[2]) < Math.abs(riseLineStartTime - limitStartB[2]))
					insertPoint(limitStartA, 0, riseLine);
				else
					insertPoint(limitStartB, 0, riseLine);
				if (Math.abs(riseLineEndTime - limitStartA[2]) < Math.abs(riseLineEndTime - limitStartB[2]))
					addPoint(limitStartA, riseLine);
				else
					addPoint(limitStartB, riseLine);
			}
		} else if (riseLine.size() != 0) {
			if (Math.abs(riseLineStartTime - limitStartA[2]) < Math.abs(riseLineStartTime - limitEndA[2])) {
				Log.d(logTag, String.format(Locale.US, "OneLine, startMRise %.2f , xtPNS %.2f, xtPNE: %.2f",
						riseLineStartTime, limitStartA[2], limitEndA[2]));
				insertPoint(limitStartA, 0, riseLine);
				addPoint(limitEndA, riseLine);
			} else {
				Log.d(logTag, String.format(Locale.US, "OneLine, startMRise %.2f , xtPNS %.2f, xtPNE: %.2f",
						riseLineStartTime, limitStartA[2], limitEndA[2]));
				insertPoint(limitEndA, 0, riseLine);
				addPoint(limitStartA, riseLine);
			}
		}
		// Refine edge lines are built after the loop, only when they are shown.
		if (!hideRefineLines)
			calcOneLines();
		// The inner end line is closed with edgeEndB at the final insert index.
		if (outerEndLine.size() > 0)
			insertPoint(edgeEndB, insertIndex, innerEndLine);
		// Turning the -999 marker into null lets addObjects and the menu skip the missing end.
		if (startPathA[0] < -900)
			startPathA = null;
		if (endPathA[0] < -900)
			endPathA = null;
		Log.d(logTag, "    ************ calcCenterline finished, duration [ms]: "
				+ (System.currentTimeMillis() - startMs));
	}

	/**
	 * This builds the refine lines from edge points (second solveTangent argument true), sampling
	 * 100 equal steps between them. If edgeStartB exists, the first line stops there and a second
	 * pass runs from edgeEndB to edgeEndA. Example: edges at 0 h and 1 h give a step of 0.01 h.
	 */
	public void calcOneLines() {
		// Both lists are replaced, so earlier refine lines are dropped even when no new edges are
		// found.
		oneLineStart = new ArrayList<GeoPoint>();
		oneLineEnd = new ArrayList<GeoPoint>();
		double[] pointA = new double[3];
		double[] pointB = new double[3];
		double[] edgeStartA = new double[3];
		double[] edgeStartB = new double[3];
		double[] edgeEndB = new double[3];
		double[] edgeEndA = new double[3];
		PassSolver.solveTangent(true, true, true, edgeStartA, applyRefraction);
		PassSolver.solveTangent(true, true, false, edgeStartB, applyRefraction);
		PassSolver.solveTangent(false, true, false, edgeEndB, applyRefraction);
		PassSolver.solveTangent(false, true, true, edgeEndA, applyRefraction);
		double startTime = edgeStartA[2];
		// Nothing is built unless both the start and end edges exist.
		if (startTime > EclipseFinder.noContact) {
			double endTime = edgeEndA[2];
			if (endTime > EclipseFinder.noContact) {
				double splitTime = edgeStartB[2];
				// With a split, the end line is seeded with edgeEndB and the first sweep stops at
				// edgeStartB.
				if (splitTime > EclipseFinder.noContact) {
					addPoint(edgeEndB, oneLineEnd);
					endTime = splitTime;
				}
				double step = (endTime - startTime) / 100;
				addPoint(edgeStartA, oneLineStart);
				double time = startTime + step;
				boolean firstLine = true;
				// The outer loop runs once without a split; with one it runs a second time for the
				// end line.
				do {
					// The second sweep starts one step after edgeEndB and uses its own 100-part
					// step up to edgeEndA.
					if (!firstLine) {
						time = edgeEndB[2] + step;
						endTime = edgeEndA[2];
						step = (endTime - time) / 100;
					}
					do {
						if (PassSolver.solveLimitPoints(EclipseService.calculator.timeAt(time), pointA, pointB, true,
								applyRefraction)) {
							// A points grow the start line at its front and B points at its end,
							// so the list runs through both branches; the end line grows the other
							// way round.
							if (firstLine) {
								insertPoint(pointA, 0, oneLineStart);
								addPoint(pointB, oneLineStart);
							} else {
								addPoint(pointA, oneLineEnd);
								insertPoint(pointB, 0, oneLineEnd);
							}
						}
						time += step;
					} while (time <= endTime);
					if (firstLine) {
						// Sweeps with fewer than 10 points are discarded; kept lines are closed at
						// both ends with the edge point so they form a loop.
						if (oneLineStart.size() < 10)
							oneLineStart = new ArrayList<GeoPoint>();
						else {
							addPoint(edgeStartB, oneLineStart);
							insertPoint(edgeStartB, 0, oneLineStart);
						}
					} else if (oneLineEnd.size() < 10)
						oneLineEnd = new ArrayList<GeoPoint>();
					else {
						addPoint(edgeEndA, oneLineEnd);
						insertPoint(edgeEndA, 0, oneLineEnd);
					}
					firstLine = !firstLine;
				} while (!firstLine && edgeStartB[2] > EclipseFinder.noContact);
			}
		}
	}

	/**
	 * Sets the theme, title and home point from the intent, builds the map view, its listeners and
	 * marker styles, and adds the touch overlay. The calculation itself starts in onResume through
	 * setUpMap.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final long startMs = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		// The theme extra defaults to Material from API 21, otherwise Holo.
		setTheme(getIntent()
				.getIntExtra("theme",
						android.os.Build.VERSION.SDK_INT >= 21 ? android.R.style.Theme_Material
								: android.R.style.Theme_Holo));
		Log.d(logTag, "#### EclipseOSM.onCreate");

		OsmMapView.logTag = logTag;
		OsmdroidConfig.setOsmPath(this);

		try {
			// eclipseNumber is forced before the title is formatted, since the title reads that
			// eclipse's date.
			if (getPackageName().contains("eclipse2017")){
				// The eclipse number is forced for one package name.
				EclipseService.eclipseNumber = 104;
			}
			titleText = String.format(EclipseActivity.locationLabel,
					DateFormatUtils.formatPattern(
					EclipseService.calculator.ephemeris.epoch,
					EclipseService.timeZone,
					"yyyy MMM dd",
					EclipseService.ttsLocale));
		} catch (Exception e2) {
			// If formatting fails, the raw label becomes the title.
			titleText = EclipseActivity.locationLabel;
		}

		try {
			originPoint = new GeoPoint(getIntent().getDoubleExtra("LAT", 0),
					getIntent().getDoubleExtra("LON", 0));
			originName = GeoCoordinate.joinLabels(
					getIntent().getStringExtra("NAME"),
					getIntent().getStringExtra("COUNTRY"));
			// Following needs both the USE_GPS extra and coarse location permission.
			followGps = getIntent().getBooleanExtra("USE_GPS", followGps) && PermissionUtils.hasCoarseLocationPermission(this);
			SharedPreferences prefs = getSharedPreferences(EclipseMap.prefsName, 0);
			prefs.edit().putBoolean("followGPS", followGps).commit();
			Log.d(logTag, String.format(Locale.US,
					"**** Got Intent Data, Name: %s, %.3f deg, %.3f deg",
					originName, originPoint.getLatitude(), originPoint.getLongitude()));
		} catch (Exception e1) {
			e1.printStackTrace();
			originPoint = new GeoPoint(EclipseService.observer.getLatitude(),
					 EclipseService.observer.getLongitude());
			originName = EclipseService.observer.getName();
		}
		coordFormat = Local_Circumstances.coordFormatKeysDms[EclipseActivity.dmsMode];

		showExtraDetails = Local_Circumstances.showExtraDetails;
		appContext = this;
		SharedPreferences prefs = getSharedPreferences(prefsName, 0);
		// The stored followGPS value in this activity's preferences wins; the intent value is only
		// the default.
		followGps = prefs.getBoolean("followGPS", followGps);

		setContentView(R.layout.activity_map);
		infoText = ((TextView) findViewById(R.id.infoTxtView));
		if (EclipseActivity.expertMode)
			infoText.setTextColor(0xa0000000);
		OsmMapView.highZoomFormat = Local_Circumstances.coordFormatKeysDms[EclipseActivity.dmsMode];
		OsmMapView.lowZoomFormat = Local_Circumstances.coordFormatKeysShort[EclipseActivity.dmsMode];
		mapView = ((OsmMapView) findViewById(R.id.mapview2));
		// Without the license flag the alternate tiles are disabled and OSM use is forced.
		if (OsmMapView.googleLicensePresent)
			OsmMapView.googleTilesEnabled = !EclipseActivity.useOsm;
		else{
			OsmMapView.googleTilesEnabled = false;
			EclipseActivity.useOsm = true;
		}

		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapView.setClickable(true);
		mapController = (org.osmdroid.views.MapController) mapView
				.getController();
		mapController.setZoom(3);
		mapView.mapDisabled = overlaysHidden;
		// onZoom marks the time, invalidates the info text, clears the line cache, records
		// savedCenter for the first three zooms, and starts the 300 ms timer unless it runs;
		// onScroll only clears the cache.
		mapView.setMapListener(new MapListener() {
			@Override
			public boolean onZoom(ZoomEvent event) {
				lastMapMoveMs = System.currentTimeMillis(); // start timer
				centerInfoText = "...";
				if (PolylineOverlay.cacheBitmap != null)
					PolylineOverlay.cacheBitmap.eraseColor(0);
				if(centerChangeCount <= 2){
					savedCenter = mapView.getMapCenter();
				centerChangeCount++;
				}
				if (mapMoveTimerActive == false) {
					mapMoveTimer = new Timer();
					mapMoveTimerActive = true;
					mapMoveTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(mapMoveRunnable);
						}
					}, 0, 300);
				}else
					updateInfoText();
				return true;
			}

			@Override
			public boolean onScroll(ScrollEvent event) {
				if(PolylineOverlay.cacheBitmap != null) PolylineOverlay.cacheBitmap.eraseColor(0);
				return true;
			}
		});

		// A marker click closes other bubbles, remembers the marker as selected and opens its
		// bubble; returning true consumes the click.
		markerClickListener = new Marker.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker item,
					org.osmdroid.views.MapView view) {
				InfoWindow.closeAllInfoWindowsOn(mapView);
				Log.d(logTag,
						"OnMarkerClickListener "
								+ pointText(item
										.getPosition()));
				selectedPoint = item.getPosition();
				if (PolylineOverlay.cacheBitmap != null)
					PolylineOverlay.cacheBitmap.eraseColor(0);
				item.showInfoWindow();
				selectedMarker = item;
				return true;
			}
		};
		mapView.addDefaultOverlay();
		mapView.enableMyLocation();
		markerStyle = new MarkerStyle(
				R.layout.my_bonuspack_bubble_black, mapView);
		markerStyle.coordFormat = Local_Circumstances.coordFormatKeysDms[EclipseActivity.dmsMode];
		markerStyleAlt = new MarkerStyle(
				R.layout.my_bonuspack_bubble_black, mapView);
		markerStyleAlt.alternate = true;
		markerStyleAlt.compact = true;
		markerStyleAlt.coordFormat = Local_Circumstances.coordFormatKeysDms[EclipseActivity.dmsMode];

		MarkerStyle.tag = logTag;
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			if (!titleText.equals(""))
				setTitle(titleText);
		} catch (Exception e) {
		}

		// Added at index 0 so markers and lines are drawn above it and, in osmdroid's reverse
		// order, get touch events first.
		MapEventsOverlay touchOverlay = new MapEventsOverlay(this, this);
		mapView.getOverlays().add(0, touchOverlay);

		// Cancelled unless a dialog later sets RESULT_OK.
		setResult(RESULT_CANCELED);

		// The location settings request runs only on API 21 or lower when location is off.
		if (!PermissionUtils.isLocationEnabled(this) && android.os.Build.VERSION.SDK_INT <= 21)
			PermissionUtils.requestLocationSettings(this, true);
		SystemUtils.applyDefaultActionBarStyle(this);
		
		Log.d(logTag, "  ## EclipseOSM.oncreate finished, duration [ms]: "
				+ (System.currentTimeMillis() - startMs));

	}

	/**
	 * Dialog 5 offers the selected marker, 7 the map center, 113 shows help; other ids and a
	 * marker without title return null. The checkbox lets the user name the point before
	 * returning.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final CheckBox checkBox = new CheckBox(this);
		checkBox.setText(R.string.edit_name);
		switch (id) {
		case 5:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			OverlayWithIW selectedItem = selectedMarker;
			if (selectedItem != null && selectedItem.getTitle() != null) {
				String placeName = ": "
						+ selectedMarker.getTitle().replace(
								getString(R.string.location_suffix),
								"");
				// For the tap marker, the geocoded names replace the title, and the country is
				// added only when the name does not already contain it.
				if (selectedMarker.equals(tapMarker)) {
					placeName = selectionName;
					if (!placeName.equals("") && !placeName.contains(countryName))
						placeName += ", " + countryName;
					if (!placeName.equals(""))
						placeName = ": " + placeName + ",";
				}
				String subtitle = placeName
						+ "\n"
						+ LocationUtils.formatLocationLabel(
								new GeoCoordinate(
										selectedMarker.getPosition()
												.getLatitude(),
										selectedMarker.getPosition()
												.getLongitude()), coordFormat,
								false);
				builder.setMessage(String.format(
						getString(R.string.use_selected_point), subtitle))
						.setCancelable(true)
						.setView(checkBox)
						.setPositiveButton(R.string.use_location, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								if (selectedMarker != null) {
									setResult(RESULT_OK);
									followGps = false;
									// Example: title "<tapped point>: Paris, France" loses the
									// tapped-point text, then the leading ":", then ", France",
									// leaving "Paris"; a title that is exactly the tapped-point
									// text keeps it as the name.
									selectionName = selectedMarker
											.getTitle()
											.replace(
													getString(R.string.location_suffix),
													"");
									if (!selectionName
											.trim()
											.equals(getString(R.string.tapped_point)))
										selectionName = selectionName
												.replace(
														getString(R.string.tapped_point),
														"")
												.trim();
									if (selectionName
											.startsWith(":")
											&& selectionName.length() > 1)
										selectionName = selectionName
												.substring(1).trim();
									if (selectionName.equals(":"))
										selectionName = getString(R.string.tapped_point);
									// Names taken from other markers were not geocoded.
									if (!selectedMarker
											.equals(tapMarker))
										geocoded = false;
									try {
										if (selectionName.contains(", "
												+ countryName))
											selectionName = selectionName
													.substring(
															0,
															selectionName
																	.indexOf(", "
																			+ countryName))
													.trim();
									} catch (Exception e) {
									}
									// With the box checked, the name dialog builds the result and
									// finishes; skipFinish keeps this handler from finishing
									// first.
									if (checkBox.isChecked()){
										skipFinish = true;
										showNameDialog(
												selectionName,
												selectedMarker.getPosition()
														.getLatitude(),
												selectedMarker.getPosition()
														.getLongitude());
									}else{
									Intent in = new Intent();
									if (followGps){
											LocationInputActivity.putLocationFromFix(in, lastLocation, locationMarker.getTitle(), "", followGps);
											in.putExtra("GEOCODED", false);
									}
									else{
									LocationInputActivity.putLocationExtras(
											in,
											selectedMarker.getPosition().getLatitude(),
											selectedMarker.getPosition().getLongitude(),
											0,
											selectionName,
											countryName,
											followGps);
									in.putExtra("GEOCODED",
											geocoded);}
									setResult(RESULT_OK, in);
									}
									Log.d(logTag,
											"MAP finish selectionName: "
													+ selectionName);
									if(!skipFinish)
									finish();
								}
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								setResult(RESULT_CANCELED);
								finish();
							}
						}).setNeutralButton(R.string.back, null);
				AlertDialog alert = builder.create();
				return alert;
			} else
				return null;
		// The map center is offered with the current selectionName and countryName, which the
		// geocode started by onBackPressed may still update.
		case 7:
			AlertDialog.Builder centerBuilder = new AlertDialog.Builder(this);
			String message;
			String center = OsmCacheUtils.formatOsmPoint(mapView.getMapCenter());
			message = String.format(
					getString(R.string.use_map_center), "\n" + center
							+ "\n");
			centerBuilder.setMessage(message)
					.setCancelable(true)
					.setView(checkBox)
					.setPositiveButton(R.string.use_location, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							setResult(RESULT_OK);
							followGps = false;
							geocoded = false;
								if (checkBox.isChecked()){
									skipFinish = true;
								showNameDialog(selectionName,mapView
										.getMapCenter().getLatitude(),
											mapView
													.getMapCenter().getLongitude());}
								else{
									Intent in = new Intent();
										LocationInputActivity.putLocationExtras(
												in, mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude(),
												0, selectionName, countryName, followGps);
										in.putExtra("GEOCODED",
												geocoded);
										setResult(RESULT_OK, in);
										finish();
								}
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							setResult(RESULT_CANCELED);
							finish();
						}
					}).setNeutralButton(R.string.back, null);
			AlertDialog centerDialog = centerBuilder.create();
			return centerDialog;
		// Expert mode shows the expert version label before the refraction label; the GPS and key
		// paragraphs appear only with refine lines.
		case 113:
			AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
			String version = getString(R.string.version_free);
			if (EclipseActivity.expertMode)
				version = getString(R.string.version_expert);
			else if (applyRefraction)
				version = getString(R.string.version_refraction);
			String activateKeys = "";
			String enterKey = "";
			String activateGPS = "";
			if (!hideRefineLines) {
				activateGPS = getString(R.string.help_gps);
				enterKey = getString(R.string.help_enter_key);
				activateKeys = getString(R.string.help_activate_keys);
			}
			String webInfo = getString(R.string.map_help);
			try {
				webInfo = String.format(getString(R.string.map_help),
						 activateGPS, enterKey,
						activateKeys, version);
			} catch (Exception e) {
				Log.d(logTag,"Map Help Error Language " + getString(R.string.language_code));
			}
			if(EclipseActivity.isBeta)
				FileUtils.appendToFile("**OSM Help**\n" + webInfo + "\n\n", SystemUtils.storagePath + "EasyEcl_Obstipp_"+ getString(R.string.language_code) + ".txt");
			helpBuilder.setMessage(
					webInfo + "\n" + getString(R.string.help_footer))
					.setCancelable(true)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			AlertDialog helpDialog = helpBuilder.create();

			return helpDialog;
		default:
		}
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The fix is stored even while tracking is paused, so the paused timer can redraw it.
		lastLocation = location;
		if (!trackingPaused) {
			Log.d(logTag, String.format(
					"onLocationChanged  %s  Lat %.3f deg  Lon %.3f deg",
					location.getProvider(), location.getLatitude(), location
							.getLongitude()));
			setLocationMarker(location);
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		SystemUtils.showOptionalMenuIcons(menu);
		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Ids up to 50 are map types added by mapView.populateMenu; larger ids are actions. Toggles save state
	 * first so the recalculation keeps the current camera.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Example: id 3 switches the map type, while 105 pans to the home point.
		if (item.getItemId() <= 50) {
			mapView.setMapType(item.getItemId());
			EclipseActivity.useOsm = !OsmMapView.googleTilesEnabled;
			mapView.invalidate();
		} else {
			switch (item.getItemId()) {
			case 101:

				// Turning following on also clears the pause and pans to the last fix when there
				// is one.
				followGps = !followGps;
				if (followGps)
					trackingPaused = false;
				saveMapState();
				if (followGps) {
					if (lastLocation != null)
						animateTo(new GeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude()));
				}
				break;
			case 102:
				animateTo(fromRadians(startPathA));
				break;
			case 103:
				animateTo(fromRadians(endPathA));
				break;
			case 104:
				animateTo(fromRadians(PassSolver.result));
				break;
			case 105:
				animateTo(originPoint);
				break;
			case 106:
				animateTo(new GeoPoint(lastLocation.getLatitude(),
						lastLocation.getLongitude()));
				break;
			case 107:
				animateTo(tapMarker.getPosition());
				break;
			case 112:
				saveMapState();
				// State is saved before the change so the next setUpMap keeps the camera and
				// recalculates with the new setting.
				applyRefraction = !applyRefraction;
				getSharedPreferences(prefsName,
						0).edit().putBoolean("applyRefraction",
						applyRefraction).commit();
				setUpMap();
				break;
			case 113:
				showDialog(113);
				break;
			case 114:
				// Opens EclipseMap with the home point; request code 17 makes onActivityResult
				// forward its result and finish.
				Intent in = new Intent(this, EclipseMap.class);
				EclipseActivity.useOsm = false;
				OsmMapView.googleTilesEnabled = false;
				LocationInputActivity.putLocationExtras(
						in, originPoint.getLatitude(), originPoint.getLongitude(),
						0, selectionName, countryName, followGps);
				in.putExtra("GEOCODED", geocoded);
				startActivityForResult(in, 17);
				break;
			case 115:
				saveMapState();
				show10percent = !show10percent;
				getSharedPreferences(prefsName,0).edit().putBoolean("show10percent", show10percent).commit();
				setUpMap();
				break;
			case 116:
				saveMapState();
				// Hiding overlays also removes the crosshair and clears the info text; showing
				// them adds the crosshair back.
				overlaysHidden = !overlaysHidden;
				mapView.mapDisabled = overlaysHidden;
				if (overlaysHidden) {
					infoText.setText("");
					if (mapView.crosshairOverlay != null)
						mapView
								.getOverlays().remove(
										mapView.crosshairOverlay);
				} else if (mapView.crosshairOverlay != null)
					mapView
							.getOverlays().add(mapView.crosshairOverlay);
				setUpMap();
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Stops location updates, saves the camera and settings, and cancels the GPS refresh timer and
	 * task.
	 */
	@Override
	protected void onPause() {
		Log.d(logTag, "#### EclipseOSM.onPause");
		try {
			locationManager.removeUpdates(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveMapState();
		if (gpsTimer != null) {
			gpsTimer.cancel();
			gpsTimer.purge();
		}
		if (refreshTask != null) {
			refreshTask.cancel();
		}
		super.onPause();
	}

	/**
	 * Rebuilt on every call, so the entries follow the current state: go-to items appear only for
	 * points that exist. Ids match onOptionsItemSelected.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean showInMenu = getResources().getBoolean(R.bool.showInMenu)
				|| getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		menu.clear();
		// Without coarse permission the follow item is left out and following is switched off.
		if(PermissionUtils.hasCoarseLocationPermission(this)){
		if (followGps)
			menu.add(0, 101, 0, "  " + getString(R.string.stop_follow_gps));
		else
			menu.add(0, 101, 0, "  " + getString(R.string.follow_gps));
		menu.getItem(menu.size() - 1).setIcon(
				android.R.drawable.ic_menu_mylocation);
		}else followGps = false;
		if (showInMenu && menu.size() > 0)
			menu.getItem(menu.size() - 1).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(0, 113, 0, "  " + getString(R.string.help));
		menu.getItem(menu.size() - 1).setIcon(
				android.R.drawable.ic_menu_info_details);

		if (EclipseActivity.expertMode) {
			mapView.addMenuItem(menu,
					112,
					R.string.apply_refraction,
					applyRefraction);
			mapView.addMenuItem(menu,
					115,
					R.string.show_10_percent,
					show10percent);
		}

		if (startPathA != null) {
			menu.add(0, 102, 0, "  " + getString(R.string.go_to)
					+ getString(R.string.eclipse_start));
			menu.getItem(menu.size() - 1).setIcon(R.drawable.my_marker);
		}
		if (PassSolver.result != null) {
			menu.add(0, 104, 0, "  "
					+ getString(R.string.go_to) + getString(R.string.eclipse_max));
			menu.getItem(menu.size() - 1).setIcon(R.drawable.my_marker);
			if (showInMenu)
				menu.getItem(menu.size() - 1).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (endPathA != null) {
			menu.add(0, 103, 0, "  " + getString(R.string.go_to)
					+ getString(R.string.eclipse_end));
			menu.getItem(menu.size() - 1).setIcon(R.drawable.my_marker);
		}
		if (originPoint != null) {
			menu.add(0, 105, 0, "  "
					+ getString(R.string.go_to) + originName);
			menu.getItem(menu.size() - 1).setIcon(R.drawable.home);
			if (showInMenu)
				menu.getItem(menu.size() - 1).setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (lastLocation != null && PermissionUtils.hasCoarseLocationPermission(this)) {
			menu.add(0, 106, 0, "  " + getString(R.string.go_to)
					+ getString(R.string.my_location));
			menu.getItem(menu.size() - 1).setIcon(
					R.drawable.circle_icon);
		}
		if (tapMarker != null) {
			menu.add(0, 107, 0, "  " + getString(R.string.go_to)
					+ getString(R.string.tapped_point));
			menu.getItem(menu.size() - 1).setIcon(
					R.drawable.mm_20_black_hole);
		}
		if (EclipseActivity.expertMode) {
			mapView.populateMenu(menu, 1, 12, 4, 3, 5, 9, 50, 49);
			if (SystemUtils.isBetaBuild(this))
				mapView.populateMenu(menu, 10);
		} else
			mapView.populateMenu(menu, 1, 12, 4, 3, 50);
		Log.d(logTag, "isGoogleMapsInstalled: " + EclipseMap.hasMapsApp(this)
				+ ",  activityRunning: " + EclipseMap.started);
		// The maps entry appears only when the maps app is present and EclipseMap is not running.
		if (EclipseMap.hasMapsApp(this) && !EclipseMap.started) {
			menu.add(0, 114, 0, "  "
					+ getString(R.string.google_maps));
			menu.getItem(menu.size() - 1).setIcon(
					android.R.drawable.ic_dialog_map);
		}
		if (SystemUtils.isBetaBuild(this))
			mapView.addCheckItem(menu, 116,
					getString(R.string.hide_overlays), overlaysHidden);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * After a provider is disabled, updates switch to the best coarse provider at the slow 10 s /
	 * 50 m rate; a runtime failure is ignored.
	 */
	@Override
	@SuppressLint("MissingPermission")
	public void onProviderDisabled(String provider) {
		try {
			locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
			locationManager.requestLocationUpdates(locationManager
					.getBestProvider(locationCriteria, true), slowIntervalMs,
					slowDistanceM, this);
		} catch (RuntimeException e) {
		}
		Log.d(logTag, "GPS provider disabled " + provider);
	}

	/**
	 * A newly enabled provider brings back fine updates at the fast 2 s / 20 m rate.
	 */
	@Override
	@SuppressLint("MissingPermission")
	public void onProviderEnabled(String provider) {
		locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		try {
			locationManager.requestLocationUpdates(locationManager
					.getBestProvider(locationCriteria, true), fastIntervalMs,
					fastDistanceM, this);
		} catch (Exception e) {
		}
		Log.d(logTag, "GPS onProviderEnabled " + provider);
	}

	/**
	 * Reloads followGps, restarts the calculation, shows the last known fix if none is stored,
	 * requests fast updates, and when tracking is paused redraws the stored fix every 2 s.
	 */
	@Override
	protected void onResume() {
		final long startMs = System.currentTimeMillis();

		super.onResume();

		SharedPreferences prefs = getSharedPreferences(prefsName, 0);
		followGps = prefs.getBoolean("followGPS", followGps);
		Log.d(logTag, "#### EclipseOSM onResume, follow GPS: " + followGps);
		
		if (getPackageName().contains("eclipse2017"))
			EclipseService.eclipseNumber = 104;
		
		setUpMap();
		if (locationManager != null)
			try {
				locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
				// The last known fix is fetched only when no fix is stored yet.
				if (lastLocation == null)
					setLocationMarker(lastLocation = locationManager.getLastKnownLocation(locationManager
							.getBestProvider(locationCriteria, true)));
				locationManager.requestLocationUpdates(locationManager
						.getBestProvider(locationCriteria, true),
						fastIntervalMs, fastDistanceM, this);
			} catch (RuntimeException er) {
				Log.d(logTag, "#### EclipseOSM onResume, Error: No geoLocation service!");
			}
		if (trackingPaused) {
			gpsTimer = new Timer("EclipseMapTimer");
			final Runnable refresh = new Runnable() {

				public void run() {
					if (trackingPaused)
						if (lastLocation != null)
							setLocationMarker(lastLocation);
				}
			};
			// Only one refresh task runs at a time.
			if (refreshTask != null)
				refreshTask.cancel();
			refreshTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(refresh);
				}
			};
			gpsTimer.schedule(refreshTask, 0, 2000);
		}
		Log.d(logTag, "  ## EclipseOSM.onResume finished, duration [ms]: " + (System.currentTimeMillis() - startMs));
	}

	@Override
	public void onStart() {

		Log.d(logTag, "#### EclipseOSM.onStart");
		super.onStart();
		started = true;
	}

	/**
	 * Dismisses the progress dialog, saves settings to the service preferences and marks the
	 * activity stopped.
	 */
	@Override
	protected void onStop() {
		Log.d(logTag, "#### EclipseOSM.onStop");
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onStop();
		savePreferences();
		started = false;
		System.gc();
	}

	/**
	 * Saves the camera and current options; recalcPosition false makes the next setUpMap restore
	 * this camera and stops mapHandler from moving it.
	 */
	protected void saveMapState() {
		try {
			mapView.getCameraPosition();
			SharedPreferences.Editor editor = getSharedPreferences(prefsName,
					0).edit();
			mapView.saveState(editor);
			editor.putBoolean("recalcPosition", false);
			editor.putBoolean("followGPS", followGps);
			editor.putBoolean("applyRefraction", applyRefraction);
			editor.putBoolean("useOSM", EclipseActivity.useOsm);
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * OK stores the named point as a location record, returns it with the current country and
	 * geocode flag, and finishes; Cancel only clears skipFinish, so the map stays open.
	 */
	protected void showNameDialog(final String name, final double lat, final double lon) {
	    AlertDialog.Builder alert = new AlertDialog.Builder(this);

	    alert.setTitle(getString(R.string.enter_name));

	    // Set an EditText view to get user input 
	    final EditText input = new EditText(this);
	    input.setText(name);
	    alert.setView(input);
	    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	    	LocationInputActivity.appendLocationRecord(input.getText().toString(), lat, lon, 0);
	    	skipFinish = false;
	    	Intent in = new Intent();
	    	LocationInputActivity.putLocationExtras(
					in, lat, lon,
					0, input.getText().toString(), countryName, followGps);
			in.putExtra("GEOCODED", geocoded);
			setResult(RESULT_OK, in);
			finish();
	  }
	});
	    alert.setNegativeButton("Cancel",
	      new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int whichButton) {
	    	skipFinish = false;
	      }
	    });
	    alert.show();
	}

	/**
	 * These settings go to EclipseService.settingsName, not to this activity's own preferences.
	 */
	public void savePreferences() {
		SharedPreferences prefs = getSharedPreferences(
				EclipseService.settingsName, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("useOSM", EclipseActivity.useOsm);
		editor.putBoolean("useGoogleInOsm", OsmMapView.googleTilesEnabled);
		editor.putBoolean("show10percent",show10percent);
		editor.commit();
	}

	/**
	 * The first tap creates the tap marker; later taps move the old position to secondTapMarker.
	 * The distance toast and line use that previous tap, or the home point when there is none.
	 */
	public void setTapPoint(GeoPoint pt) {

		if (tapMarker == null) {
			tapMarker = new Marker(mapView);
			tapMarker.setPosition(pt);
			tapMarker.setTitle(getString(R.string.tapped_point));
			tapMarker
					.setIcon(getResources().getDrawable(
							R.drawable.mm_20_black_hole));
			tapMarker.setInfoWindow(markerStyle);
			tapMarker.setOnMarkerClickListener(markerClickListener);
			mapView.getOverlays().add(tapMarker);
			// Drops the cached dialog 5 so it is rebuilt for the new marker.
			removeDialog(5);
		} else {
			if (secondTapMarker == null) {
				secondTapMarker = new Marker(mapView);
				 secondTapMarker.setInfoWindow(markerStyle);
				secondTapMarker
						.setTitle(getString(R.string.tapped_point));
				secondTapMarker.setIcon(getResources().getDrawable(
								R.drawable.menu_cross_hair));
				secondTapMarker.setOnMarkerClickListener(markerClickListener);
				mapView.getOverlays().add(secondTapMarker);
			}
			secondTapMarker.setPosition(tapMarker.getPosition());
		}
		tapMarker.setPosition(pt);
		// The names of an earlier tap are cleared until geocoding answers for this point.
		tapMarker.setTitle(getString(R.string.tapped_point));
		selectionName = "";
		countryName = "";
		geocoded = false;
		if(secondTapMarker != null || originPoint != null){
			Location tapLocation = OsmCacheUtils.mapPointToLocation(tapMarker.getPosition());
			Location previousLocation = OsmCacheUtils.mapPointToLocation(secondTapMarker != null? secondTapMarker.getPosition(): originPoint);

			// distanceTo gives meters, which are scaled by distanceScale; e.g. 12345 m with a
			// factor of 0.001 shows 12.3.
			Toast.makeText(
					this,
					String.format(Locale.US, getString(R.string.distance) + " %.1f %s", previousLocation.distanceTo(tapLocation) * EclipseActivity.distanceScale, EclipseActivity.distanceUnit), Toast.LENGTH_LONG).show();
			
			// The old distance line is removed and a new two-point line is drawn between the two
			// points.
			List<GeoPoint> lineLoc = new ArrayList<GeoPoint>();
			lineLoc.add(tapMarker.getPosition());
			lineLoc.add(OsmCacheUtils.locationToMapPoint(previousLocation));
			if(distanceLine != null)
				mapView.getOverlays().remove(distanceLine);
			distanceLine = new  PolylineOverlay(this);
			distanceLine.clickable = true;
			distanceLine.setColor(0xffff8800);
			distanceLine.setStrokeWidth(2);
			distanceLine.setGeodesic(true);
			distanceLine.setPoints(lineLoc);
			mapView.getOverlays().add(distanceLine);
		}
		mapView.invalidate();
		// The geocoder result reaches locationHandler, which names the tap marker.
		new GeocodeTask(this, pt.getLatitude(), pt.getLongitude(), locationHandler);
		Log.d(logTag, "MapCenter East: "+mapView.getProjection().getBoundingBox().getLonEast());
	}

	/**
	 * Cancels the timer only while it is marked active; a cancelled Timer cannot be reused, so
	 * onZoom creates a new one.
	 */
	protected void stopMapMoveTimer() {
		if (mapMoveTimer != null && mapMoveTimerActive == true) {
			mapMoveTimer.cancel();
			mapMoveTimer.purge();
			mapMoveTimerActive = false;
		}
	}

	public static String pointText(GeoPoint loc) {
		return OsmCacheUtils.formatMapPoint(loc,
				Local_Circumstances.coordFormatKeysDms[EclipseActivity.dmsMode]);
	}

	public static GeoPoint toLatLon(Location location) {
		return new GeoPoint(location.getLatitude(),
				location.getLongitude());
	}

	/**
	 * Index 0 is latitude and index 1 longitude in radians. Example: {π/4, -π/2} gives 45°, -90°.
	 */
	public static GeoPoint fromRadians(double[] rc) {
		return new GeoPoint(Math.toDegrees(rc[0]),
				Math.toDegrees(rc[1]));
	}

	/**
	 * This computes circumstances at the map center and returns "" when the magnitude is negative
	 * or the sine of the Sun's altitude, shifted by a fixed term when applyRefraction is set, is not positive.
	 */
	public String getCenterInfo() {

		// The map center is used as a site at height 0.
		final SiteLocation site = new SiteLocation(mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude(), 0, 0);
		final EclipseResult centerResult = EclipseCalculator.solve(EclipseService.calculator.ephemeris, site);
		double disk = centerResult.sinAltitude;
		if(applyRefraction)
			disk = centerResult.sinAltitude - Math.sin(EclipseFinder.horizon);
		String timedif = "";
		if (centerResult.magnitude >= 0 && disk > 0) {
			// For contact state 3 or higher, the two refined epochs are subtracted and the
			// difference, scaled by 60, is appended.
			if (centerResult.contactState >= 3) {
				EclipseResult early = EclipseCalculator.refineSolution(centerResult, -1, EclipseService.calculator.ephemeris, site);
				EclipseResult late = EclipseCalculator.refineSolution(centerResult, 1, EclipseService.calculator.ephemeris, site);
				timedif = " " + JulianDateUtils.formatDegreesLocal((late.epoch - early.epoch) * 60, false, 0);
			}
			CharSequence[] phases = getResources().getTextArray(R.array.phase_names);
			// The phase name comes from contactState. Example: magnitude 0.991 shows "99.1%",
			// magnitude 0.5 shows "50%".
			return String.format("%s %." + (centerResult.magnitude > .98 ? 1 : 0) + "f%%", phases[centerResult.contactState] + timedif, centerResult.magnitude * 100);
		}
		return "";
	}

	/**
	 * Results from the activities started with codes 17 or 22 are passed straight on, and this
	 * activity finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 17 || requestCode == 22){
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * Back is handled in priority order: a tapped point asks via dialog 5; following GPS returns
	 * the location marker; a map center moved more than 20 m from savedCenter (with
	 * offerMapCenter) is geocoded and offered via dialog 7; otherwise the result is cancelled.
	 */
	@Override
	public void onBackPressed() {
		try {
			if (tapMarker != null) {
				selectedMarker = tapMarker;
				removeDialog(5);
				showDialog(5);
			} else if(followGps && locationMarker != null){
				Intent in = new Intent();
				try {
					LocationInputActivity.putLocationExtras(
							in, locationMarker.getPosition().getLatitude(), locationMarker.getPosition().getLongitude(),
							0, locationMarker.getTitle(), "", followGps);
					setResult(RESULT_OK, in);
					super.onBackPressed();
				} catch (Exception e) {
					setResult(RESULT_CANCELED);
				}
			}else if(offerMapCenter && savedCenter != null && (OsmCacheUtils.osmPointToLocation(mapView.getMapCenter()).distanceTo(OsmCacheUtils.osmPointToLocation(savedCenter)) > 20)){
				Log.d(logTag,"Distance: "+(OsmCacheUtils.osmPointToLocation(mapView.getMapCenter()).distanceTo(OsmCacheUtils.osmPointToLocation(savedCenter))));
				selectionName = getString(R.string.map_center);
				countryName = "";
				geocoded = false;
				new GeocodeTask(this, mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude(), locationHandler);
				showDialog(7);
			}else {
				setResult(RESULT_CANCELED);
				savePreferences();
				super.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expert and beta builds get extra label detail; expert mode appends the center info below it.
	 */
	public void updateInfoText() {
		if (!overlaysHidden) {
			mapView.updateLabel(infoText,
					(EclipseActivity.isBeta || EclipseActivity.expertMode),
					(EclipseActivity.isBeta || EclipseActivity.expertMode));
			if (EclipseActivity.expertMode)
				infoText.setText(infoText.getText() + "\n"
						+ centerInfoText);
		}
	}
	
	/**
	 * Draws the shadow track around the flight's mid point, the flight's route and contact
	 * markers, and two lines: the whole route and the c2, mid, c3 section drawn thicker.
	 */
	public void addFlightObjects() {
		CharSequence[] contactNames = getResources().getTextArray(
				R.array.contact_names);
		Location midPointLoc = EclipseFlight.midLocation;
		// track of the shadow center around the flight's mid point
		if (midPointLoc != null) {
			double height;
			// Altitude in metres divided by 6378137 gives Earth radii; 11000 m becomes about
			// 0.00172.
			height = midPointLoc.getAltitude() / 6.378137E06;
			double midTime = EclipseService.calculator.hoursFromDay(JulianDateUtils.fromEpochMillis(EclipseFlight.midLocation
					.getTime())
					+ EclipseService.deltaT);
			// Example: midToEndMillis 1,800,000 ms is 0.5 h, so the track runs from mid - 0.5 h to
			// mid + 0.5 h in 2-minute steps, about 31 samples.
			double startT = midTime - (double) EclipseFlight.midToEndMillis / 3600000;
			double endT = (double) (2 * EclipseFlight.midToEndMillis) / 3600000
					+ startT;
			do {
				double[] sample = new double[2];
				PassSolver.computeCenterPointAt(
						EclipseService.calculator.stateAt(startT), sample, height);
				addPoint(sample, centerlineTrack);
				startT += 2d / 60d;
			} while (startT <= endT);

			// The track overlay is created once and later only gets new points.
			if (centerlineTrackOverlay == null) {
				if(centerlineTrack != null)
				centerlineTrackOverlay = mapView.addPolyline(new PolylineOptions()
						.setPoints(centerlineTrack).setWidth(5).setColor(0xff9090c0).setGeodesic()
						.setVisible(true));
			} else
				centerlineTrackOverlay.setPoints(centerlineTrack);
		}

		List<GeoPoint> routePoints = new ArrayList<GeoPoint>();
		List<GeoPoint> contactPoints = new ArrayList<GeoPoint>();
		// A contact point is skipped when it is null or its provider is "void". routePoints
		// keeps the fixed order departure, c1, totality start, c2, mid, c3, totality end, c4,
		// destination.
		if (EclipseFlight.startLocation != null
				&& !EclipseFlight.startLocation.getProvider().equals("void")) {
			routePoints.add(toLatLon(EclipseFlight.startLocation));
			if (departureMarker != null)
				mapView.getOverlays().remove(departureMarker);

			departureMarker = mapView.addMarker(new MarkerOptions().setPosition(
					toLatLon(EclipseFlight.startLocation)).setTitle(
					"Departure "
							+ JulianDateUtils.formatTimeShort(
									JulianDateUtils
											.fromEpochMillis(EclipseFlight.startLocation
													.getTime()),
									EclipseService.timeZone)).setIcon(getResources()
					.getDrawable(R.drawable.flight_marker)));
			departureMarker.setAnchor(markerInset, 1f - markerInset);
			departureMarker.setInfoWindow(markerStyleAlt);

		}
		if (EclipseFlight.c1Location != null
				&& !EclipseFlight.c1Location.getProvider().equals("void")) {
			// Contact marker titles take their name from the contact_names array, with index 0
			// used for the mid point.
			routePoints.add(toLatLon(EclipseFlight.c1Location));
			if (firstContactMarker != null)
				mapView.getOverlays().remove(firstContactMarker);

			firstContactMarker = mapView.addMarker(new MarkerOptions().setPosition(
					toLatLon(EclipseFlight.c1Location)).setTitle(
					contactNames[1].toString()
							+ " "
							+ JulianDateUtils.formatTimeShort(
									JulianDateUtils.fromEpochMillis(EclipseFlight.c1Location
											.getTime()),
									EclipseService.timeZone)).setIcon(
					getResources().getDrawable(
							R.drawable.flight_marker)));
			firstContactMarker.setAnchor(markerInset, 1f - markerInset);
			firstContactMarker.setInfoWindow(markerStyleAlt);
		}
		if (EclipseFlight.totalityStart != null
				&& !EclipseFlight.totalityStart.getProvider().equals("void")) {
			routePoints.add(toLatLon(EclipseFlight.totalityStart));
			if (startTotRunMarker != null)
				mapView.getOverlays().remove(startTotRunMarker);

			startTotRunMarker = mapView.addMarker(new MarkerOptions().setPosition(
					toLatLon(EclipseFlight.totalityStart)).setTitle(
					"Start Tot-Run "
							+ JulianDateUtils.formatTimeShort(
									JulianDateUtils
											.fromEpochMillis(EclipseFlight.totalityStart
													.getTime()),
									EclipseService.timeZone)).setIcon(
					getResources().getDrawable(
							R.drawable.flight_marker)));
			startTotRunMarker.setInfoWindow(markerStyleAlt);
			startTotRunMarker.setAnchor(markerInset, 1f - markerInset);
		}
		if (EclipseFlight.c2Location != null
				&& !EclipseFlight.c2Location.getProvider().equals("void")) {
			routePoints.add(toLatLon(EclipseFlight.c2Location));
			contactPoints.add(toLatLon(EclipseFlight.c2Location));
			if (secondContactMarker != null)
				mapView.getOverlays().remove(secondContactMarker);

			secondContactMarker = mapView.addMarker(new MarkerOptions().setPosition(
					toLatLon(EclipseFlight.c2Location)).setTitle(
					contactNames[2].toString()
							+ " "
							+ JulianDateUtils.formatTimeShort(
									JulianDateUtils.fromEpochMillis(EclipseFlight.c2Location
											.getTime()),
									EclipseService.timeZone)).setIcon(
					getResources().getDrawable(
							R.drawable.flight_marker)));
			secondContactMarker.setInfoWindow(markerStyleAlt);
			secondContactMarker.setAnchor(markerInset, 1f - markerInset);
		}
		if (EclipseFlight.midLocation != null
				&& !EclipseFlight.midLocation.getProvider().equals("void")) {
			routePoints.add(toLatLon(EclipseFlight.midLocation));
			contactPoints.add(toLatLon(EclipseFlight.midLocation));
			if (midMarker != null)
				mapView.getOverlays().remove(midMarker);

			midMarker = mapView.addMarker(new MarkerOptions().setPosition(
					toLatLon(EclipseFlight.midLocation)).setTitle(
					contactNames[0].toString()
							+ " "
							+ JulianDateUtils.formatTimeShort(
									JulianDateUtils
											.fromEpochMillis(EclipseFlight.midLocation
													.getTime()),
									EclipseService.timeZone)).setIcon(getResources().getDrawable(
					R.drawable.flight_marker)));
			midMarker.setInfoWindow(markerStyleAlt);
			midMarker.setAnchor(markerInset, 1f - markerInset);
		}
		if (EclipseFlight.c3Location != null
				&& !EclipseFlight.c3Location.getProvider().equals("void")) {
			routePoints.add(toLatLon(EclipseFlight.c3Location));
			contactPoints.add(toLatLon(EclipseFlight.c3Location));
			if (thirdContactMarker != null)
				mapView.getOverlays().remove(thirdContactMarker);

			thirdContactMarker = mapView.addMarker(new MarkerOptions().setPosition(
					toLatLon(EclipseFlight.c3Location)).setTitle(
					contactNames[3].toString()
							+ " "
							+ JulianDateUtils.formatTimeShort(
									JulianDateUtils.fromEpochMillis(EclipseFlight.c3Location
											.getTime()),
									EclipseService.timeZone)).setIcon(
					getResources().getDrawable(
							R.drawable.flight_marker)));
			thirdContactMarker.setInfoWindow(markerStyleAlt);
			thirdContactMarker.setAnchor(markerInset, 1f - markerInset);
		}
		if (EclipseFlight.totalityEnd != null
				&& !EclipseFlight.totalityEnd.getProvider().equals("void")) {
			routePoints.add(toLatLon(EclipseFlight.totalityEnd));
			if (endTotRunMarker != null)
				mapView.getOverlays().remove(endTotRunMarker);

			endTotRunMarker = mapView.addMarker(new MarkerOptions().setPosition(
					toLatLon(EclipseFlight.totalityEnd)).setTitle(
					"End Tot-Run "
							+ JulianDateUtils.formatTimeShort(
									JulianDateUtils
											.fromEpochMillis(EclipseFlight.totalityEnd
													.getTime()),
									EclipseService.timeZone)).setIcon(
					getResources().getDrawable(
							R.drawable.flight_marker)));
			endTotRunMarker.setInfoWindow(markerStyleAlt);
			endTotRunMarker.setAnchor(markerInset, 1f - markerInset);
		}
		if (EclipseFlight.c4Location != null
				&& !EclipseFlight.c4Location.getProvider().equals("void")) {
			routePoints.add(toLatLon(EclipseFlight.c4Location));
			if (fourthContactMarker != null)
				mapView.getOverlays().remove(fourthContactMarker);

			fourthContactMarker = mapView.addMarker(new MarkerOptions().setPosition(
					toLatLon(EclipseFlight.c4Location)).setTitle(
					contactNames[4].toString()
							+ " "
							+ JulianDateUtils.formatTimeShort(
									JulianDateUtils.fromEpochMillis(EclipseFlight.c4Location
											.getTime()),
									EclipseService.timeZone)).setIcon(
					getResources().getDrawable(
							R.drawable.flight_marker)));
			fourthContactMarker.setInfoWindow(markerStyleAlt);
			fourthContactMarker.setAnchor(markerInset, 1f - markerInset);
		}
		if (EclipseFlight.endLocation != null
				&& !EclipseFlight.endLocation.getProvider().equals("void")) {
			routePoints.add(toLatLon(EclipseFlight.endLocation));
			if (destinationMarker != null)
				mapView.getOverlays().remove(destinationMarker);

			// no destination marker when the flight returns to its departure point
			if (EclipseFlight.startLocation.getLatitude() != EclipseFlight.endLocation
					.getLatitude()
					|| EclipseFlight.startLocation.getLongitude() != EclipseFlight.endLocation
							.getLongitude()) {
				// The destination marker is skipped when its latitude and longitude equal the
				// departure's.
				destinationMarker = mapView.addMarker(new MarkerOptions()
						.setPosition(toLatLon(EclipseFlight.endLocation))
						.setTitle("Destination "
								+ JulianDateUtils.formatTimeShort(
										JulianDateUtils
												.fromEpochMillis(EclipseFlight.endLocation
														.getTime()),
										EclipseService.timeZone))
						.setIcon(getResources().getDrawable(
								R.drawable.flight_marker)));
				destinationMarker.setInfoWindow(markerStyleAlt);
				destinationMarker.setAnchor(markerInset, 1f - markerInset);
			}
		}

		// The route and contact lines are created once; later runs only replace their points.
		if (routeLine == null)
			routeLine = mapView.addPolyline(new PolylineOptions().setPoints(
					routePoints).setWidth(2).setColor(0xffffff00).setGeodesic()
					.setVisible(true));
		else
			routeLine.setPoints(routePoints);
		if (contactLine == null)
			contactLine = mapView.addPolyline(
					new PolylineOptions().setPoints(contactPoints).setWidth(5)
							.setColor(0xffc0c000).setGeodesic().setVisible(true));
		else
			contactLine.setPoints(contactPoints);

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Status changes are only logged.
		Log.d(logTag, "GPS onStatusChanged to " + provider + " [" + status + "]");
	}

}
