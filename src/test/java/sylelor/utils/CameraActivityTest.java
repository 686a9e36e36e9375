/*
 * Robolectric tests of the camera feature's location helpers. One installs
 * ShadowApproximateLocationManager, which refuses the GPS provider, and checks that
 * LocationUtils.getBestLastKnownLocation still returns the network fix. The other writes a small
 * JPEG, geotags it with CameraActivity.writeGeotag, and reads the EXIF tags back.
 */
package sylelor.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;

import app.astro2.LocationUtils;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /** A device where the app may use the approximate location only: the GPS lookup is refused. */
    @Implements(LocationManager.class)
    public static class ShadowApproximateLocationManager extends ShadowLocationManager {
        @Implementation
        @Override
        protected Location getLastKnownLocation(String provider) {
            // Only GPS throws; every other provider returns the fix stored through
            // ShadowLocationManager, here the network one.
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                throw new SecurityException("gps location provider requires ACCESS_FINE_LOCATION permission.");
            }
            return super.getLastKnownLocation(provider);
        }
    }

    @Test
    @Config(shadows = ShadowApproximateLocationManager.class)
    public void geotagFixFallsBackToTheNetworkWhenGpsIsRefused() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-22.35);
        fix.setLongitude(-68.46);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        // Only the network provider holds a fix, so this passes only if the SecurityException from
        // the GPS lookup is caught rather than passed on.
        Location found = LocationUtils.getBestLastKnownLocation(locationManager);
        assertEquals(-22.35, found.getLatitude(), 1e-9);
        assertEquals(-68.46, found.getLongitude(), 1e-9);
    }

    @Test
    public void photoIsGeotaggedWithPlaceAndUtcTime() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        // A real JPEG on disk, since ExifInterface reads and writes tags in an actual image file.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Location fix = new Location("gps");
        fix.setLatitude(-22.35);
        fix.setLongitude(-68.46);
        fix.setAltitude(2260);
        fix.setTime(1783026309000L); // 2026-07-02 21:05:09 UTC

        CameraActivity.writeGeotag(photo.getPath(), fix);

        ExifInterface exif = new ExifInterface(photo.getPath());
        float[] latLong = new float[2];
        exif.getLatLong(latLong);
        // Within 0.001 degrees, since EXIF stores coordinates as rational degrees, minutes and
        // seconds.
        assertEquals(-22.35, latLong[0], 1e-3);
        assertEquals(-68.46, latLong[1], 1e-3);
        // EXIF keeps the latitude unsigned, so the negative value is written with the reference S.
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals(2260, exif.getAltitude(0), 0.5);
        // The clock time of the fix in UTC, so no local time zone may shift either the stamp or
        // the date.
        assertEquals("21:05:09", exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
        assertEquals("2026:07:02", exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
    }
}
