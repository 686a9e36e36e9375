/*
 * Shows an eclipse's computed ground geometry on a Google map and lets the user pick a location
 * from it. onCreate reads the origin from the launching intent and attaches a map fragment. Once
 * the map is ready, setUpMap starts calcCenterline on a background thread. That sweep fills many
 * LatLng lists from PassSolver and the shared calculator, then posts message 1 to mapHandler,
 * which turns the lists into markers and polylines on the UI thread. Map taps add markers, measure
 * distances and start reverse geocoding, whose answer arrives through locationHandler; a confirmed
 * marker goes back to the caller as the activity result.
 */
package sylelor.eclipse_utils;

import app.astro.EclipseFinder;
import app.astro.EclipseFlight;
import app.astro.OrbitState;
import app.astro.PassSolver;

import app.actions.EclipseActivity;
import app.actions.EclipseService;
import app.ar.LocationInputActivity;
import app.astro2.DateFormatUtils;
import app.astro2.GeoCoordinate;
import app.astro2.GeocodeTask;
import app.astro2.JulianDateUtils;
import app.astro2.LocationUtils;
import app.astro2.PermissionUtils;
import app.astro2.SystemUtils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.compatibility.OsmMapView;

import com.eclipsedroidfree.R;

/**
 * One activity serves as location listener, map-click, map-ready and info-window callback. Drawing
 * data lives in instance fields, while the origin, the selection, the flags and most markers are
 * static, so they keep their values across instances of this activity within the process.
 */
public class EclipseMap extends FragmentActivity implements LocationListener,
GoogleMap.OnMapClickListener, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    public static String originName ="";
    public static String titleText ="";
    /**
     * Key into Local_Circumstances.coordFormatKeysDms, replaced in onCreate, and passed to
     * LocationUtils.formatLocationLabel when dialog 5 shows the coordinates of the chosen point.
     */
    public static String coordFormat ="dms1";
    /**
     * While false, mapHandler also draws the rise and set state markers, bandA, bandB, limitA and
     * limitB, calcCenterline ends by calling calcLimitLines, and help dialog 13 adds the
     * refinement paragraphs.
     */
    public static boolean hideRefineLines = true;
    /**
     * Passed to every PassSolver search so all curves of one sweep use the same setting. Menu item
     * 12 flips it and reruns setUpMap; in expert mode setUpMap also loads it from preferences.
     */
    public static boolean applyRefraction = true;
    public static boolean showExtraDetails = false;

    /**
     * Values 1 to 4 are set by menu items 8 to 11 and handed to GoogleMap.setMapType (normal,
     * satellite, terrain, hybrid). saveMapState stores the value under "mapType" and setUpMap
     * reads it back.
     */
    public int mapType = 1;
    /**
     * Marker for the latest location fix; showLocation removes it and adds a fresh one on every
     * call, and onStop removes it.
     */
    private Marker locationMarker = null;
    /**
     * The tapMarker holds the most recent tap. On the next tap its position and title are copied
     * into secondTapMarker as a crosshair, so distances are measured from the previous tap.
     */
    private Marker tapMarker = null;
    private Marker secondTapMarker = null;

    /**
     * Marker that dialog 5 offers as the result; onInfoWindowClick and onBackPressed set it before
     * showing the dialog, so it must be non-null when the dialog is built.
     */
    public static Marker selectedMarker;
    /**
     * Place name for the tapped point. onMapClick clears it, and locationHandler rebuilds it from
     * the geocoder reply. Dialog 5 later replaces it with the chosen marker's title, stripped of
     * its labels.
     */
    public static String selectionName = "";
    public static String countryName = "";
    /**
     * True only when geocoding left a non-empty selectionName; it is sent to the caller as the
     * "GEOCODED" extra and forced to false when a marker other than the tap marker is chosen.
     */
    public static boolean geocoded = false;
    public static Location lastLocation;
    /**
     * Follow mode is honoured only with coarse-location permission: onCreate and onResume combine
     * the stored "followGPS" flag with that check. While it is set, showLocation moves the camera
     * with each fix and the automatic recentring on the maximum is skipped.
     */
    public static boolean followGps = false;
    /**
     * While true, onLocationChanged stores fixes without drawing them. onResume schedules a timer
     * that redraws lastLocation every 2 s instead, and setUpMap omits the home marker.
     */
    public static boolean trackingPaused = false;
    public static String prefsName = "MapActivity";

    /**
     * Set from the sign of look[3] at the first central-line sample. They pick the red and blue
     * colours of lineA to lineC and of the limit lines; northbound also tracks the current sign so
     * a change marks a new segment.
     */
    protected boolean westbound = false;
    protected boolean northbound = false;

    /**
     * Static guard so that only one calcCenterline runs at a time. mapHandler also draws nothing
     * while it is true, so it never reads lists that a sweep is still rebuilding.
     */
    protected static boolean calculating = false;
	protected GoogleMap googleMap = null;

    public static LatLng originLatLng;
    protected Context appContext;
    protected Criteria locationCriteria = new Criteria();
    /**
     * Update rates used with fine accuracy (onResume, onProviderEnabled): a fix every 2000 ms or
     * 20 m. The slow pair, 10000 ms or 50 m, is used with coarse accuracy after a provider is
     * disabled.
     */
    protected final int fastIntervalMs = 2000;
    protected final int fastDistanceM = 20;
    protected final int slowIntervalMs = 10000;
    protected final int slowDistanceM = 50;
    public static boolean started = false;
    /**
     * While trackingPaused, onResume schedules refreshTask on gpsTimer to redraw the last fix
     * every 2000 ms. onPause cancels both, and a cancelled Timer cannot take new tasks, so
     * onResume builds a new one.
     */
    protected static TimerTask refreshTask;
    protected Timer gpsTimer = new Timer();
    ProgressDialog progressDialog = null;

    /**
     * These markers are kept so the next draw can remove the previous copy before adding a new
     * one; without that, each redraw would stack duplicate markers.
     */
    private static Marker midMarker;
    private static Marker riseMarker;
    private static Marker setMarker;
    private static Marker maxMarker;
    private static Marker riseStateMarker;
    private static Marker setStateMarker;
    private static Marker departureMarker;
    private static Marker startTotMarker;
    private static Marker endTotMarker;
    private static Marker destMarker;
    private static Marker c1Marker;
    private static Marker c2Marker;
    private static Marker c3Marker;
    private static Marker c4Marker;
    /**
     * Each array holds latitude and longitude in radians plus a time in hours at index 2. A
     * latitude of -999 marks a point that was not found; after a sweep such rise or set arrays are
     * set to null.
     */
    protected double[] riseRes;
    protected double[] setRes;
    protected double[] midRes;
    protected double[] limitStartA;
    protected double[] limitStartB;
    protected double[] limitEndA;
    protected double[] limitEndB;
    protected double[] startStateA;
    protected double[] startStateB;
    protected double[] endStateA;
    protected double[] endStateB;

    /**
     * Point lists rebuilt by each calcCenterline run and read by mapHandler. lineA to lineC are
     * central-line segments; edgeB/edgeC, edgeD/edgeE and edgeA/edgeF come from solveIterative at
     * levels 1.0, 0.0 and 0.5. upper and lower lists come from solveLimitPoints, and band lists
     * from countSolutions.
     */
    protected List<LatLng> lineA;
    protected List<LatLng> lineB;
    protected List<LatLng> lineC;
    protected List<LatLng> centerlineTrack;
    protected List<LatLng> edgeA;
    protected List<LatLng> edgeB;
    protected List<LatLng> edgeC;
    protected List<LatLng> edgeD;
    protected List<LatLng> edgeE;
    protected List<LatLng> edgeF;
    protected List<LatLng> upperA;
    protected List<LatLng> upperB;
    protected List<LatLng> upperC;
    protected List<LatLng> upperD;
    protected List<LatLng> upperE;
    protected List<LatLng> upperF;
    protected List<LatLng> lowerA;
    protected List<LatLng> lowerB;
    protected List<LatLng> limitA;
    protected List<LatLng> limitB;
    protected List<LatLng> bandA;
    protected List<LatLng> bandB;
    /**
     * Two points, the newest tap and either the previous tap or the origin, drawn as the green
     * measuring line.
     */
    protected List<LatLng> tapLine;

    /**
     * Each polyline is created on the first draw and updated with setPoints afterwards, so a new
     * sweep reshapes the existing line instead of adding another on top.
     */
    protected Polyline polyLineA;
    protected Polyline polyLineB;
    protected Polyline polyLineC;
    protected Polyline polyCenterlineTrack;
    protected Polyline polyEdgeA;
    protected Polyline polyEdgeB;
    protected Polyline polyEdgeC;
    protected Polyline polyEdgeD;
    protected Polyline polyEdgeE;
    protected Polyline polyEdgeF;

    protected Polyline polyUpperA;
    protected Polyline polyUpperB;
    protected Polyline polyUpperC;
    protected Polyline polyUpperD;
    protected Polyline polyUpperE;
    protected Polyline polyUpperF;

    protected Polyline polyLowerA;
    protected Polyline polyLowerB;
    protected Polyline polyLimitA;
    protected Polyline polyLimitB;
    protected Polyline polyBandA;
    protected Polyline polyBandB;
    private Polyline tapPoly;
    private Polyline routeLine;
    private Polyline contactLine;

    /**
     * Found by the fragment tag "map" or created in onCreate. It is needed by initFragment to
     * request the map asynchronously.
     */
    protected SupportMapFragment mapFragment;

    public static String logTag = EclipseActivity.logTag + " EMap";
    protected static boolean dialogOpen = false;
    protected LocationManager locationManager;

    /**
     * calcRunnable runs the sweep on calcThread, and mapHandler draws its result. The two handlers
     * use the no-Looper Handler constructor, so they bind to the thread that builds the activity,
     * and their messages run on that thread.
     */
    Thread calcThread;
    Handler mapHandler;
    Handler locationHandler;
    final Runnable calcRunnable;

    /**
     * Builds the background sweep task and the two handlers that bring results back to the UI
     * thread; no map work happens here.
     */
    public EclipseMap () {
        super();

        calcRunnable =new Runnable() {
            public void run() {
                try {
                    // The whole sweep runs here, off the UI thread, because it makes many solver
                    // calls per time step.
                    calcCenterline();
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // Message 1 asks mapHandler to draw. If calcCenterline returned at once
                    // because another sweep was running, calculating is still true and no draw is
                    // posted, leaving the draw to that other sweep.
                    Message msg = new Message();
                    msg.what = 1;
                    if (!calculating)
                        mapHandler.sendMessage(msg);

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(logTag, "#### MAP, rMap error. Map finish, (should call main activity again)");
                    // Any failure in the sweep closes the map screen rather than leaving a
                    // half-drawn map.
                    finish();
                }
            }
        };

        mapHandler = new Handler() {
            public void handleMessage(final Message msg) {
                if (msg.what == 1) {
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // Drawing is skipped until onMapReady has stored the map and while a sweep is
                    // rebuilding the lists. A later message 1 is needed to show results that were
                    // skipped.
                    if (googleMap != null && !calculating) {

                        // Latitudes below -900 are the -999 markers for points that were not
                        // found, so no marker is drawn for them. Example: when no rise is found,
                        // riseRes[0] is -999 and the start marker is left out.
                        if (riseRes != null && riseRes[0] > -900) {
                            if (riseMarker != null)
                                riseMarker.remove();
                            riseMarker = googleMap.addMarker
                                    ((new MarkerOptions()).position(radiansToLatLng(riseRes))
                                                .title(getString(R.string.eclipse_start) +getString(R.string.markerSuffix))
                                                .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_marker)));
                        }

                        if (setRes != null && setRes[0] > -900) {
                            if (setMarker != null)
                                setMarker.remove();
                            setMarker = googleMap.addMarker
                                    ((new MarkerOptions()).position(radiansToLatLng(setRes))
                                            .title(getString(R.string.eclipse_end)  + getString(R.string.markerSuffix))
                                            .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_marker)));
                        }

                        // Marker for the point of maximum, taken from PassSolver.result, which
                        // calcCenterline fills through PassSolver.copyResult.
                        if (PassSolver.result != null && PassSolver.result[0] > -900) {
                            if (maxMarker != null)
                                maxMarker.remove();
                            maxMarker = googleMap.addMarker
                                    ((new MarkerOptions()).position(radiansToLatLng(PassSolver.result))
                                            .title(getString(R.string.eclipse_max)  + getString(R.string.markerSuffix))
                                            .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_marker)));
                        }

                        // Rise and set state markers use the alternate icon and appear only while
                        // refinement lines are shown.
                        if (!hideRefineLines && PassSolver.riseState != null) {
                            if (riseStateMarker != null)
                                riseStateMarker.remove();
                            riseStateMarker = googleMap.addMarker
                                    ((new MarkerOptions()).position(radiansToLatLng(PassSolver.riseState))
                                            .title(getString(R.string.riseLimit)  + getString(R.string.markerSuffix))
                                            .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_marker_alt)));
                        }

                        if (!hideRefineLines && PassSolver.setState != null) {
                            if (setStateMarker != null)
                                setStateMarker.remove();
                            setStateMarker = googleMap.addMarker
                                    ((new MarkerOptions()).position(radiansToLatLng(PassSolver.setState))
                                            .title(getString(R.string.setLimit)  + getString(R.string.markerSuffix))
                                        .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_marker_alt)));
                        }

                        if (polyEdgeA == null) {
                            if (edgeA!= null && googleMap== null)
                                Log.d(logTag, "mMap = null!");
                            polyEdgeA = googleMap.addPolyline
                                (         (new PolylineOptions()).addAll(edgeA)
                                        .width(2).color(Color.YELLOW).geodesic(true));
                        } else
                            polyEdgeA.setPoints(edgeA);

                        if (polyEdgeF == null) {
                            if (edgeF!= null)
                                polyEdgeF = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(edgeF)
                                                .width(2).color(Color.YELLOW).geodesic(true));
                        } else
                            polyEdgeF.setPoints(edgeF);

                        // Band lines are drawn non-geodesic, so their vertices are joined as
                        // straight segments on the map projection rather than along great circles.
                        if (!hideRefineLines) {

                            if (polyBandA == null) {
                                if (bandA!= null)
                                    polyBandA = googleMap.addPolyline
                                            ((new PolylineOptions()).addAll(bandA)
                                                    .width(3).color(Color.CYAN).geodesic(false));
                            } else
                                polyBandA.setPoints(bandA);

                            if (polyBandB == null) {
                                if (bandB!= null)
                                    polyBandB = googleMap.addPolyline
                                            ((new PolylineOptions()).addAll(bandB)
                                                    .width(3).color(Color.CYAN).geodesic(false));
                            } else
                                polyBandB.setPoints(bandB);
                        }
                        // Colour pairs: upperA, upperD, upperF and lowerA are green, while upperB,
                        // upperC, upperE and lowerB use this orange.
                        final int orange = Color.rgb(255,160,0);
                        if (polyUpperA == null) {
                            if (upperA!= null)
                                polyUpperA = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(upperA)
                                                .width(3).color(Color.GREEN).geodesic(true));
                        } else
                            polyUpperA.setPoints(upperA);

                        if (polyUpperB == null) {
                            if (upperB!= null)
                                polyUpperB = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(upperB)
                                                .width(3).color(orange).geodesic(true));
                        } else
                            polyUpperB.setPoints(upperB);

                        if (polyUpperC== null) {
                            if (upperC != null)
                                polyUpperC = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(upperC)
                                                .width(3).color(orange).geodesic(true));
                        } else
                            polyUpperC.setPoints(upperC);

                        if (polyUpperD == null) {
                            if (upperD != null)
                                polyUpperD = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(upperD)
                                                .width(3).color(Color.GREEN).geodesic(true));
                        } else
                            polyUpperD.setPoints(upperD);

                        if (polyUpperE== null) {
                            if (upperE != null)
                                polyUpperE = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(upperE)
                                                .width(3).color(orange).geodesic(true));
                        } else
                            polyUpperE.setPoints(upperE);

                        if (polyUpperF== null) {
                            if (upperF != null)
                                polyUpperF = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(upperF)
                                                .width(3).color(Color.GREEN).geodesic(true));
                        } else
                            polyUpperF.setPoints(upperF);

                        if (polyLowerA == null) {
                            if (lowerA!= null)
                                polyLowerA = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(lowerA)
                                                .width(3).color(Color.GREEN).geodesic(true));
                        } else
                            polyLowerA.setPoints(lowerA);

                        if (polyLowerB == null) {
                            if (lowerB!= null)
                                polyLowerB = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(lowerB)
                                                .width(3).color(orange).geodesic(true));
                        } else
                            polyLowerB.setPoints(lowerB);

                        // edgeB and edgeC share one colour and are the level 1.0 curves; edgeD and
                        // edgeE, the level 0.0 curves, are grey; edgeA and edgeF, the level 0.5
                        // curves, are yellow.
                        if (polyEdgeB == null) {
                            if (edgeB!= null)
                                polyEdgeB = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(edgeB)
                                                .width(2).color(0xFFBF00FF).geodesic(true));
                        } else
                            polyEdgeB.setPoints(edgeB);

                        if (polyEdgeC == null) {
                            if (edgeC!= null)
                                polyEdgeC = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(edgeC)
                                                .width(2).color(0xFFBF00FF).geodesic(true));
                        } else
                            polyEdgeC.setPoints(edgeC);

                        if (polyEdgeD == null) {
                            if (edgeD!= null)
                                polyEdgeD = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(edgeD)
                                                .width(2).color(Color.GRAY).geodesic(true));
                        } else
                            polyEdgeD.setPoints(edgeD);

                        if (polyEdgeE== null) {
                            if (edgeE!= null)
                                polyEdgeE = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(edgeE)
                                                .width(2).color(Color.GRAY).geodesic(true));
                        } else
                            polyEdgeE.setPoints(edgeE);

                        // The central-line segments alternate colour: lineA and lineC share one
                        // colour and lineB takes the other. Example: westbound false gives lineA
                        // red, lineB blue, lineC red; westbound true swaps the colours.
                        if (polyLineA == null) {
                            if (lineA != null)
                                polyLineA = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(lineA)
                                                .width(5).color((westbound)?Color.BLUE :Color.RED).geodesic(false));
                        } else
                            polyLineA.setPoints(lineA);

                        if (polyLineB == null) {
                            if (lineB != null)
                                polyLineB = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(lineB)
                                                .width(5).color((westbound)?Color.RED:Color.BLUE).geodesic(false));
                        } else
                            polyLineB.setPoints(lineB);

                        if (polyLineC == null) {
                            if (lineC != null)
                                polyLineC = googleMap.addPolyline
                                        ((new PolylineOptions()).addAll(lineC)
                                                .width(5).color((westbound)?Color.BLUE:Color.RED).geodesic(false));
                        } else
                            polyLineC.setPoints(lineC);

                        // limitA is coloured by westbound and limitB by northbound, both of which
                        // the sweep last updated.
                        if (!hideRefineLines) {
                            if (polyLimitA == null) {
                                if (limitA != null)
                                    polyLimitA = googleMap.addPolyline
                                            ((new PolylineOptions()).addAll(limitA)
                                                    .width(2).color((westbound)?Color.BLUE :Color.RED).geodesic(false));
                            } else
                                polyLimitA.setPoints(limitA);

                            if (polyLimitB == null) {
                                if (limitB != null)
                                    polyLimitB = googleMap.addPolyline
                                            ((new PolylineOptions()).addAll(limitB)
                                                    .width(2).color((northbound) ? Color.BLUE : Color.RED).geodesic(false));
                            } else
                                polyLimitB.setPoints(limitB);
                        }

                        // Recentres at zoom 2 on the maximum marker, or on the origin if there is
                        // none. This only happens while not following GPS and while
                        // "recalcPosition" is still true; saveMapState writes false there, so
                        // after the first save a later draw keeps the user's saved view.
                        if (!followGps && getSharedPreferences(prefsName, 0).getBoolean("recalcPosition", true))	{
                            LatLng currentPosition =originLatLng;
                            if (maxMarker != null)
                                currentPosition=maxMarker.getPosition();
                            CameraPosition camPos = new CameraPosition.Builder()
                                    .target(currentPosition)
                                    .zoom(2)
                                    .build();
                            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
                        }
                        // In flight mode with computed times, the flight route and contact markers
                        // are redrawn after the eclipse geometry.
                        if (EclipseFlight.enabled && !EclipseFlight.manualTimes)
                            updateMarkers();
                    }
                }
                // Runs for every message. Errors while dismissing the dialog, for example after
                // its window is gone, are ignored.
                try {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                } catch (Exception  ignored) {  }
            }
        };

        // Receives the geocoder reply as message 1 with an Address in obj. It builds selectionName
        // from the locality, adding the sub-locality after " - " when the two differ, and takes
        // the country name separately. A missing country turns into "" through the caught
        // exception.
        locationHandler = new Handler() {
            public void handleMessage(final Message msg)
            {
                if (msg.what==1)
                {
                    Address location = (Address) msg.obj;
                    if (location != null) {
                        if (location.getLocality() != null && !location.getLocality().equals(""))
                            selectionName = location.getLocality().trim();
                        Log.d(EclipseActivity.logTag, "locDisplayHandler: No valid Location name!");
                        try{
                            countryName = location.getCountryName().trim();
                        } catch (Exception e) {
                            countryName = "";
                        }
                        // Example: locality "L", sub-locality "S" and country "C" give
                        // selectionName "L - S". If the locality is missing, the name is just "S".
                        if (location.getSubLocality() != null && !location.getSubLocality().equals(location.getLocality()))
                            if (selectionName.equals(""))
                                selectionName += location.getSubLocality();
                            else
                                selectionName += " - " + location.getSubLocality();
                    }
                    // Builds the marker title text. With name "L - S" and country "C" the title
                    // reads "<tapped point>: L - S, C". With only a country, selectionName becomes
                    // "C". If both are empty the title ends in ": " and geocoded is false.
                    try {
                        String posName = selectionName;
                        if (!posName.equals(""))
                            posName += ", ";

                        posName += countryName;

                        if (selectionName.equals(""))
                            selectionName = countryName;
                        geocoded = !(selectionName.equals(""));

                        // The title is updated without a new marker. If no tap marker exists, the
                        // exception is caught and only logged.
                        tapMarker.setTitle(getString(R.string.tapped_point) + ": " + posName);
                    } catch (Exception  e) {
                        e.printStackTrace();
                    }

                    Log.d(EclipseActivity.logTag, "selectionName: " + selectionName);
                } else
                    Log.d(EclipseActivity.logTag, "locDisplayHandler  msg.what: " + msg.what);
            }
        };
    }

    /**
     * Appends only points whose latitude lies within plus or minus pi/2. A null array or a -999
     * marker (far below -1.5708) is skipped silently, so solver failures leave gaps rather than
     * bad vertices.
     */
    private void addLatitudeSample(double[] result, List<LatLng> list) {
        if (result != null && result[0] >= -Math.PI / 2 && result[0] <= Math.PI / 2) {
            list.add(radiansToLatLng(result));
        }
    }

    /**
     * Animates the camera to the point at the current zoom; a null target does nothing, so callers
     * may pass unset positions.
     */
    private void zoomTo(LatLng latLng) {
        if (latLng != null) {
            final CameraPosition pos = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(googleMap.getCameraPosition().zoom)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
            Log.d(EclipseActivity.logTag, "Zoom: " + googleMap.getCameraPosition().zoom);
        }
    }

    /**
     * Formats latitude and longitude, given in radians, as degrees with one decimal. Example:
     * {0.5, 1.0} gives " 28.6 deg   57.3 deg". A latitude at or below -999 gives the dashed
     * placeholder instead.
     */
    public static String formatAngles(double[] sample ) {
    	return ((sample[0] > -999)?
    	String.format(Locale.US,"%5.1f deg %6.1f deg", 
    			Math.toDegrees(sample[0]), Math.toDegrees(sample[1])):" --.- deg  ---.- deg");
    }

    /**
     * Replaces the location marker with one at the new fix. Provider names "gps" and "network" are
     * swapped for localised labels, and other names are shown with colons removed. A null location
     * only removes the old marker.
     */
    private void showLocation (Location location) {
        if(locationMarker != null) {
            locationMarker.remove();
            locationMarker = null;
        }
        if (location != null) {
            String provider = location.getProvider();
            if(provider.equals("gps"))
                provider = getString(R.string.provider_gps);
            if(provider.equals("network"))
                provider = getString(R.string.provider_network);
            Bitmap bitmap;
            // With a bearing, the arrow icon is drawn rotated about its centre onto a new bitmap
            // of the same size, so the resource bitmap stays unrotated. Corners that rotate
            // outside the square are clipped.
            if(location.hasBearing()) {
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_icon);

                bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bitmap);           
                canvas.rotate(location.getBearing(), bm.getWidth() /2, bm.getHeight()/2);
                canvas.drawBitmap(bm, 0, 0, null);
            } else {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circle_icon);
            }
            locationMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .anchor(0.5f, 0.5f)
                    .title(provider.replace(":","") + getString(R.string.markerSuffix))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            // Follow mode moves the camera to the fix but keeps the user's bearing, tilt and zoom.
            if (followGps) {
                CameraPosition camPos = googleMap.getCameraPosition();
                CameraPosition startPos = new CameraPosition.Builder()
                        .target(locationMarker.getPosition())
                        .bearing(camPos.bearing)
                        .tilt(camPos.tilt)
                        .zoom(camPos.zoom)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(startPos));
            }
        }
    }

    /**
     * Inserts a valid point at index at and returns the index after it, so successive calls with
     * the returned cursor keep their order. If at is past the end, the point goes to index 0.
     * Example: size 3, at 2 inserts at 2 and returns 3; at 5 inserts at 0 and returns 1. An
     * invalid point returns at unchanged.
     */
    private int insertPoint (double[] result, int at, List<LatLng> list) {
        if (result != null && result[0] >= -Math.PI / 2 && result[0] <= Math.PI / 2) {
            int insertAt = (at > list.size()) ? 0:at;
            list.add(insertAt, radiansToLatLng(result));
            at= insertAt + 1;
        }
        return at;
    }

    /**
     * True only when the Google Maps app is installed and Play services report SUCCESS. A missing
     * package, or an exception from the availability check, yields false.
     */
    public static boolean hasMapsApp (final Context context) {
        boolean result = false;
        try{
            context.getPackageManager().getPackageInfo("com.google.android.apps.maps", PackageManager.GET_ACTIVITIES);

            try {
                result = (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS);
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs when the map becomes ready and again after refraction is toggled. It wires the click
     * listeners, adds the home marker, applies the stored map type and, in expert mode, the stored
     * refraction flag. It restores a saved camera, shows the last fix, and finally starts a new
     * sweep thread.
     */
    private void setUpMap() {
        Log.d(EclipseActivity.logTag, "#### SetUpMap, follow GPS: " + followGps);
        googleMap.setOnMapClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        // The home marker is left out while tracking is paused, and in flight mode when the
        // service uses the GPS position.
        if(originLatLng !=null && !trackingPaused && !(EclipseFlight.enabled && EclipseService.useGpsPosition))
            googleMap.addMarker(new MarkerOptions()
                    .position(originLatLng)
                    .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                    .title(originName)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.home)));

        SharedPreferences prefs = getSharedPreferences(prefsName, 0);

        mapType = prefs.getInt("mapType", mapType);
        googleMap.setMapType(mapType);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        if (EclipseActivity.expertMode)
        applyRefraction = prefs.getBoolean("applyRefraction", applyRefraction);

        // When a view was saved (recalcPosition false) and GPS is not followed, the saved camera
        // is restored. Missing keys fall back to latitude and longitude 0, zoom 2, bearing 0 and
        // tilt 0.
        if (!followGps && !prefs.getBoolean("recalcPosition", true)) {
            CameraPosition camPos = new CameraPosition.Builder()
                    .target(new LatLng(prefs.getFloat("latitude",0),prefs.getFloat("longitude",0)))
                    .zoom(prefs.getFloat("zoom",2))
                    .bearing(prefs.getFloat("bearing",0))
                    .tilt(prefs.getFloat("tilt",0))
                    .build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camPos));
        }
        // The progress dialog is created only once per instance. It is dismissed by calcRunnable
        // or mapHandler when the sweep finishes.
        if(progressDialog == null  && appContext != null) {
            try{
                progressDialog = new ProgressDialog(appContext);
                progressDialog.setMessage(getString(R.string.loadingMap));
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        showLocation(lastLocation);
        // A new thread is needed for each run, because a Java Thread cannot be started twice.
        calcThread = new Thread(calcRunnable);
        calcThread.start();
    }

    /**
     * Shows dialog 6 when the maps app or Play services are missing. It asks for the map
     * asynchronously only while none is stored yet, so onMapReady and setUpMap run once per map
     * instance.
     */
    private void initFragment() {

        if (!hasMapsApp(this)) {
            showDialog(6);
        }

        if (googleMap == null) {
            if (mapFragment != null)
                mapFragment.getMapAsync (this);
            else
                Log.d(EclipseActivity.logTag, "#### fragment = null!");
        }
    }

    /**
     * Computes all curves for the map in one time sweep. It finds rise, set and maximum, and the
     * tangent points at levels 0.0, 0.5 and 1.0. It then steps time from just before the rise
     * state, collecting central-line, limit-curve, band and level-curve points, closes each curve
     * with its end points and nulls rise or set when absent.
     */
    public void calcCenterline() {

        // The check-and-set of the static flag is not synchronized. It stops a second sweep that
        // starts after the flag is set.
        if (calculating)
            return;
        else
            calculating = true;

        // Fresh lists every run, so mapHandler's setPoints calls replace the previous shapes
        // completely.
        lineA = new ArrayList<>();
        lineB = new ArrayList<>();
        lineC = new ArrayList<>();
        centerlineTrack = new ArrayList<>();
        edgeB = new ArrayList<>();
        edgeC = new ArrayList<>();
        edgeD = new ArrayList<>();
        edgeE = new ArrayList<>();
        edgeA = new ArrayList<>();
        edgeF = new ArrayList<>();
        upperA = new ArrayList<>();
        upperB = new ArrayList<>();
        upperC = new ArrayList<>();
        upperD = new ArrayList<>();
        upperE = new ArrayList<>();
        upperF = new ArrayList<>();
        lowerA = new ArrayList<>();
        lowerB = new ArrayList<>();
        limitA = new ArrayList<>();
        limitB = new ArrayList<>();
        bandA = new ArrayList<>();
        bandB = new ArrayList<>();

        double max;
		OrbitState state;

        // PassSolver is refreshed before the rise and set searches that follow.
        PassSolver.refresh();
        max = EclipseService.calculator.ephemeris.getMaxTime();
        double gamma = EclipseService.calculator.ephemeris.getGamma();
        
        PassSolver.result = new double[4];
		riseRes = new double[3];
		PassSolver.searchPass(true, riseRes, applyRefraction);
		setRes = new double[3];
        PassSolver.searchPass(false, setRes, applyRefraction);
        // The code treats a rise or set time of noContact as not found. In that case the sweep
        // is given a 3 hour window around maximum, e.g. max 10.0 gives 8.5 to 11.5. Latitude -999
        // marks both ends as absent, so no rise or set marker is drawn and both arrays are set to
        // null at the end.
        if (riseRes[2] == EclipseFinder.noContact || setRes[2] == EclipseFinder.noContact) {
            riseRes[2] =max -1.5;
            riseRes[0]=-999;
            setRes[2] =max +1.5;
            setRes[0]=-999;
            PassSolver.result[2] = max;
            // Both branches leave state holding the result at the time stored in
            // PassSolver.result[2]. The sweep only recomputes it when the time differs from that.
            state = EclipseService.calculator.timeAt(PassSolver.result[2]);
            PassSolver.copyResult(PassSolver.result);
        } else {
            PassSolver.copyResult(PassSolver.result);
            state = EclipseService.calculator.timeAt(PassSolver.result[2]);
        }
		// Four level 0.0 tangent points: A and B at the rise time, A and B at the set time. The
		// boolean pair selects rise or set and which side.
		limitStartA = new double[3];
		limitStartB = new double[3];
		limitEndA = new double[3];
		limitEndB = new double[3];
		// The fourth argument selects the same level as the matching solveIterative calls in the
		// sweep: 0.0 for edgeD/edgeE, 0.5 for edgeA/edgeF and 1.0 for edgeB/edgeC. An endpoint
		// computed at one level and used to close a line of another level would join unrelated
		// curves.
		PassSolver.iterateTarget(riseRes[2], true, true, 0.0, limitStartA, applyRefraction);
		PassSolver.iterateTarget(riseRes[2], true, false, 0.0, limitStartB, applyRefraction);
		PassSolver.iterateTarget(setRes[2], false, true, 0.0, limitEndA, applyRefraction);
		PassSolver.iterateTarget(setRes[2], false, false, 0.0, limitEndB, applyRefraction);

        // Fall back to the partner tangent point where one is missing.
        if (limitStartA[0] <= -999)
            System.arraycopy(limitStartB, 0, limitStartA, 0, 3);
        if (limitStartB[0] <= -999)
            System.arraycopy(limitStartA, 0, limitStartB, 0, 3);
        if (limitEndA[0] <= -999)
            System.arraycopy(limitEndB, 0, limitEndA, 0, 3);
        if (limitEndB[0] <= -999)
            System.arraycopy(limitEndA, 0, limitEndB, 0, 3);

        // Reference tangent points, each pair sorted by time.
        double[][] limits = new double[4][3];
        System.arraycopy(limitStartA, 0, limits[0], 0, 3);
        System.arraycopy(limitStartB, 0, limits[1], 0, 3);
        // A time at or below -999999999 marks a tangent point with no time, so the partner's copy
        // is used for that slot.
        if (limits[0][2] <= -999999999)
            System.arraycopy(limitStartB, 0, limits[0], 0, 3);
        if (limits[1][2] <= -999999999)
            System.arraycopy(limitStartA, 0, limits[1], 0, 3);
        if (limits[0][2] > limits[1][2]) {
            System.arraycopy(limitStartA, 0, limits[1], 0, 3);
            System.arraycopy(limitStartB, 0, limits[0], 0, 3);
        }
        System.arraycopy(limitEndA, 0, limits[2], 0, 3);
        System.arraycopy(limitEndB, 0, limits[3], 0, 3);
        if (limits[2][2] <= -999999999)
            System.arraycopy(limitEndB, 0, limits[2], 0, 3);
        if (limits[3][2] <= -999999999)
            System.arraycopy(limitEndA, 0, limits[3], 0, 3);
        if (limits[2][2] > limits[3][2]) {
            System.arraycopy(limitEndA, 0, limits[3], 0, 3);
            System.arraycopy(limitEndB, 0, limits[2], 0, 3);
        }
        // Level 1.0 end points that later close edgeB and edgeC at both ends.
        startStateA = new double[3];
		PassSolver.iterateTarget(riseRes[2], true, true, 1.0, startStateA, applyRefraction);
		startStateB = new double[3];
		PassSolver.iterateTarget(riseRes[2], true, false, 1.0, startStateB, applyRefraction);
		endStateA = new double[3];
		PassSolver.iterateTarget(setRes[2], false, true, 1.0, endStateA, applyRefraction);
		endStateB = new double[3];
		PassSolver.iterateTarget(setRes[2], false, false, 1.0, endStateB, applyRefraction);

        // These tangent solutions set the curve ends. edgeStartA seeds upperA, and edgeStartB
        // closes the rise curve. midRes seeds upperC, and lowerA when midRes[3] is at or below 0.
        // edgeEndB is inserted into upperD after the sweep.
        double[] edgeStartA = new double[4];
        double[] edgeStartB = new double[4];
        midRes = new double[4];
        double[] edgeEndB = new double[4];

        PassSolver.solveTangent(true, false, true, edgeStartA, applyRefraction);
        PassSolver.solveTangent(true, false, false, edgeStartB, applyRefraction);
        PassSolver.solveTangent(false, false, false, midRes, applyRefraction);
        PassSolver.solveTangent(false, false, true, edgeEndB, applyRefraction);

        double[] zoneStartA = new double[3];
        double[] zoneStartB = new double[3];
        double[] zoneEndA = new double[3];
        double[] zoneEndB = new double[3];

        // Level 0.5 end points that later close edgeA and edgeF.
        PassSolver.iterateTarget(riseRes[2], true, true, 0.50, zoneStartA, applyRefraction);
        PassSolver.iterateTarget(riseRes[2], true, false, 0.50, zoneStartB, applyRefraction);
        PassSolver.iterateTarget(setRes[2], false, true, 0.50, zoneEndA, applyRefraction);
        PassSolver.iterateTarget(setRes[2], false, false, 0.50, zoneEndB, applyRefraction);

        // The sweep starts 0.05 h (3 minutes) before the rise state time, so the limit curves are
        // entered from outside.
        double time = PassSolver.riseState[2] - 0.05;
        Log.d(EclipseActivity.logTag, "**************** calcCenterline, Refr: " + applyRefraction);
        Log.d(EclipseActivity.logTag, String.format(Locale.US, "Max: %.3f h, gamma: %.3f, Typ: %1d",
                max, gamma, PassSolver.status));
        Log.d(EclipseActivity.logTag, String.format(Locale.US,
                "tStart: %.3f h, tEnd: %.3f h , Cen: %.3f deg %.3f deg \nStart: %.3f deg %.3f deg,    End %.3f deg %.3f deg",
                riseRes[2], setRes[2], Math.toDegrees(PassSolver.result[0]), Math.toDegrees(PassSolver.result[1]),
                Math.toDegrees(riseRes[0]), Math.toDegrees(riseRes[1]),
                Math.toDegrees(setRes[0]), Math.toDegrees(setRes[1])));

        // look receives central points: latitude and longitude in radians, [2] compared with the
        // rise time, and the sign of [3] used as direction. complete is replaced on the first
        // step. lastCentralTime -10 means no central sample yet. riseStage 1 to 3 selects lineA to
        // lineC, and riseInsert and setInsert are insertPoint cursors.
        double[] look = new double[4];
        double complete = 1.1;
        double lastCentralTime = -10.0;
        int riseStage = 1;
        int tangentIndex = 0;
        int riseInsert = 0;
        int setInsert = 0;
        // firstBranch and secondBranch turn false once the pointA or the pointB side has taken a
        // tangent point. nodeConnected and lowerJoined make sure the joining point between lists
        // is added only once per curve.
        boolean firstBranch = true;
        boolean nodeConnected = false;
        double bandStartTime = -999999999.0;
        double bandEndTime = -999999999.0;
        int bandInsert = 0;
        boolean lowerJoined = false;
        boolean bandRising = false;
        boolean secondBranch = true;
        boolean riseCurve = true;
        boolean found;

        do {
            double delta;
            // The step is 0.01 h (36 s). It drops to 0.003 h (about 10.8 s) only when status is
            // above 1, time is within 0.016 h (about 58 s) of rise or set, and complete is not
            // within 0.05 of 1 plus or minus state.l1.
            if (PassSolver.status > 1 && Math.abs(time - riseRes[2]) > 0.016 && Math.abs(time - setRes[2]) > 0.016
                    || PassSolver.status <= 1
                    || Math.abs(complete - state.l1 - 1.0) < 0.05
                    || Math.abs(complete + state.l1 - 1.0) < 0.05)
                delta = 0.01;
            else
                delta = 0.003;
            // Snaps time onto the exact rise or set time when it is within half a step, so those
            // times are sampled. Example: step 0.01, rise 9.3021 and time 9.2980 differ by 0.0041,
            // less than 0.005, so time becomes 9.3021.
            if (Math.abs(time - riseRes[2]) < delta / 2) time = riseRes[2];
            if (Math.abs(time - setRes[2]) < delta / 2) time = setRes[2];
            // The calculator runs only when time moved; complete is the radius that decides which
            // curves are sampled below.
            if (time != state.epoch) {
                state = EclipseService.calculator.timeAt(time);
                complete = state.radius();
            }
            if (complete > 1.04) { // Draw extended tick marks past rise and set edges.
                // Before the mid time, look's longitude is extrapolated from the rise longitude at
                // 20 degrees per hour; after it, from the set longitude. Example: 0.5 h before
                // rise gives the rise longitude minus 10 degrees, with latitude 0.
                if (time <= (riseRes[2] + setRes[2]) / 2) {
                    look[1] = riseRes[1] - (riseRes[2] - time) * Math.toRadians(20);
                } else {
                    look[1] = setRes[1] + (time - setRes[2]) * Math.toRadians(20);
                }
                look[0] = 0.0;
            }

            // Work in this block is skipped once complete exceeds state.l1 + 1.09. Past that
            // point found stays false, which lets the loop end after setRes[2] + 0.1.
            if (complete <= state.l1 + 1.09) {
                // Central points are taken only between the rise and set times, and only when
                // computeCenterPoint succeeds for this state.
                if (time >= riseRes[2] && time <= setRes[2]
                        && PassSolver.computeCenterPoint(state, look)) {
                    // Central line, split into segments where the direction changes.
                    try {
                        // The first central sample fixes the starting direction. It prepends the
                        // rise point when refraction is on or when the sample's time is already
                        // past the rise time.
                        if (lineA.size() == 0) {
                            boolean southward = look[3] < 0;
                            westbound = southward;
                            northbound = southward;
                            if ((time >= riseRes[2] && applyRefraction) || look[2] > riseRes[2])
                                addLatitudeSample(riseRes, lineA);
                        }
                        // A sign change of look[3] starts a new segment. At stage 2, lineB starts
                        // from lineA's last point when westbound; otherwise the current point ends
                        // lineA. At stage 3, lineC starts from lineB's last point, so segments
                        // join. Changes after stage 3 still count up, but no list takes points any
                        // more.
                        if (northbound != look[3] < 0) {
                            riseStage++;
                            if (riseStage != 2) {
                                if (riseStage == 3)
                                    lineC.add(lineB.get(lineB.size() - 1));
                            } else if (!westbound)
                                addLatitudeSample(look, lineA);
                            else
                                lineB.add(lineA.get(lineA.size() - 1));
                        }

                        if (riseStage == 1)
                            addLatitudeSample(look, lineA);
                        else if (riseStage == 2)
                            addLatitudeSample(look, lineB);
                        else if (riseStage == 3)
                            addLatitudeSample(look, lineC);
                        // The current sign is kept, so the next sample is compared against it.
                        northbound = look[3] < 0;
                        lastCentralTime = time;
                        found = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        lastCentralTime = time;
                        found = false;
                    }
                } else
                    found = false;

                double[] pointA = new double[4];
                double[] pointB = new double[4];
                // Limit points are sought only while complete exceeds 0.95 - state.l1. Each solved
                // pair gives pointA and pointB, and the sign of index 3 decides which list gets
                // each point.
                if (complete > 0.95 - state.l1) {
                    if (PassSolver.solveLimitPoints(state, pointA, pointB, false, applyRefraction)) {
                        // While riseCurve is true, points build the rise curve (upperA, upperB,
                        // upperE, upperF). Once it ends, they build the set curve (upperC, upperD,
                        // lowerA, lowerB).
                        if (riseCurve) {
                            if (upperA.size() + upperE.size() == 0)
                                addLatitudeSample(edgeStartA, upperA);
                            // When time passes the next tangent point, that point goes to the
                            // branch whose current point, pointA or pointB, is nearer in latitude.
                            // The index then skips the following tangent point too if it has also
                            // passed. Example: times 9.6 and 9.8 with time 9.61 insert limits[0]
                            // and leave tangentIndex at 1.
                            if (tangentIndex < 4) {
                                double[] limit = limits[tangentIndex];
                                if (time > limit[2]) {
                                    if (Math.abs(limit[0] - pointA[0]) < Math.abs(limits[tangentIndex][0] - pointB[0])) {
                                        if (upperE.size() <= 0 && upperF.size() <= 0 || tangentIndex <= 0) {
                                            insertPoint(limits[tangentIndex], 0, upperA);
                                            riseInsert = insertPoint(limits[tangentIndex], riseInsert, upperB);
                                        } else {
                                            insertPoint(limits[tangentIndex], 0, upperE);
                                            setInsert = insertPoint(limits[tangentIndex], setInsert, upperF);
                                        }
                                        firstBranch = false;
                                    } else {
                                        if (upperE.size() <= 0 && upperF.size() <= 0 || tangentIndex <= 0) {
                                            addLatitudeSample(limits[tangentIndex], upperA);
                                            insertPoint(limits[tangentIndex], riseInsert, upperB);
                                        } else {
                                            addLatitudeSample(limits[tangentIndex], upperE);
                                            insertPoint(limits[tangentIndex], setInsert, upperF);
                                        }
                                        secondBranch = false;
                                    }
                                    if (++tangentIndex < 4 && time > limits[tangentIndex][2])
                                        tangentIndex++;
                                }
                            }
                            // pointA goes to the front of the upperA or upperE list, or at the
                            // cursor into upperB or upperF, while pointB is appended. So each list
                            // grows at both ends and stays ordered along the ground. A first point
                            // with height between 0 and 0.01 is also added once to the neighbour
                            // list to join the two.
                            double heightA = pointA[3];
                            if (heightA <= 0.0) {
                                if (firstBranch)
                                    insertPoint(pointA, 0, upperA);
                                else
                                    riseInsert = insertPoint(pointA, riseInsert, upperB);
                            } else if (firstBranch) {
                                if (!nodeConnected && heightA < 0.01) {
                                    insertPoint(pointA, 0, upperA);
                                    nodeConnected = true;
                                }
                                insertPoint(pointA, 0, upperE);
                            } else {
                                if (!lowerJoined && heightA < 0.01) {
                                    riseInsert = insertPoint(pointA, riseInsert, upperB);
                                    lowerJoined = true;
                                }
                                setInsert = insertPoint(pointA, setInsert, upperF);
                            }
                            double heightB = pointB[3];
                            if (heightB <= 0.0) {
                                if (secondBranch)
                                    addLatitudeSample(pointB, upperA);
                                else
                                    insertPoint(pointB, riseInsert, upperB);
                            } else if (secondBranch) {
                                if (!nodeConnected && heightB < 0.01) {
                                    addLatitudeSample(pointB, upperA);
                                    nodeConnected = true;
                                }
                                addLatitudeSample(pointB, upperE);
                            } else {
                                if (!lowerJoined && heightB < 0.01) {
                                    insertPoint(pointB, riseInsert, upperB);
                                    lowerJoined = true;
                                }
                                insertPoint(pointB, setInsert, upperF);
                            }
                        } else {
                            // The set curve is seeded once with midRes. The cursors restart at 0
                            // because upperD and lowerB begin empty.
                            if (upperC.size() + lowerA.size() == 0) {
                                addLatitudeSample(midRes, upperC);
                                if (midRes[3] <= 0.0) {
                                    addLatitudeSample(midRes, lowerA);
                                    nodeConnected = true;
                                }
                                riseInsert = 0;
                                setInsert = 0;
                            }
                            if (tangentIndex < 4) {
                                double[] limit = limits[tangentIndex];
                                if (time > limit[2]) {
                                    if (Math.abs(limit[0] - pointA[0]) < Math.abs(limits[tangentIndex][0] - pointB[0])) {
                                        // From tangentIndex 3 onward, tangent points always go to
                                        // the upper lists.
                                        if (lowerA.size() <= 0 && lowerB.size() <= 0 || tangentIndex >= 3) {
                                            insertPoint(limits[tangentIndex], 0, upperC);
                                            riseInsert = insertPoint(limits[tangentIndex], riseInsert, upperD);
                                        } else {
                                            insertPoint(limits[tangentIndex], 0, lowerA);
                                            setInsert = insertPoint(limits[tangentIndex], setInsert, lowerB);
                                        }
                                        firstBranch = false;
                                    } else {
                                        if (lowerA.size() <= 0 && lowerB.size() <= 0 || tangentIndex >= 3) {
                                            addLatitudeSample(limits[tangentIndex], upperC);
                                            insertPoint(limits[tangentIndex], riseInsert, upperD);
                                        } else {
                                            addLatitudeSample(limits[tangentIndex], lowerA);
                                            insertPoint(limits[tangentIndex], setInsert, lowerB);
                                        }
                                        secondBranch = false;
                                    }
                                    if (++tangentIndex < 4 && time > limits[tangentIndex][2])
                                        tangentIndex++;
                                }
                            }
                            double heightA = pointA[3];
                            if (heightA >= 0.0) {
                                if (firstBranch)
                                    insertPoint(pointA, 0, upperC);
                                else {
                                    if (!lowerJoined && lowerB.size() > 0) {
                                        setInsert = insertPoint(pointA, setInsert, lowerB);
                                        lowerJoined = true;
                                    }
                                    riseInsert = insertPoint(pointA, riseInsert, upperD);
                                }
                            } else if (firstBranch) {
                                if (!nodeConnected && heightA > -0.01) {
                                    insertPoint(pointA, 0, upperC);
                                    nodeConnected = true;
                                }
                                insertPoint(pointA, 0, lowerA);
                            } else
                                setInsert = insertPoint(pointA, setInsert, lowerB);

                            if (pointB[3] >= 0.0) {
                                if (secondBranch) {
                                    if (!nodeConnected && lowerA.size() > 0) {
                                        addLatitudeSample(pointB, lowerA);
                                        nodeConnected = true;
                                    }
                                    addLatitudeSample(pointB, upperC);
                                } else {
                                    if (!lowerJoined && lowerB.size() > 0) {
                                        insertPoint(pointB, riseInsert, lowerB);
                                        lowerJoined = true;
                                    }
                                    insertPoint(pointB, riseInsert, upperD);
                                }
                            } else if (secondBranch) {
                                if (!nodeConnected && lowerA.size() == 0) {
                                    addLatitudeSample(pointB, upperC);
                                    nodeConnected = true;
                                }
                                addLatitudeSample(pointB, lowerA);
                            } else
                                insertPoint(pointB, setInsert, lowerB);
                        }
                        // A solved pair keeps the loop running past the set time until the curves
                        // close.
                        found = true;
                    } else if (upperA.size() > 5) { // finished rise curve, insert P2.
                        if (riseCurve) {
                            if (upperE.size() > 0 || upperF.size() > 0)
                                insertPoint(edgeStartB, setInsert, upperF);
                            insertPoint(edgeStartB, riseInsert, upperB);

                            Log.d(logTag, "Rise hits P2 " + formatAngles(edgeStartB)
                                    + ", finished rise, insert into rise2 @" + riseInsert);
                        }
                        if (upperC.size() + lowerA.size() == 0) {
                            setInsert = 0;
                            firstBranch = true;
                            secondBranch = true;
                            riseCurve = false;
                            nodeConnected = false;
                            lowerJoined = false;
                        }
                    }
                }

                // Band crossings are counted while complete exceeds 0.9 - state.l1. countSolutions
                // returns how many of bandStart and bandEnd it filled.
                if (complete > 0.9 - state.l1) {
                    double[] bandStart = new double[3];
                    double[] bandEnd = new double[3];
                    int crossings = PassSolver.countSolutions(state, bandStart, bandEnd, applyRefraction);
                    if (crossings > 0) {
                        if (riseCurve) {
                            // A single crossing switches bandA to cursor mode. The cursor starts
                            // at the end of bandA when bandStart is valid, otherwise at 0. In
                            // cursor mode a double crossing inserts end then start at the cursor;
                            // otherwise the start is appended and the end prepended.
                            if (crossings == 1) {
                                bandInsert = bandStart[0] > -999.0 ? bandA.size() : 0;
                                bandRising = true;
                            }
                            if (bandRising && crossings == 2) {
                                insertPoint(bandEnd, bandInsert, bandA);
                                bandInsert = insertPoint(bandStart, bandInsert, bandA);
                            } else {
                                addLatitudeSample(bandStart, bandA);
                                insertPoint(bandEnd, 0, bandA);
                            }
                            // bandStartTime and bandEndTime keep the first and last times that
                            // gave a crossing. They later pick which tangent point (limitStartA
                            // or limitStartB) closes each end of bandA.
                            if (bandEnd[0] > -999.0) {
                                bandStartTime = state.epoch;
                                if (bandEndTime <= -999999999.0)
                                    bandEndTime = bandStartTime;
                            }
                            if (bandStart[0] > -999.0) {
                                bandEndTime = state.epoch;
                                if (bandStartTime <= -999999999.0) {
                                    bandStartTime = bandEndTime;
                                    bandEndTime = bandStartTime;
                                }
                            }
                        } else {
                            // Set-phase crossings go into bandB through the cursor, which restarts
                            // at 0 while bandB is empty.
                            if (bandB.isEmpty())
                                bandInsert = 0;
                            insertPoint(bandStart, bandInsert, bandB);
                            bandInsert = insertPoint(bandEnd, bandInsert, bandB);
                        }
                    }
                }

                try {
                    // Level 1.0 points are sought only while complete is at most 1.1. Direction 1
                    // feeds edgeB and direction -1 feeds edgeC.
                    if (complete <= 1.1 && PassSolver.solveIterative(state, pointB, 1.0, 1)) {
                        addLatitudeSample(pointB, edgeB);
                        found = true;
                    }
                    // pointB is reused as the output of every solveIterative call. Its latitude is
                    // reset from look[0] before the second call.
                    pointB[0] = look[0];
                    if (complete <= 1.1 && PassSolver.solveIterative(state, pointB, 1.0, -1)) {
                        addLatitudeSample(pointB, edgeC);
                        found = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Each level only adds points while complete is inside its own reach: 1.1 for
                // level 1.0, state.l1 + 1.05 for level 0.0 and state.l1 / 2 + 1.05 for
                // level 0.5.
                if (complete <= state.l1 + 1.05 && PassSolver.solveIterative(state, pointB, 0.0, 1)) {
                    try {
                        addLatitudeSample(pointB, edgeD);
                        found = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (complete <= state.l1 + 1.05 && PassSolver.solveIterative(state, pointB, 0.0, -1)) {
                    try {
                        addLatitudeSample(pointB, edgeE);
                        found = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (complete <= state.l1 / 2.0 + 1.05 && PassSolver.solveIterative(state, pointB, 0.5, 1)) {
                    try {
                        addLatitudeSample(pointB, edgeA);
                        found = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (complete <= state.l1 / 2.0 + 1.05 && PassSolver.solveIterative(state, pointB, 0.5, -1)) {
                    try {
                        addLatitudeSample(pointB, edgeF);
                        found = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else
                found = false;
            // The loop ends at the first step past setRes[2] + 0.1 h (6 minutes) in which no curve
            // found a point. Example: set 11.5 h stops after 11.6 at the first empty step.
            time += delta;
        } while (time <= setRes[2] + 0.1 || found);

        // Closes the current central segment with the set point. This happens when the last
        // central sample came before the set time, or always when refraction is on.
        if (lastCentralTime < setRes[2] || applyRefraction) {
            if (riseStage == 1)
                addLatitudeSample(setRes, lineA);
            else if (riseStage == 2)
                addLatitudeSample(setRes, lineB);
            else if (riseStage == 3)
                addLatitudeSample(setRes, lineC);
        }
        if (lowerA.size() + lowerB.size() > 0)
            Log.d(logTag, "node1Connected " + nodeConnected + "   node2Connected " + nodeConnected);
        // Each non-empty level curve gets its start tangent point prepended and its end tangent
        // point appended; empty lists stay empty, so no two-point stub lines appear.
        if (edgeB.size() != 0) {
            insertPoint(startStateA, 0, edgeB);
            addLatitudeSample(endStateA, edgeB);
        }
        if (edgeC.size() != 0) {
            insertPoint(startStateB, 0, edgeC);
            addLatitudeSample(endStateB, edgeC);
        }
        if (edgeD.size() != 0) {
            insertPoint(limitStartA, 0, edgeD);
            addLatitudeSample(limitEndA, edgeD);
        }
        if (edgeE.size() != 0) {
            insertPoint(limitStartB, 0, edgeE);
            addLatitudeSample(limitEndB, edgeE);
        }
        if (edgeA.size() != 0) {
            insertPoint(zoneStartA, 0, edgeA);
            addLatitudeSample(zoneEndA, edgeA);
        }
        if (edgeF.size() != 0) {
            insertPoint(zoneStartB, 0, edgeF);
            addLatitudeSample(zoneEndB, edgeF);
        }
        // When bandB exists, bandA is closed at each end by the rise tangent point (limitStartA or
        // limitStartB) nearer in time to that end.
        if (bandB.size() != 0) {
            // bandB is closed by the set tangent points, limitEndB at the front and limitEndA at
            // the end.
            addLatitudeSample(limitEndA, bandB);
            insertPoint(limitEndB, 0, bandB);
            if (bandA.size() != 0) {
                if (Math.abs(bandStartTime - limitStartA[2]) < Math.abs(bandStartTime - limitStartB[2]))
                    insertPoint(limitStartA, 0, bandA);
                else
                    insertPoint(limitStartB, 0, bandA);
                if (Math.abs(bandEndTime - limitStartA[2]) < Math.abs(bandEndTime - limitStartB[2]))
                    addLatitudeSample(limitStartA, bandA);
                else
                    addLatitudeSample(limitStartB, bandA);
            }
        } else if (bandA.size() != 0) {
            if (Math.abs(bandStartTime - limitStartA[2]) < Math.abs(bandStartTime - limitEndA[2])) {
                Log.d(logTag, String.format(Locale.US, "OneLine, startMRise %.2f , xtPNS %.2f, xtPNE: %.2f",
                        bandStartTime, limitStartA[2], limitEndA[2]));
                insertPoint(limitStartA, 0, bandA);
                addLatitudeSample(limitEndA, bandA);
            } else {
                Log.d(logTag, String.format(Locale.US, "OneLine, startMRise %.2f , xtPNS %.2f, xtPNE: %.2f",
                        bandStartTime, limitStartA[2], limitEndA[2]));
                insertPoint(limitEndA, 0, bandA);
                addLatitudeSample(limitStartA, bandA);
            }
        }
        // Limit lines cost another two sweeps, so they are computed only when they will be drawn.
        if (!hideRefineLines)
            calcLimitLines();
        // Closes upperD with edgeEndB at the last rise-side cursor position.
        if (upperC.size() > 0) {
            insertPoint(edgeEndB, riseInsert, upperD);
            Log.d(logTag, "Inserting P4 " + formatAngles(edgeEndB) + " into set2 @" + riseInsert);
        }
        // Absent rise or set points become null, which hides their markers, their menu entries and
        // their zoom targets.
        if (riseRes[0] < -900.0)
            riseRes = null;
        if (setRes[0] < -900.0)
            setRes = null;
        // The guard is cleared last, after every list is complete, so mapHandler never draws
        // partial data.
        calculating = false;
    }

    /**
     * Builds limitA from the rise tangents and, when a rise end tangent exists, limitB from the
     * set tangents. Each pass samples 100 steps between its end times with solveLimitPoints on
     * calculator.stateAt. A pass with fewer than 10 points is discarded as an empty list.
     */
    public void calcLimitLines() {
        limitA = new ArrayList<>();
        limitB = new ArrayList<>();
        double [] crossA = new double[3];
        double [] crossB = new double[3];
        double [] riseStart = new double[3];
        double [] riseEnd = new double[3];
        double [] setStart = new double[3];
        double [] setEnd = new double[3];

        PassSolver.solveTangent(true,  true,  true, riseStart, applyRefraction);
        PassSolver.solveTangent(true,  true,  false, riseEnd, applyRefraction);
        PassSolver.solveTangent(false, true,  false, setStart, applyRefraction);
        PassSolver.solveTangent(false, true,  true, setEnd, applyRefraction);
        double start = riseStart[2];
        // Nothing is computed unless both the rise start and the set end have times; both lists
        // then stay empty.
        if (start > -999999999.0) {
            double end = setEnd[2];
            if (end > -999999999.0) {
                double riseEndTime = riseEnd[2];
                // With a rise end time, the first pass stops there instead of at the set end, and
                // limitB is seeded with setStart for the second pass.
                if (riseEndTime > -999999999.0) {
                    addLatitudeSample(setStart, limitB);
                    Log.d(logTag, String.format("start %.5f, End: %.5f", start, riseEndTime));
                    end = riseEndTime;
                }
                // Example: start 9.0 h and end 10.0 h give delta 0.01, so samples run from 9.01 up
                // to 10.0.
                double delta = (end - start) / 100.0;
                addLatitudeSample(riseStart, limitA);
                double time = start + delta;
                boolean firstLine = true;
                // The outer loop runs twice only when riseEnd has a time. After the first pass
                // firstLine turns false and the loop repeats; after the second it turns true and
                // the loop ends.
                do {
                    if (!firstLine) {
                        // The second pass starts one step after setStart's time and recomputes
                        // delta over its own interval, from that start to setEnd.
                        time = setStart[2] + delta;
                        end = setEnd[2];
                        delta = (end - time) / 100.0;
                    }
                    do {
                        if (PassSolver.solveLimitPoints(EclipseService.calculator.stateAt(time),
                                crossA, crossB, true, applyRefraction)) {
                            // crossA grows limitA at the front and crossB at the back. The set
                            // pass does the reverse, so each list stays ordered along its curve.
                            if (firstLine) {
                                insertPoint(crossA, 0, limitA);
                                addLatitudeSample(crossB, limitA);
                            } else {
                                addLatitudeSample(crossA, limitB);
                                insertPoint(crossB, 0, limitB);
                            }
                        }
                        time += delta;
                    } while (time <= end);
                    if (firstLine) {
                        if (limitA.size() < 10)
                            limitA = new ArrayList<>();
                        else {
                            // A kept line is closed at both ends with its end tangent point, so
                            // the curve returns to that point.
                            addLatitudeSample(riseEnd, limitA);
                            insertPoint(riseEnd, 0, limitA);
                        }
                    } else if (limitB.size() < 10)
                        limitB = new ArrayList<>();
                    else {
                        addLatitudeSample(setEnd, limitB);
                        insertPoint(setEnd, 0, limitB);
                    }
                    firstLine = !firstLine;
                } while (!firstLine && riseEnd[2] > -999999999.0);
            }
        }
    }

    /**
     * Draws the flight plan. It samples a central track at the midpoint's altitude when a midpoint
     * exists, marks each available flight point with its local time and joins them into a route
     * line. The contact points C2, mid and C3 also get a thicker line of their own.
     */
    public void updateMarkers () {
        CharSequence[] eventNames = getResources().getTextArray(R.array.contact_names);

        if (EclipseFlight.midLocation != null) {
            // Altitude in metres divided by 6,378,137 m, the WGS84 equatorial Earth radius, gives
            // the height in Earth radii that computeCenterPointAt takes.
            double altitude = EclipseFlight.midLocation.getAltitude() / 6.378137E06;
            double midTime = EclipseService.calculator.hoursFromDay(
                    JulianDateUtils.fromEpochMillis(EclipseFlight.midLocation.getTime()) + EclipseService.deltaUTC);
            // The track spans the midpoint time plus or minus midToEndMillis, in 2-minute steps.
            // Example: mid 10.0 h and 1,800,000 ms (0.5 h) sample from 9.5 h to about 10.5 h.
            long midToEnd = EclipseFlight.midToEndMillis;
            double time = midTime - midToEnd / 3600000.;
            double tEnd = (midToEnd * 2L) / 3600000. + time;
            do {
                double[] sample = new double[2];
                PassSolver.computeCenterPointAt(EclipseService.calculator.timeAt(time), sample, altitude);
                addLatitudeSample(sample, centerlineTrack);
                time += 2. / 60;
            } while (time <= tEnd);
            if (polyCenterlineTrack == null) {
                if (centerlineTrack != null)
                    polyCenterlineTrack = googleMap.addPolyline(new PolylineOptions()
                        .addAll(centerlineTrack)
                        .width(5)
                        .color(0xFF9090C0)
                        .geodesic(true));
            }
            else
                polyCenterlineTrack.setPoints(centerlineTrack);
        }
        // Points are added in travel order: departure, C1, start of totality run, C2, mid, C3, end
        // of run, C4 and destination. A location whose provider is "void" is treated as unset and
        // skipped.
        List<LatLng> lineLatLng= new ArrayList<>();
        List<LatLng> timingPoints= new ArrayList<>();

        if (EclipseFlight.startLocation != null && !EclipseFlight.startLocation.getProvider().equals("void")) {
            lineLatLng.add(toLatLng(EclipseFlight.startLocation));

            if (departureMarker != null)
                departureMarker.remove();
            departureMarker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(EclipseFlight.startLocation))
                    .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                    .title("Departure " + JulianDateUtils.formatTimeShort(
                            JulianDateUtils.fromEpochMillis(EclipseFlight.startLocation.getTime()), EclipseService.timeZone))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.flight_marker)));

        }
        if (EclipseFlight.c1Location != null && !EclipseFlight.c1Location.getProvider().equals("void")) {
            lineLatLng.add(toLatLng(EclipseFlight.c1Location));

            if (c1Marker != null)
                c1Marker.remove();
            c1Marker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(EclipseFlight.c1Location))
                    .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                    .title(eventNames[1].toString() + " "
                            + JulianDateUtils.formatTimeShort(
                            JulianDateUtils.fromEpochMillis(EclipseFlight.c1Location.getTime()), EclipseService.timeZone))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.flight_marker)));

        }
        if (EclipseFlight.totalityStart != null && !EclipseFlight.totalityStart.getProvider().equals("void")) {
            lineLatLng.add(toLatLng(EclipseFlight.totalityStart));
            if (startTotMarker != null)
                startTotMarker.remove();
            startTotMarker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(EclipseFlight.totalityStart))
                    .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                    .title("Start Tot-Run " + JulianDateUtils.formatTimeShort(
                            JulianDateUtils.fromEpochMillis(EclipseFlight.totalityStart.getTime()), EclipseService.timeZone))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.flight_marker)));


        }
        if (EclipseFlight.c2Location != null && !EclipseFlight.c2Location.getProvider().equals("void")) {
            lineLatLng.add(toLatLng(EclipseFlight.c2Location));
            timingPoints.add(toLatLng(EclipseFlight.c2Location));

            if (c2Marker != null)
                c2Marker.remove();
            c2Marker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(EclipseFlight.c2Location))
                    .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                    .title(eventNames[2].toString()+ " "
                            + JulianDateUtils.formatTimeShort(
                            JulianDateUtils.fromEpochMillis(EclipseFlight.c2Location.getTime()), EclipseService.timeZone))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.flight_marker)));

        }
        if (EclipseFlight.midLocation != null && !EclipseFlight.midLocation.getProvider().equals("void")) {
            lineLatLng.add(toLatLng(EclipseFlight.midLocation));
            timingPoints.add(toLatLng(EclipseFlight.midLocation));

            if (midMarker != null)
                midMarker.remove();
            midMarker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(EclipseFlight.midLocation))
                    .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                    .title(eventNames[0].toString()+ " "
                            + JulianDateUtils.formatTimeShort(
                            JulianDateUtils.fromEpochMillis(EclipseFlight.midLocation.getTime()), EclipseService.timeZone))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.flight_marker)));

        }
        if (EclipseFlight.c3Location != null && !EclipseFlight.c3Location.getProvider().equals("void")) {
            lineLatLng.add(toLatLng(EclipseFlight.c3Location));
            timingPoints.add(toLatLng(EclipseFlight.c3Location));

            if (c3Marker != null)
                c3Marker.remove();
            c3Marker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(EclipseFlight.c3Location))
                    .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                    .title(eventNames[3].toString()+ " "
                            + JulianDateUtils.formatTimeShort(
                            JulianDateUtils.fromEpochMillis(EclipseFlight.c3Location.getTime()), EclipseService.timeZone))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.flight_marker)));

        }
        if (EclipseFlight.totalityEnd != null && !EclipseFlight.totalityEnd.getProvider().equals("void")) {
            lineLatLng.add(toLatLng(EclipseFlight.totalityEnd));

            if (endTotMarker != null)
                endTotMarker.remove();
            endTotMarker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(EclipseFlight.totalityEnd))
                    .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                    .title("End Tot-Run "
                            + JulianDateUtils.formatTimeShort(
                            JulianDateUtils.fromEpochMillis(EclipseFlight.totalityEnd.getTime()), EclipseService.timeZone))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.flight_marker)));

        }
        if (EclipseFlight.c4Location != null && !EclipseFlight.c4Location.getProvider().equals("void")) {
            lineLatLng.add(toLatLng(EclipseFlight.c4Location));

            if (c4Marker != null)
                c4Marker.remove();
            c4Marker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(EclipseFlight.c4Location))
                    .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                    .title(eventNames[4].toString()+ " "
                            + JulianDateUtils.formatTimeShort(
                            JulianDateUtils.fromEpochMillis(EclipseFlight.c4Location.getTime()), EclipseService.timeZone))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.flight_marker)));

        }
        if (EclipseFlight.endLocation != null && !EclipseFlight.endLocation.getProvider().equals("void")) {
            lineLatLng.add(toLatLng(EclipseFlight.endLocation));

            if (destMarker != null)
                destMarker.remove();
            // The destination marker is omitted when it sits exactly on the departure point, so a
            // round trip shows a single marker there.
            if (EclipseFlight.startLocation.getLatitude() != EclipseFlight.endLocation.getLatitude()
                    || EclipseFlight.startLocation.getLongitude() != EclipseFlight.endLocation.getLongitude())
                destMarker = googleMap.addMarker(new MarkerOptions()
                    .position(toLatLng(EclipseFlight.endLocation))
                    .anchor(EclipseOSM.markerInset, 1.f - EclipseOSM.markerInset)
                    .title("Destination "
                            + JulianDateUtils.formatTimeShort(
                            JulianDateUtils.fromEpochMillis(EclipseFlight.endLocation.getTime()), EclipseService.timeZone))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.flight_marker)));

        }
        // Both lines are created once and then updated with setPoints, so repeated calls replace
        // the route instead of adding lines.
        if (routeLine == null)
            routeLine =googleMap.addPolyline(new PolylineOptions()
                    .addAll(lineLatLng)
                    .width(2)
                    .color(Color.YELLOW)
                    .geodesic(true));
        else
            routeLine.setPoints(lineLatLng);

        if (contactLine == null)
            contactLine =googleMap.addPolyline(new PolylineOptions()
                    .addAll(timingPoints)
                    .width(5)
                    .color(0xFFC0C000)
                    .geodesic(true));
        else
            contactLine.setPoints(timingPoints);
    }

    /**
     * Stores the camera, map type and display flags in prefsName. Writing recalcPosition false
     * makes the next setUpMap restore this view, and mapHandler then stops recentring on the
     * maximum. Errors, such as a map that is not yet set, are only logged.
     */
    protected void saveMapState() {
        try{
            CameraPosition camera = googleMap.getCameraPosition();

            SharedPreferences.Editor editor = getSharedPreferences(prefsName, 0).edit();

            editor.putFloat("bearing", camera.bearing);
            editor.putFloat("tilt", camera.tilt);
            editor.putFloat("zoom", camera.zoom);
            editor.putFloat("latitude", (float)camera.target.latitude);
            editor.putFloat("longitude", (float)camera.target.longitude);
            editor.putInt("mapType",mapType);
            editor.putBoolean("recalcPosition",false);
            editor.putBoolean("followGPS",followGps);
            editor.putBoolean("applyRefraction",applyRefraction);
            editor.putBoolean("useOSM", false);
            // commit writes synchronously, so the values are stored before the activity may be
            // torn down.
            editor.commit();

            Log.d(EclipseActivity.logTag,"Zoom " +camera.zoom+"   minZoomLevel "+ googleMap.getMinZoomLevel()
                    +", fGPS: "+ followGps);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets the user edit a name, then stores the point with altitude 0 through
     * LocationInputActivity.appendLocationRecord. It returns the same point to the caller as
     * RESULT_OK and finishes. Cancel only clears dialogOpen and keeps the map open.
     */
    protected void promptSaveName(String suggestedName, final double lat, final double lng) {

        final EditText input = new EditText(this);
        input.setText(suggestedName);

        new AlertDialog.Builder(this)
                .setTitle(
                        getString(R.string.enter_name))
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                LocationInputActivity.appendLocationRecord(input.getText()
                                                .toString(), lat, lng, 0.);

                                dialogOpen = false;
                                Intent locationIntent = new Intent();
                                LocationInputActivity.putLocationExtras(locationIntent, lat, lng, 0.0,
                                        input.getText()
                                                .toString(), countryName, followGps);
                                locationIntent.putExtra("GEOCODED", geocoded);

                                setResult(RESULT_OK, locationIntent);
                                finish();
                            }
                        })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialogOpen = false;
                    }
                }).show();
    }

	/**
	 * Writes the map-backend choice into the settings file named by EclipseService.settingsName,
	 * which is separate from the prefsName file used for the camera.
	 */
	public void savePreferences() {
        SharedPreferences prefs = getSharedPreferences(EclipseService.settingsName, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("useOSM", EclipseActivity.useOsm);
        editor.putBoolean("useGoogleInOsm", OsmMapView.googleTilesEnabled);
        editor.commit();

    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The map is stored before setUpMap, which needs it for listeners, markers and camera
        // moves.
        this.googleMap = map;
        if (googleMap != null) {
            Log.d(logTag, "onMapReady, ");
            setUpMap();
        } else
            Log.d(EclipseActivity.logTag, "#### mMap = null!");
    }

    @Override
    public void onInfoWindowClick (Marker marker) {
        selectedMarker = marker;
        // Managed dialogs are cached by id, so the cached dialog 5 is removed first to force
        // onCreateDialog to rebuild it for the clicked marker.
        removeDialog(5);
        showDialog(5);
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // The previous tap is kept as a crosshair that copies its title. A third tap discards the
        // oldest one.
        if (secondTapMarker != null)
            secondTapMarker.remove();
        if (tapMarker != null) {
            secondTapMarker = googleMap.addMarker(   new MarkerOptions()
                    .position(tapMarker.getPosition())
                    .title(tapMarker.getTitle())
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.menu_cross_hair)));

            tapMarker.remove();
        }

        // The names are cleared so a stale place name is not shown for the new point before
        // geocoding answers.
        selectionName = "";
        countryName = "";
        geocoded = false;
        tapMarker = googleMap.addMarker (new MarkerOptions()
                .position(latLng)
                .title(getString(R.string.tapped_point) + getString(R.string.markerSuffix))
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.mm_20_black_hole)));


        // Removes any cached confirmation dialog so it is rebuilt for the new tap.
        removeDialog(5);
        // The green line and distance toast go from the new tap to the previous tap when one
        // exists, otherwise to the origin. Without either, nothing is measured.
        if ((secondTapMarker != null  || originLatLng != null) && tapMarker != null) {
            tapLine =new ArrayList<>();
            tapLine.add(tapMarker.getPosition());
            LatLng previousPoint = (secondTapMarker != null)?secondTapMarker.getPosition():originLatLng;
            tapLine.add(previousPoint);
            if (tapPoly == null) {
                tapPoly = googleMap.addPolyline(new PolylineOptions()
                        .addAll(tapLine)
                        .width(3)
                        .color(Color.GREEN)
                        .geodesic(true));
            } else
                tapPoly.setPoints(tapLine);

            // Location objects are built only to use distanceTo, which returns metres along the
            // ellipsoid.
            Location previousLocation=new Location("manual");
            previousLocation.setLatitude(previousPoint.latitude);
            previousLocation.setLongitude(previousPoint.longitude);

            Location tapLocation=new Location("manual");
            tapLocation.setLatitude(tapMarker.getPosition().latitude);
            tapLocation.setLongitude(tapMarker.getPosition().longitude);

            // Example: 12,345 m with a distanceScale of 0.001 shows "12.3" followed by
            // EclipseActivity.distanceUnit.
            Toast.makeText(EclipseMap.this, String.format(Locale.US, getString(R.string.distance) + " %.1f %s",
                   previousLocation.distanceTo(tapLocation) * EclipseActivity.distanceScale, EclipseActivity.distanceUnit),

                    Toast.LENGTH_LONG).show();

        }
        // Reverse geocoding starts for the new tap; its reply reaches locationHandler and renames
        // the tap marker.
        new GeocodeTask(this, latLng.latitude, latLng.longitude, locationHandler);

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Results for request codes 17 and 22 (22 is the OpenStreetMap screen from menu item 14)
        // are passed straight back to this activity's caller, which also closes this map.
        switch (requestCode) {
            case 17:
            case 22:
                setResult(resultCode, data);
                SystemUtils.dismissProgress();
                finish();
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With a tap marker present, Back asks whether to use that point instead of leaving.
        if (tapMarker != null) {
            selectedMarker = tapMarker;
            removeDialog(5);
            showDialog(5);
        } else {
            // Otherwise, in follow mode, the current fix is returned with its marker title as
            // name; in any other case the result is cancelled.
            if (followGps && locationMarker != null) {
                Intent reply = new Intent();
                LocationInputActivity.putLocationExtras(reply, locationMarker.getPosition().latitude, locationMarker.getPosition().longitude, 0.0,
                        locationMarker.getTitle(), "", followGps);
                setResult(RESULT_OK, reply);
            } else
                setResult(RESULT_CANCELED);

            savePreferences();
            if (progressDialog != null)
                progressDialog.dismiss();

            SystemUtils.dismissProgress();
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The theme comes from the "theme" extra, defaulting to Material on API 21 or later and
        // Holo before. It is set before super.onCreate so the window uses it.
        int defaultTheme = android.R.style.Theme_Holo;
        if(android.os.Build.VERSION.SDK_INT >= 21)
            defaultTheme = android.R.style.Theme_Material;

        int theme = getIntent().getIntExtra("theme", defaultTheme);
        setTheme(theme);
        super.onCreate(savedInstanceState);

        Log.d(EclipseActivity.logTag, "#### onCreate");
         try {
            if (getPackageName().contains("eclipse2017"))
                EclipseService.eclipseNumber = 104;
            // The title combines the location label with the eclipse date. If formatting fails for
            // any reason, the plain label is used.
            String eclipseDate = DateFormatUtils.formatPattern(EclipseService.calculator.ephemeris.epoch,
                    EclipseService.timeZone, "yyyy MMM dd", EclipseService.ttsLocale);

            titleText = String.format(EclipseActivity.locationLabel, eclipseDate);

        } catch (Exception e) {
            titleText =EclipseActivity.locationLabel;
         }
        try {
            // The origin comes from the LAT and LON extras, each 0 when absent. If reading the
            // extras throws, the service's observer position and name are used.
            double lat = getIntent().getDoubleExtra("LAT", 0);
            double lon = getIntent().getDoubleExtra("LON", 0);
            originLatLng = new LatLng(lat, lon);

            originName = GeoCoordinate.joinLabels(getIntent().getStringExtra("NAME"),
                    getIntent().getStringExtra("COUNTRY"));
            // Follow mode is requested by the USE_GPS extra but granted only with coarse-location
            // permission. The result is stored so the re-read below, and onResume, get the same
            // value.
            followGps = getIntent().getBooleanExtra("USE_GPS", followGps)
                    && PermissionUtils.hasCoarseLocationPermission(this);
            getSharedPreferences(prefsName, 0).edit()
                    .putBoolean("followGPS", followGps).commit();
        } catch (Exception e1) {
            e1.printStackTrace();
            originLatLng = new LatLng(EclipseService.observer.getLatitude(), EclipseService.observer.getLongitude());
            originName = EclipseService.observer.getName();
        }
        coordFormat = Local_Circumstances.coordFormatKeysDms[EclipseActivity.dmsMode];
        showExtraDetails = Local_Circumstances.showExtraDetails;

        appContext = this;

        followGps = getSharedPreferences(prefsName, 0)
                .getBoolean("followGPS", followGps) && PermissionUtils.hasCoarseLocationPermission(this);
        // Marks the Google map as the active backend, so savePreferences stores useOSM false.
        EclipseActivity.useOsm = false;
        OsmMapView.googleTilesEnabled = false;
        // Looking up the fragment by tag reuses one that survived recreation instead of adding a
        // second map. The retain flag is set only on a first creation.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentByTag("map");
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, mapFragment, "map");
            ft.commit();
            if (savedInstanceState == null)
            	mapFragment.setRetainInstance(true);
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try{
            if (!titleText.equals(""))
                setTitle(titleText);
        } catch (Exception ignore) {
        }

        initFragment();
        // A cancelled result is the default until a point is confirmed.
        setResult(RESULT_CANCELED);

        SystemUtils.applyDefaultActionBarStyle(this);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 5:
                Log.d(EclipseActivity.logTag, "onCreateDialog");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                final CheckBox saveCheck = new CheckBox(this);
                saveCheck.setText(R.string.edit_name);

                String markerSuffix = getString(R.string.markerSuffix);
				// The marker title without its suffix becomes the place name. For the tap marker,
				// the geocoded name is used instead, with the country appended unless it already
				// contains it. Example: "L" and "C" give ": L, C,", followed by a new line with
				// the formatted coordinates.
				String placeName = ": "+ selectedMarker.getTitle().replace(markerSuffix,"");

                if (selectedMarker.equals(tapMarker)) {
                    placeName = selectionName;
                    if (!placeName.equals("") &&
                            !placeName.contains(countryName))
                        placeName += ", " + countryName;
                    if (!placeName.equals(""))
                        placeName= ": "+placeName +",";
                }

                placeName += ('\n')
                        + LocationUtils.formatLocationLabel(
                                new GeoCoordinate(selectedMarker.getPosition().latitude,
                                              selectedMarker.getPosition().longitude),
                        coordFormat, false);
                builder.setMessage(String.format(
                		getString(R.string.use_selected_point), placeName))
                        .setView(saveCheck)
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int i) {
                                        if (selectedMarker != null){
                                            setResult(RESULT_OK);
                                            followGps = false;
                                            // The chosen name comes from the marker title with the
                                            // suffix removed. The tapped-point label and a leading
                                            // colon are also stripped, unless the label is the
                                            // whole title. Example: "<tapped point>: L - S, C"
                                            // becomes "L - S, C".
                                            selectionName = selectedMarker.getTitle()
                                                    	.replace(getString(R.string.markerSuffix),"");

                                            if (!selectionName.trim().equals(getString(R.string.tapped_point)))
                                                    selectionName = selectionName.replace(
                                                            getString(R.string.tapped_point),"").trim();

                                            if (selectionName.startsWith(":"))
                                                selectionName = selectionName.substring(1).trim();

                                            // Names from other markers were not geocoded, so the
                                            // flag is cleared for them.
                                            if (!selectedMarker.equals(tapMarker))
                                                geocoded = false;


                                            Intent locationIntent = new Intent();
                                            if (followGps) {
                                                LocationInputActivity.putLocationFromFix(locationIntent, lastLocation,
                                                        locationMarker.getTitle(), "", followGps);
                                                locationIntent.putExtra("GEOCODED", false);
                                            } else if (saveCheck.isChecked()) {
                                                promptSaveName(selectionName,
                                                        selectedMarker.getPosition()
                                                                .latitude,
                                                        selectedMarker.getPosition()
                                                                .longitude);
                                            } else {
                                                LocationInputActivity.putLocationExtras(locationIntent,
                                                        selectedMarker.getPosition().latitude,
                                                        selectedMarker.getPosition().longitude,
                                                        0.0,
                                                        selectionName,
                                                        countryName,
                                                        followGps);
                                                    locationIntent.putExtra("GEOCODED",
                                                          geocoded);

                                                setResult(RESULT_OK, locationIntent);
                                                Log.d(logTag, "MAP finish selectionName: "+selectionName);
                                                finish();

                                            }
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int i) {
                                        // Cancel closes the whole map with a cancelled result,
                                        // while the neutral button only closes the dialog.
                                        setResult(RESULT_CANCELED);
                                        finish();
                                    }
                                }).setNeutralButton(R.string.close, null);
                dialog = builder.create();
                break;
            case 6:
                builder = new AlertDialog.Builder(this);

                builder.setMessage(getString(R.string.installMaps))
                        .setCancelable(true)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int i) {
                                        // Opens the maps app's store page so the user can install
                                        // it.
                                        SystemUtils.openUrl(appContext, "market://details?id=com.google.android.apps.maps");
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            final DialogInterface dialog,
                                            final int i) {
                                    }
                                });
                dialog = builder.create();
                break;
            case 13:
                builder = new AlertDialog.Builder(this);


                // The extra-tables text depends on mode: the CSV text in expert mode, the image
                // text when refraction is on, and the general text otherwise.
                String improvedTables = getString(R.string.improvedTables);

                if (EclipseActivity.expertMode)
                    improvedTables = getString(R.string.improvedCsv);
                else if (applyRefraction)
                	improvedTables = getString(R.string.improvedImage);

                String helpText ="";
                String helptextCSV;
                String helpTextImage;

                if (!hideRefineLines) {
                    helpText =  getString(R.string.refineHelp);
                    helptextCSV = getString(R.string.refineCsvHelp);
                    helpTextImage = getString(R.string.refineImageHelp);
                } else {
                    helptextCSV = "";
                    helpTextImage = "";
                }
	
				String message = getString(R.string.mapHelp);
                // If a translation's format placeholders do not match the four arguments, the raw
                // help text is shown instead.
                try {
                  message = String.format(getString(R.string.mapHelp),helpText,helptextCSV,helpTextImage,improvedTables);
                } catch (Exception e) {
                    Log.d(logTag,"Map Help Error Language "+ getString(R.string.language));

                }
                String helpTemplates = getString(R.string.helpTemplates);


                builder.setMessage( message+ "\n" +helpTemplates).setCancelable(true)
						.setPositiveButton(R.string.ok,	new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int i) {
							}
						});
				
				dialog = builder.create();
				break;
    		default:
            dialog = null;
        }
        return dialog;
    }

    @Override
    public void onLocationChanged (final  Location location) {
        // The fix is always stored. While tracking is paused it is not drawn here, and the timer
        // from onResume redraws it instead.
        lastLocation = location;
        if(!trackingPaused){
            Log.d(EclipseActivity.logTag, String.format(
                    "onLocationChanged  %s  Lat %.3f deg  Lon %.3f deg",location.getProvider(),
                    location.getLatitude(), location.getLongitude()));
            showLocation(location);
        }
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        SystemUtils.showOptionalMenuIcons(menu);
        return super.onMenuOpened(featureId, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
       // Item ids match those added in onPrepareOptionsMenu. Every branch returns true, so unknown
       // ids are still reported as handled.
       switch (item.getItemId()) {
		    case 1: // follow GPS location
                // Toggling follow mode saves the camera and follow flag at once. Turning it on
                // also resumes tracking and jumps to the last fix if one exists.
                followGps = !followGps;
                if ( followGps)	{
                    trackingPaused = false;
                }
            	saveMapState();
                if ( followGps && lastLocation != null)
                    zoomTo (new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));

            	break;

            case 2: // Go to eclipse start
                // These jumps use the points from the last sweep; their menu entries exist only
                // when the arrays are non-null.
                zoomTo(radiansToLatLng(riseRes));

                break;

            case 3: // Go to eclipse end
                zoomTo(radiansToLatLng(setRes));
                break;

            case 4: //Go to Max
                zoomTo(radiansToLatLng(PassSolver.result));
                break;

            case 5: //Go to User Pos
                zoomTo (originLatLng);
                break;

            case 6: //Go to GPS position
                zoomTo(new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude()));
                break;

		     case 7: //Go to tapMarker Position
                 zoomTo(tapMarker.getPosition());
                 break;

		    case 8:
                // Each choice changes the map at once; the value reaches preferences through
                // saveMapState.
                mapType=1;
                googleMap.setMapType(1);
		    	break;
		    case 9:
                mapType=2;
                googleMap.setMapType(2);
		    	break;
		    case 10:
                mapType=3;
                googleMap.setMapType(3);
		    	break;
		    case 11:
                mapType=4;
                googleMap.setMapType(4);
		    	break;
				
			case 12:
            	// The camera is saved before the toggle, and the new flag is stored. setUpMap then
            	// restores that view and starts a fresh sweep with the new refraction setting.
            	saveMapState();
				applyRefraction =!applyRefraction;
			    getSharedPreferences(prefsName, 0).edit()
                    .putBoolean("applyRefraction", applyRefraction)
                        .commit();
                setUpMap();
		    	break;

            case 13:
            	showDialog(13);
		    	break;

            case 14:
                // Switches to the OpenStreetMap screen with the origin, current selection and
                // follow flag. The progress indicator shown here is dismissed in onActivityResult
                // for request 22 or when Back is pressed.
                Intent mapIntent= new Intent(EclipseMap.this, EclipseOSM.class);
                EclipseActivity.useOsm=true;
                OsmMapView.googleTilesEnabled=false;
                LocationInputActivity.putLocationExtras(mapIntent,
                            originLatLng.latitude,  originLatLng.longitude,
                                0,
                                selectionName,
                                countryName,
                    followGps);
                SystemUtils.showProgress(EclipseMap.this, getString(R.string.loadingMap));
                mapIntent.putExtra("GEOCODED", geocoded);
                startActivityForResult(mapIntent, 22);

                break;
			default:
		    	break;
		    }
    	return true;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onPause() {
        // Stops location updates, saves the camera and stops the redraw timer while the activity
        // is hidden. onResume starts them again.
        try{
            locationManager.removeUpdates(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveMapState();
        if (gpsTimer != null) {
        	gpsTimer.cancel();
            gpsTimer.purge();
        }

        if (refreshTask != null)
            refreshTask.cancel();
        Log.d(logTag, "#### Google Map onPause");
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Large screens and landscape show some items as action icons. The menu is cleared and
        // rebuilt each time, so entries match the current state.
        boolean isLargeScreen = getResources().getBoolean(R.bool.isLarge);
        boolean landscape = (getResources()
                .getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE);
        boolean alwaysIcon = isLargeScreen | landscape;
        menu.clear();
        // The follow item is shown only with location permission, and its label tells whether
        // following is on.
        if (PermissionUtils.hasCoarseLocationPermission(this)) {
            if (followGps) {
                menu.add(0, 1, 0,"  "
                        + getString(R.string.followingGps));

            } else
                menu.add(0, 1, 0,  getString(R.string.follow_gps));
            menu.getItem(menu.size()-1 ).setIcon(android.R.drawable.ic_menu_mylocation);
            if (alwaysIcon)
                menu.getItem(menu.size()-1 )
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }


        menu.add(0, 13, 0,  "  "+ getString(R.string.help) );
        menu.getItem(menu.size()-1 ).setIcon(android.R.drawable.ic_menu_info_details);
        if (EclipseActivity.expertMode) {
			menu.add(0, 12, 0,  "  "+ getString(R.string.apply_refraction));
            if (applyRefraction)
                menu.getItem(menu.size()-1 )
                        .setIcon(android.R.drawable.checkbox_on_background);
            else
                menu.getItem(menu.size()-1 )
                        .setIcon(android.R.drawable.checkbox_off_background);
        }
		// Jump entries appear only for points the last sweep found.
		if (riseRes != null) {
			menu.add(0, 2, 0,  "  "+ getString(R.string.go_to)
                    + getString(R.string.eclipse_start));
            menu.getItem(menu.size()-1 ).setIcon(R.drawable.my_marker);
        }

        if (PassSolver.result != null) {
			menu.add(0, 4, 0,  "  "+ getString(R.string.go_to) + getString(R.string.eclipse_max));
            menu.getItem(menu.size()-1 ).setIcon(R.drawable.my_marker);
            if (alwaysIcon)
                menu.getItem(menu.size()-1 )
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        }
		if (setRes != null) {
			menu.add(0, 3, 0,  "  "+ getString(R.string.go_to) + getString(R.string.eclipse_end));
            menu.getItem(menu.size()-1 ).setIcon(R.drawable.my_marker);
		}


        if (EclipseMap.originLatLng != null) {
			menu.add(0, 5, 0,  "  "+ getString(R.string.go_to)
                    + originName);
            menu.getItem(menu.size()-1 ).setIcon(R.drawable.home);
            if (alwaysIcon)
                menu.getItem(menu.size()-1 )
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        }
        if (lastLocation != null
                && PermissionUtils.hasCoarseLocationPermission(this))  {
			menu.add(0, 6, 0,  "  "+ getString(R.string.go_to)
                    + getString(R.string.gpsPosition)); 
            menu.getItem(menu.size()-1 ).setIcon(R.drawable.circle_icon);
		}
        if (tapMarker != null)  {
            menu.add(0, 7, 0,  "  "+ getString(R.string.go_to) + getString(R.string.tapped_point));
            menu.getItem(menu.size()-1 ).setIcon(R.drawable.mm_20_black_hole);
        }

		// The four map-type items act as a radio group shown with checkbox icons. Only the item
		// matching mapType is ticked; hybrid (11) is listed before terrain (10).
		menu.add(0, 8, 0,  "  "+ getString(R.string.mapNormal));
		if (mapType == 1) {
			menu.getItem(menu.size()-1 ).setIcon(android.R.drawable.checkbox_on_background);
		} else 
			menu.getItem(menu.size()-1 ).setIcon(android.R.drawable.checkbox_off_background);

        menu.add(0, 9, 0,  "  "+ getString(R.string.mapSatellite));
		if (mapType == 2) {
			menu.getItem(menu.size()-1 ).setIcon(android.R.drawable.checkbox_on_background);
		} else
			menu.getItem(menu.size() - 1).setIcon(android.R.drawable.checkbox_off_background);

		menu.add(0, 11, 0, "  " + getString(R.string.mapHybrid));
		if (mapType == 4) {
			menu.getItem(menu.size()-1 ).setIcon(android.R.drawable.checkbox_on_background);
		} else
			menu.getItem(menu.size() - 1).setIcon(android.R.drawable.checkbox_off_background);

        menu.add(0, 10, 0, "  " + getString(R.string.mapTerrain));
		if (mapType == 3) {
			menu.getItem(menu.size()-1 ).setIcon(android.R.drawable.checkbox_on_background);
		} else
			menu.getItem(menu.size() - 1).setIcon(android.R.drawable.checkbox_off_background);

        // The OpenStreetMap entry is hidden while that screen is already started.
        if (!EclipseOSM.started) {
            menu.add(0, 14, 0, "  " + getString(R.string.openStreetMap));
            menu.getItem(menu.size() - 1).setIcon(android.R.drawable.ic_dialog_map);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onProviderDisabled (final String provider) {
        // When a provider is disabled, updates fall back to coarse accuracy at the slow rate on
        // the best enabled provider. A RuntimeException, for example from a null provider, is
        // ignored.
        try{
            locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locationManager.requestLocationUpdates
                    (locationManager.getBestProvider(locationCriteria, true), slowIntervalMs, slowDistanceM, this);
        } catch (RuntimeException e) { }
        Log.d(EclipseActivity.logTag, "GPS provider disabled "+provider);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onProviderEnabled (final String provider) {
        // When a provider is enabled, updates switch back to fine accuracy at the fast rate.
        locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationManager.requestLocationUpdates
                (locationManager.getBestProvider(locationCriteria, true), fastIntervalMs, fastDistanceM, this);
        Log.d(EclipseActivity.logTag, "GPS onProviderEnabled "+provider);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        // The stored follow flag is re-read on every resume, still subject to permission, because
        // saveMapState or onCreate may have changed it.
        followGps = getSharedPreferences(prefsName, 0)
                .getBoolean("followGPS", followGps) && PermissionUtils.hasCoarseLocationPermission(this);
        Log.d(logTag, "#### GoogleMap onResume, follow GPS: " + followGps);
        if (getPackageName().contains("eclipse2017"))
            EclipseService.eclipseNumber = 104;

        initFragment();
        if (locationManager != null && PermissionUtils.hasCoarseLocationPermission(this)) {
            try {
                locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                // With no fix yet, the last known location of the best provider is shown at once.
                // Updates are then requested at the fast rate; a missing location service is only
                // logged.
                if (lastLocation==null)
                    showLocation(lastLocation = locationManager.getLastKnownLocation
                            (locationManager.getBestProvider(locationCriteria, true)));

                locationManager.requestLocationUpdates
                        (locationManager.getBestProvider(locationCriteria, true), fastIntervalMs, fastDistanceM, this);
            } catch (RuntimeException e) {
                Log.d(EclipseActivity.logTag, "onResume, Error: No geoLocation service!");
            }
        }
        if (trackingPaused) {
            // onPause cancels the old timer, so a new one is created here. The task redraws the
            // last fix on the UI thread every 2000 ms while tracking stays paused.
            gpsTimer = new Timer("EclipseMapTimer");
            final Runnable refresh = new Runnable() {
                public void run() {
                    if(trackingPaused && lastLocation !=null)
                        showLocation(lastLocation );
                }
            };
            if (refreshTask != null) refreshTask.cancel();
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(refresh);
                }
            };
            gpsTimer.schedule(refreshTask, 0, 2000L);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Static flag that stays true between onStart and onStop.
        started=true;
    }
    
    @Override
    protected void onStop()
    {
    	// The location marker is removed when the activity stops, and the next fix or resume adds
    	// it again.
    	if (locationMarker != null)
	    	locationMarker.remove();
        Log.d(logTag, "#### Google Map onStop");
    	super.onStop();
        // Stores the backend choice whenever the map leaves the screen.
        savePreferences();
        started=false;
        System.gc();
    }

    public static LatLng toLatLng (final Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Converts a radian pair to a LatLng in degrees. Example: {pi/4, -pi/2} gives (45, -90). The
     * array must hold at least two values and must not be null.
     */
    public static LatLng radiansToLatLng (final double[] location) {
        return new LatLng(Math.toDegrees(location[0]), Math.toDegrees(location[1]));
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
        Log.d(EclipseActivity.logTag, "GPS onStatusChanged to " + provider + " [" + status + "]");
    }

}
