/*
 * Extends the osmdroid map view with an integer map type that picks a tile source: the default
 * source, several TileSourceFactory sources, Bing styles, or Google layers when Google tiles are
 * enabled and a license file was found. populateMenu shows those choices as check items, and
 * setMapType applies them. The ids 49 and 50, passed to setMapType, toggle the data connection and
 * Google tiles instead of changing the type. The marker, polyline and camera helpers turn option
 * objects from this package and app.overlay into osmdroid overlays and controller calls. saveState
 * and restoreState keep the center, zoom, type and both toggles under shared preference keys, and
 * restoreState reads the toggles before calling setMapType so the source it picks reflects them.
 * The Google toggle, the license flag, the provider name and the low-zoom flag are static, so
 * every instance shares them.
 */
package org.osmdroid.compatibility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

import java.util.Locale;

import app.astro2.FileUtils;
import app.astro2.LocationUtils;
import app.astro2.OsmCacheUtils;
import app.astro2.SystemUtils;

import app.overlay.CopiedGeoPoint;
import app.overlay.CrosshairOverlay;
import app.overlay.OptionsBuilder;
import app.overlay.PolylineOverlay;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;

import org.osmdroid.util.GeoPoint;

import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import com.eclipsedroidfree.R;

import org.osmdroid.api.IGeoPoint;

import org.osmdroid.views.overlay.Marker;

import org.osmdroid.tileprovider.MapTile;

/**
 * osmdroid map view supporting Bing, Google and other tile sources.
 */


public class OsmMapView extends org.osmdroid.views.MapView {
    public static String logTag = "OsmDroid";
    public static float defaultLatitude = 40;
    public static float defaultLongitude = 0;
    /**
     * Set by createBingTileSource: true whenever a Bing source is built for map type 4 or lower.
     */
    public static boolean lowZoomMode = false;
    public static String highZoomFormat = "dms0";
    public static String lowZoomFormat = "dm0";
    /**
     * Replaced in initialize with the localized default provider string; updateLabel shows it for
     * types below 5 unless the source name contains Google or Bing.
     */
    public static String defaultProviderName =  "OpenStreetMap";
    public MyLocationNewOverlay locationOverlay;
    /**
     * Flipped by setMapType(50) and saved under useGoogleInOsm; it only has an effect when
     * googleLicensePresent is also true.
     */
    public static boolean googleTilesEnabled = false;
    /**
     * Only assigned in initialize, which ORs in whether the license file exists, so once true it
     * stays true for the process.
     */
    public static boolean googleLicensePresent = false;
    public static String googleLicensePath = "/GoogleMapsLicense.txt";
    public static String googleLicenseFile = "";
    Context context;
    public CrosshairOverlay crosshairOverlay;
    /**
     * 1 to 4 are road, aerial, terrain and hybrid, 5 to 10 are fixed TileSourceFactory sources,
     * and 11 to 13 are Bing road, aerial and hybrid; see setMapType.
     */
    public int mapType = 1;
    /**
     * When true, no crosshair is added and updateLabel blanks the label.
     */
    public boolean mapDisabled = false;

    /**
     * Shared Google source for zoom 1 to 20 with 256-pixel PNG tiles; the tile at x 5, y 3, zoom 4
     * requests the base URL followed by &x=5&y=3&z=4.
     */
    public static final OnlineTileSourceBase googleMapsTileSource = new OnlineTileSourceBase("Google Maps", 1, 20, 256, ".png", new String[]{"https://mt3.google.com/vt/v=w2.97"}) {
        @Override
        public String getTileURLString(MapTile pTile) {
            return this.getBaseUrl() + "&x=" + pTile.getX() + "&y=" + pTile.getY() + "&z=" + pTile.getZoomLevel();
        }
    };

    public OsmMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // context must be stored before initialize runs, because initialize reads the provider
        // name string from it.
        this.context = context;
        initialize();
    }

    public void addCrosshairOverlay(int size) {
        // Returns without creating an overlay, so crosshairOverlay keeps its previous value, which
        // is null if none was ever made.
        if (mapDisabled)
            return;
        crosshairOverlay = new CrosshairOverlay(this, size);
        this.getOverlays().add(crosshairOverlay);
    }

    /**
     * Any field left null in the options is skipped, so the Marker keeps its own default for it;
     * the marker is appended to the overlay list and returned so the caller can change or remove
     * it later.
     */
    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = new Marker(this);

        if (markerOptions.icon != null)
            marker.setIcon(markerOptions.icon);

        if (markerOptions.title != null)
            marker.setTitle(markerOptions.title);

        if (markerOptions.position != null)
            marker.setPosition(markerOptions.position);

        this.getOverlays().add(marker);

        return marker;
    }

    /**
     * Adds an item in group 0 with order 0, then sets the checkbox icon on the last item; this
     * relies on the new item landing at the end, which holds while every item shares order 0.
     */
    public void addCheckItem(Menu menu, int id, String title, boolean checked) {
        menu.add(0, id, 0, "  " + title);
        if (checked)
            menu.getItem(menu.size() - 1).setIcon(android.R.drawable.checkbox_on_background);
        else
            menu.getItem(menu.size() - 1).setIcon(android.R.drawable.checkbox_off_background);
    }

    public void addMenuItem(Menu menu, int id, int stringId, boolean checked) {
        addCheckItem(menu, id, "  " + this.getContext().getString(stringId), checked);
    }

    public void populateMenu(Menu menu, int... ids) {
        // Types 1/3 and 2/4 share one entry each unless Google tiles are enabled and licensed
        boolean layerMenuDone = false;
        boolean imageryMenuDone = false;

        // Example with ids 1, 2, 3, 4, Google off and mapType 3: item 1 is added checked because
        // types 1 and 3 load the same tiles, item 2 is added unchecked, and items 3 and 4 are
        // skipped.
        for (int id : ids)
            switch (id) {
                case 1:
                    if (!layerMenuDone || (googleTilesEnabled && googleLicensePresent)) {
                        addMenuItem(menu, id, R.string.road_map, this.mapType == 1
                                || this.mapType == 3 && (!googleTilesEnabled));
                        layerMenuDone = true;
                    }
                    break;
                case 2:
                    if (!imageryMenuDone || (googleTilesEnabled && googleLicensePresent)) {
                        addMenuItem(menu, id, R.string.aerial, this.mapType == 2
                                || this.mapType == 4 && (!googleTilesEnabled));
                        imageryMenuDone = true;
                    }
                    break;
                case 4:
                    if (!imageryMenuDone || (googleTilesEnabled && googleLicensePresent)) {
                        addMenuItem(menu, id, R.string.hybrid, this.mapType == 4
                                || this.mapType == 2 && (!googleTilesEnabled));
                        imageryMenuDone = true;
                    }
                    break;
                case 3:
                    if (!layerMenuDone || (googleTilesEnabled && googleLicensePresent)) {
                        addMenuItem(menu, id, R.string.terrain, this.mapType == 3
                                || this.mapType == 1 && (!googleTilesEnabled));
                        layerMenuDone = true;
                    }
                    break;
                case 5:
                    addMenuItem(menu, id, R.string.map_type_5, this.mapType == 5);
                    break;
                case 6:
                    addMenuItem(menu, id, R.string.map_type_6, this.mapType == 6);
                    break;
                case 7:
                    addMenuItem(menu, id, R.string.map_type_7, this.mapType == 7);
                    break;
                case 8:
                    addMenuItem(menu, id, R.string.map_type_8, this.mapType == 8);
                    break;
                case 9:
                    addMenuItem(menu, id, R.string.map_type_9, this.mapType == 9);
                    break;
                case 10:
                    addMenuItem(menu, id, R.string.map_type_10, this.mapType == 10);
                    break;
                case 11:
                    addCheckItem(menu, id, getContext().getString(R.string.bing) + " " + getContext().getString(R.string.road_map), mapType == id);
                    break;
                case 12:
                    addCheckItem(menu, id, getContext().getString(R.string.bing) + " " + getContext().getString(R.string.aerial), mapType == id);
                    break;
                case 13:
                    addCheckItem(menu, id, getContext().getString(R.string.bing) + " " + getContext().getString(R.string.hybrid), mapType == id);
                    break;
                case 49:
                    // The item is checked when the view is not using the data connection.
                    addMenuItem(menu, id, R.string.use_data_connection, !this.useDataConnection());
                    break;
                case 50:
                    // The Google toggle item appears only when the license file was found.
                    if (googleLicensePresent)
                        addMenuItem(menu, id, R.string.use_google_maps, googleTilesEnabled);
                    break;
            }
    }

    protected void initialize() {
        googleLicenseFile = SystemUtils.defaultPath + googleLicensePath;

        googleLicenseFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + SystemUtils.folderName + googleLicensePath;

        // ORing with the current value keeps a license that an earlier instance found.
        googleLicensePresent = FileUtils.fileExists(googleLicenseFile) || googleLicensePresent;

        defaultProviderName = context.getString(R.string.default_map_provider);

        OsmCacheUtils.loadCacheConfig();
    }

    public String formatCenter(IGeoPoint mapCenter) {
        // Above zoom 12 the high-zoom format is used. For example, zoom 13 gives "dms0" and zoom
        // 12 gives "dm0".
        return LocationUtils.formatLatLon(mapCenter.getLatitude(), mapCenter.getLongitude(), getZoomLevel() > 12 ? highZoomFormat : lowZoomFormat);
    }

    /**
     * Each call sets the Bing key on BingMapTileSource and builds a new source for the default
     * locale's language tag. Types 2 and 12 give Aerial, types 4 and 13 give AerialWithLabels, and
     * any other type gives Road.
     */
    public static OnlineTileSourceBase createBingTileSource(int mapType) {
        String bingApiKey = "YOUR_BING_MAPS_API_KEY";
        BingMapTileSource.setBingKey(bingApiKey);
        BingMapTileSource source = new BingMapTileSource(Locale.getDefault().toLanguageTag());

        // Side effect on the shared flag: true for types up to 4, false for the Bing types 11 to
        // 13.
        lowZoomMode = mapType <= 4;

        String type = null;

        switch (mapType) {
            case 2:
                type = "Aerial";
                break;

            case 4:
                type = "AerialWithLabels";
                break;

            case 13:
                type = "AerialWithLabels";
                break;

            case 12:
                type = "Aerial";
                break;

            default:
                type = "Road";
        }

        source.setStyle(type);

        return source;
    }

    /**
     * Maps types 2, 3 and 4 to the layers s, t and y; every other type, 1 included, gets layer m.
     */
    public static OnlineTileSourceBase getGoogleTileSource(int mapType) {
        switch (mapType) {
            case 2:
                return createGoogleTileSource("s");
            case 3:
                return createGoogleTileSource("t");
            case 4:
                return createGoogleTileSource("y");
            default:
                return createGoogleTileSource("m");
        }
    }

    /**
     * The name is built from the layer letter, so y gives Google hybrid, and an unlisted letter
     * leaves just Google with a trailing space. Each call builds a new source whose tile URL
     * appends x, y and zoom to the lyrs query.
     */
    public static OnlineTileSourceBase createGoogleTileSource(String layerType) {
        String typeString = "Google ";
        if (layerType.equals("m") || layerType.equals("r"))
            typeString += "Map";
        if (layerType.equals("y"))
            typeString += "hybrid";
        if (layerType.equals("s"))
            typeString += "Satellite";
        if (layerType.equals("t") || layerType.equals("p"))
            typeString += "Terrain";
        if (layerType.equals("h"))
            typeString += "Road";

        return new OnlineTileSourceBase(typeString, 1, 20, 256, ".png", new String[]{"https://mt1.google.com/vt/lyrs=" + layerType}) {
            @Override
            public String getTileURLString(MapTile pTile) {
                return this.getBaseUrl() + "&x=" + pTile.getX() + "&y=" + pTile.getY() + "&z=" + pTile.getZoomLevel();
            }
        };
    }

    public void addDefaultOverlay() {
        addCrosshairOverlay(50);
    }

    /**
     * Each call creates and adds another location overlay and replaces the reference in
     * locationOverlay; following is turned on, so the map tracks the device location.
     */
    public void enableMyLocation() {
        locationOverlay = new MyLocationNewOverlay(this);
        locationOverlay.setEnabled(true);
        locationOverlay.enableFollowLocation();
        this.getOverlays().add(locationOverlay);
    }

    @SuppressLint("NewApi")
    public OptionsBuilder getCameraPosition() {
        OptionsBuilder cameraPosition = new OptionsBuilder();
        cameraPosition.target = new CopiedGeoPoint(getMapCenter().getLatitude(), getMapCenter().getLongitude());
        // The bearing is the view's rotation; the tilt stays 0.
        cameraPosition.zoom = getZoomLevel();
        cameraPosition.bearing = getRotation();
        return cameraPosition;
    }

    public void restoreState(SharedPreferences prefs, org.osmdroid.views.MapController mapController) {
        // Both toggles are read before setMapType so that the source it picks reflects them; each
        // key falls back to the current value when it is absent.
        googleTilesEnabled = prefs.getBoolean("useGoogleInOsm", googleTilesEnabled);
        this.setUseDataConnection(prefs.getBoolean("useDataConnection", this.useDataConnection()));
        // A stored 49 or 50 would toggle a setting instead, but setMapType never assigns those ids
        // to mapType, and mapType is the value saveState stores.
        this.setMapType(prefs.getInt("mapType", mapType));

        // The center falls back to defaultLatitude and defaultLongitude, 40 and 0, when none was
        // saved.
        mapController.setCenter(new GeoPoint(
                prefs.getFloat("latitude", defaultLatitude),
                prefs.getFloat("longitude", defaultLongitude)));
        // Zoom is saved as a float and cast down, so 12.9 restores as 12; if reading or applying
        // it throws, for example because the key holds another type, the zoom falls back to 3.
        try {
            mapController.setZoom( (int)prefs.getFloat("zoom",  this.getZoomLevel()));
        } catch (Exception e) {
            mapController.setZoom(3);
        }
        this.invalidate();
    }

    public void saveState(SharedPreferences.Editor edit) {
        edit.putFloat("latitude", (float) this.getMapCenter().getLatitude());
        edit.putFloat("longitude", (float) this.getMapCenter().getLongitude());
        // Stored as a float to match the getFloat read in restoreState.
        edit.putFloat("zoom", this.getZoomLevel());
        edit.putInt("mapType", mapType);
        edit.putBoolean("useGoogleInOsm", googleTilesEnabled);
        edit.putBoolean("useDataConnection", this.useDataConnection());
        // commit writes synchronously, so the values are stored by the time this returns.
        edit.commit();
    }

    /**
     * Pans to the target only; the zoom and bearing in the builder are ignored.
     */
    public void animateToCameraPosition(OptionsBuilder optionsBuilder) {
        this.getController().animateTo(new GeoPoint(optionsBuilder.target.latitude, optionsBuilder.target.longitude));
    }

    public void moveToCameraPosition(OptionsBuilder optionsBuilder) {
        org.osmdroid.api.IMapController mapController =  getController();
        mapController.setCenter(new GeoPoint(optionsBuilder.target.latitude, optionsBuilder.target.longitude));
        // The cast truncates the zoom, so 12.7 becomes 12; the bearing is not applied.
        mapController.setZoom( (int)optionsBuilder.zoom);
    }

    public PolylineOverlay addPolyline(PolylineOptions polylineOptions) {
        PolylineOverlay polyline = new PolylineOverlay(context);

        // Geodesic first: setPoints adds the great-circle points only when it is already set.
        // The visible option carries that choice: EclipseOSM passes false for the lines that the
        // Google map draws with geodesic(false), and those lines stay shown; the geodesic option
        // sets the wrap-around below.
        polyline.setGeodesic(polylineOptions.visible);

        if (polylineOptions.points != null)
            polyline.setPoints(polylineOptions.points);

        // Non-positive widths and color 0 are skipped and leave the overlay's defaults, so fully
        // transparent black cannot be requested.
        if (polylineOptions.width > 0)
            polyline.setStrokeWidth(polylineOptions.width);

        if (polylineOptions.color != 0)
            polyline.setColor(polylineOptions.color);

        polyline.wrapAround = polylineOptions.geodesic;

        this.getOverlays().add(polyline);

        return polyline;
    }

    /**
     * Types below 5 show the default provider name and higher types show the tile source's name,
     * but a source whose name contains Google or Bing is labeled with just that word. With
     * showZoom at zoom 13 this gives, for example, Bing 13, placed under the formatted center when
     * showCenter is set.
     */
    public void updateLabel(TextView labelText, Boolean showZoom, boolean showCenter) {
        if (mapDisabled) {
            labelText.setText("");
            return;
        }
        String providerName = OsmMapView.defaultProviderName;
        if (this.mapType >= 5)
            providerName = this.getTileProviderName();
        if (this.getTileProviderName().contains("Google"))
            providerName = "Google";
        if (this.getTileProviderName().contains("Bing"))
            providerName = "Bing";
        if (showZoom)
            providerName += " " + this.getZoomLevel();
        labelText.setText(showCenter ? this.formatCenter(this.getMapCenter()) + "\n" + providerName : providerName);
    }

    public String getTileProviderName() {
        // Name of the source currently on the tile provider, which setMapType replaces.
        return this.getTileProvider().getTileSource().name();
    }

    /**
     * Ids 49 and 50 toggle a setting and then reapply the current mapType, so its tiles reload
     * under the new setting.
     */
    public void setMapType(int mapType) {

        // 50 toggles Google tiles, 49 toggles the data connection
        if (mapType == 50) {
            // Without a license the result is always false, so the toggle cannot turn Google tiles
            // on.
            googleTilesEnabled = !googleTilesEnabled && googleLicensePresent;
            Log.d(logTag, "Changed: useGoogleInOsm = " + googleTilesEnabled + ", googleLicensePresent: " + googleLicensePresent);
        } else if (mapType == 49) {
            this.setUseDataConnection(!this.useDataConnection());
            Log.d(logTag, "Changed: useDataConnection = " + this.useDataConnection());
        } else
            this.mapType = mapType;

        // Google layers replace only types below 5; for example, type 3 with Google on becomes
        // layer t, while types 5 and up ignore the toggle.
        if (googleTilesEnabled && googleLicensePresent && this.mapType < 5) {
            this.setTileSource(getGoogleTileSource(this.mapType));
            this.invalidate();
            return;
        }

        // Without Google tiles, road and terrain both use the default source, while aerial and
        // hybrid reach the default case and become Bing Aerial and AerialWithLabels.
        switch (this.mapType) {
            case 1:
            case 3:
                this.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
                break;

            case 5:
                this.setTileSource(TileSourceFactory.PUBLIC_TRANSPORT);
                break;
            case 6:
                this.setTileSource(TileSourceFactory.HIKEBIKEMAP);
                break;
            case 7:
                this.setTileSource(TileSourceFactory.USGS_TOPO);
                break;
            case 8:
                this.setTileSource(TileSourceFactory.USGS_SAT);
                break;
            case 9:
                this.setTileSource(TileSourceFactory.OpenTopo);
                break;
            case 10:
                this.setTileSource(TileSourceFactory.ChartbundleWAC);
                break;

            case 11:
            case 12:
            case 13:
                this.setTileSource(createBingTileSource(this.mapType));
                break;

            // Types 2 and 4 land here, and so does any unknown id, which becomes Bing Road.
            default:
                this.setTileSource(createBingTileSource(this.mapType));
                break;
        }
        this.invalidate();
    }
}
