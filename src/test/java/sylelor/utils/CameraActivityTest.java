package sylelor.utils;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void photoIsGeotaggedWithPlaceAndUtcTime() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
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
        assertEquals(-22.35, latLong[0], 1e-3);
        assertEquals(-68.46, latLong[1], 1e-3);
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals(2260, exif.getAltitude(0), 0.5);
        assertEquals("21:05:09", exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
        assertEquals("2026:07:02", exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
    }
}
