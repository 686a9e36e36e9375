/*
 * Calls OsmdroidConfig's setters and reads the results back from osmdroid's own Configuration
 * singleton. It checks the tile cache under the app cache directory, its .nomedia marker, the byte
 * limits and the user agent.
 */
package osmdroid.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OsmdroidConfigTest {

    /** The tile cache path, cache sizes and user agent are the ones osmdroid itself reads. */
    @Test
    public void settingsReachOsmdroidConfiguration() {
        Context context = RuntimeEnvironment.getApplication();
        OsmdroidConfig.setOsmPath(context);
        OsmdroidConfig.setCacheSizesMb(100, 80);
        OsmdroidConfig.setUserAgent("eclipse-test");

        IConfigurationProvider osmdroid = Configuration.getInstance();
        File tiles = new File(new File(context.getCacheDir(), "osmdroid"), "tiles");
        assertEquals(tiles, osmdroid.getOsmdroidTileCache());
        assertEquals(OsmdroidConfig.getBasePath(), osmdroid.getOsmdroidBasePath());
        // A .nomedia file keeps the tile images out of the Android media scanner.
        assertTrue(new File(tiles, ".nomedia").exists());
        // Sizes are given in megabytes: 100 becomes 100 * 1024 * 1024 = 104,857,600 bytes, and the
        // trim size 80 becomes 83,886,080.
        assertEquals(100L * 1024 * 1024, osmdroid.getTileFileSystemCacheMaxBytes());
        assertEquals(80L * 1024 * 1024, osmdroid.getTileFileSystemCacheTrimBytes());
        assertEquals("eclipse-test", osmdroid.getUserAgentValue());
    }
}
