package osmdroid.config;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import org.osmdroid.config.Configuration;

import java.io.File;

public class OsmdroidConfig {

    /** The base path of tile cache */
    public static File basePath = new File(Environment.getExternalStorageDirectory(), "osmdroid");
    /**
     * Computed once from the initial basePath; only setOsmPath recomputes it, so assigning
     * basePath directly leaves this stale.
     */
    public static  File TILE_PATH_BASE = new File(basePath, "tiles");
    public static boolean debug = false;

    /**
     * The name of the HTTP User-agent request header field.
     */
    public static String userAgentHeader = "User-Agent";

    /**
     * The user agent that identifies your code to the servers you're getting tiles from.
     */
    private static String USER_AGENT = "osmdroid";

    /**
     * The number of concurrent HTTP connections per tile source.
     */
    private static int MAXIMUM_CONNECTIONS_PER_TILE_SOURCE = 2;

    /** Tile cache capacity in bytes */
    public static long TILE_CACHE_CAPACITY = 600L * 1024 * 1024;

    /** Size in bytes the tile cache is trimmed down to */
    public static long TILE_CACHE_TRIM_TARGET = 500L * 1024 * 1024;
    /**
     * Megabytes to bytes in long arithmetic, e.g. 600 gives 629,145,600. Nothing checks that the
     * trim target stays below the capacity.
     */
    public static void setCacheSizesMb(long sizeMB, long trimTargetMB){
        TILE_CACHE_CAPACITY = sizeMB * 1024 * 1024;
        TILE_CACHE_TRIM_TARGET = trimTargetMB * 1024 * 1024;
        Configuration.getInstance().setTileFileSystemCacheMaxBytes(TILE_CACHE_CAPACITY);
        Configuration.getInstance().setTileFileSystemCacheTrimBytes(TILE_CACHE_TRIM_TARGET);
    }

    /**
     * Loads osmdroid's own configuration from the default preferences, then puts this class's
     * path, cache sizes and user agent into it (setOsmPath).
     */
    public static void load(Context context) {
        Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
        setOsmPath(context);
    }

    public static void setOsmPath(Context context) {
        Log.d("OSMDROID", "calling OpenStreetMapTileProviderConstants.setOsmPath TILE_PATH_BASE = " + TILE_PATH_BASE);

        /*
        check the android api version, then determine what to do
        prior to api30, data goes to Download/osmdroid in the public external storage,
        falling back to getFilesDir()
        from api30 on, data goes to getCacheDir()
         */

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //scoped directories
            try {
                // Assigned before mkdirs, so basePath stays on the cache directory even if a later
                // step throws.
                basePath = new File(context.getCacheDir(), "osmdroid");
                basePath.mkdirs();
                // An empty .nomedia file keeps the Android media scanner from indexing the tile
                // images; it is created only if absent.
                File noMedia = new File(basePath + "/.nomedia");
                noMedia.createNewFile();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {

            try {
                String bestOption = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS ).getAbsolutePath();

                //shared storage location
                bestOption = bestOption + "/osmdroid";
                basePath = new File(bestOption);
                basePath.mkdirs();
                File noMedia = new File(basePath + "/.nomedia");
                noMedia.createNewFile();
            } catch (Exception ex) {
                // Reached only when a call above throws; a false return from mkdirs or
                // createNewFile keeps the Downloads path.
                basePath = new File(context.getFilesDir(), "osmdroid");
            }
        }


        // Rebuilt from the basePath chosen above; otherwise it keeps the path derived from the
        // default basePath when the class loaded.
        TILE_PATH_BASE = new File(basePath, "tiles");
        Log.d("OsmDroid","calling static TILE_PATH_BASE = " + TILE_PATH_BASE );

        try {
            TILE_PATH_BASE.mkdirs();
            File noMedia = new File(TILE_PATH_BASE + "/.nomedia");
            noMedia.createNewFile();
        } catch (Exception ex) {
            Log.d("OsmDroid","1. Could not create: "+ TILE_PATH_BASE + "/.nomedia");
            Log.d("OsmDroid", "1. unable to create a nomedia file. downloaded tiles may be visible to the gallery.", ex);
        }

        Log.d("osmdroid", "setOsmConstants =  "+ basePath.getAbsolutePath());
        // osmdroid reads its paths, cache sizes and user agent from its Configuration.
        Configuration.getInstance().setOsmdroidBasePath(basePath);
        Configuration.getInstance().setOsmdroidTileCache(TILE_PATH_BASE);
        Configuration.getInstance().setTileFileSystemCacheMaxBytes(TILE_CACHE_CAPACITY);
        Configuration.getInstance().setTileFileSystemCacheTrimBytes(TILE_CACHE_TRIM_TARGET);
        Configuration.getInstance().setUserAgentValue(USER_AGENT);
    }

    public static  File getBasePath(){
        return basePath;
    }

    public static int getMaxConnections(){
        return MAXIMUM_CONNECTIONS_PER_TILE_SOURCE;
    }

    public static String getUserAgent() {
        return USER_AGENT;
    }

    /**
     * @param aUserAgent set the user agent
     */
    public static void setUserAgent(String aUserAgent) {
        USER_AGENT = aUserAgent;
        Configuration.getInstance().setUserAgentValue(aUserAgent);
    }

}
