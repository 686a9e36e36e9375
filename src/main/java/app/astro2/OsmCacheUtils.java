/*
 * Bridges Android Location and osmdroid map points, formats map points through
 * LocationUtils.formatLatLon, and applies tile-cache sizes read from a text file under the
 * osmdroid base path. loadCacheConfig changes the osmdroid cache settings only when that file
 * exists and was read.
 */
package app.astro2;

import android.graphics.Color;
import android.location.Location;
import android.util.Log;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

import osmdroid.config.OsmdroidConfig;

public class OsmCacheUtils {
    public static String logTag = "OsmDroid";
    public static final String cacheConfigPath = OsmdroidConfig.getBasePath()+"/CacheConfig.txt";

    public static final int ORANGE_COLOR = Color.rgb(255, 160, 0);

    /**
     * Stamps the current time, which osmPointToLocation does not do, so only Locations from this
     * method carry a time.
     */
    public static Location mapPointToLocation(GeoPoint point) {
        Location loc =  new Location("Map");
        loc.setLatitude(point.getLatitude());
        loc.setLongitude(point.getLongitude());
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    public static GeoPoint locationToMapPoint(Location location) {
        return new GeoPoint(location.getLatitude(), location.getLongitude());
    }

    public static String formatMapPoint(GeoPoint gpsLocation, String format) {
        return LocationUtils.formatLatLon(gpsLocation.getLatitude(), gpsLocation.getLongitude(), format);
    }

    public static Location osmPointToLocation(IGeoPoint point) {
        Location loc =  new Location("OSM");
        loc.setLatitude(point.getLatitude());
        loc.setLongitude(point.getLongitude());
        return loc;
    }

    public static String formatOsmPoint(IGeoPoint point) {
        // The format is fixed at "d5", unlike formatMapPoint, whose format the caller chooses.
        return LocationUtils.formatLatLon(point.getLatitude(), point.getLongitude(), "d5");
    }

    /**
     * Lines containing a key supply their first number. A later matching line overrides an earlier
     * one. The number is used as megabytes.
     */
    public static boolean loadCacheConfig() {
        ArrayList<String> cacheCfg = new ArrayList<String>();
        boolean done = false;
        if (FileUtils.fileExists(cacheConfigPath)) {
            done = FileUtils.readLines(cacheCfg, cacheConfigPath);
        }
        if (done) {
            // The defaults are kept in bytes and converted by integer division, so 100 MB plus a
            // few bytes still becomes 100.
            long maxCache = OsmdroidConfig.TILE_CACHE_CAPACITY / (1024 * 1024);

            long targetCache = OsmdroidConfig.TILE_CACHE_TRIM_TARGET / (1024 * 1024);
            for (int i = 0; i < cacheCfg.size(); i++) {
               if (cacheCfg.get(i).contains("TILE_MAX_CACHE_SIZE_BYTES"))
                   maxCache = (long) AstronomyMath.parseFirstNumber(cacheCfg.get(i));
                if (cacheCfg.get(i).contains("TILE_TRIM_CACHE_SIZE_BYTES"))
                    targetCache = (long) AstronomyMath.parseFirstNumber(cacheCfg.get(i));
            }
            // Missing, zero or negative values fall back to the defaults, so a bad line cannot
            // disable the cache.
            if (maxCache <= 0)
                maxCache = OsmdroidConfig.TILE_CACHE_CAPACITY / (1024 * 1024);
            if (targetCache <= 0)
                targetCache = OsmdroidConfig.TILE_CACHE_TRIM_TARGET / (1024 * 1024);
            // The trim target must not exceed the maximum. It is cut to 90%, truncated, so a
            // maximum of 25 with a target of 40 gives 22.
            if (targetCache > maxCache)
                targetCache = (long) (maxCache * 0.9);
            OsmdroidConfig.setCacheSizesMb(maxCache, targetCache);
            Log.d(logTag, "Set Cache to max " + maxCache + "MB, trim at: " + targetCache + "MB");
        }
        return done;
    }

}
