/*
 * Drives ArCameraView's surface callbacks with Robolectric's camera. It checks that a landscape
 * preview narrows the vertical field of view in proportion and that a second surface change
 * releases the camera held before. The static field-of-view and camera state are shared, so they
 * are saved first and reset at the end.
 */
package app.astro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArCameraViewTest {

    @Test
    public void landscapePreviewGivesTheNarrowerVerticalViewAndAResizeReopensTheCamera() {
        double horizontal = ArCameraView.horizontalFov, vertical = ArCameraView.verticalFov;
        boolean auto = ArCameraView.autoFov;
        int state = ArCameraView.cameraState;
        // With autoFov false, the expected vertical value is derived from the horizontal value
        // saved above.
        ArCameraView.autoFov = false;
        ArCameraView view = new ArCameraView(RuntimeEnvironment.getApplication());

        view.surfaceChanged(view.getHolder(), PixelFormat.RGBX_8888, 800, 480);
        Camera first = view.camera;
        Camera.Size size = first.getParameters().getPreviewSize();
        assertTrue(size.width > size.height);
        // Vertical equals horizontal times height over width; for example, 60 degrees at 640 by
        // 480 gives 45.
        assertEquals(horizontal * size.height / size.width, ArCameraView.verticalFov, 1e-9);

        // A second change of the same surface releases the camera it held before opening again.
        view.surfaceChanged(view.getHolder(), PixelFormat.RGBX_8888, 640, 480);
        // The shadow reports whether release was called on the camera from the first change.
        assertTrue(shadowOf(first).isReleased());
        // Destroying the surface closes the camera, so no camera is left open for later tests.
        view.surfaceDestroyed(view.getHolder());

        ArCameraView.verticalFov = vertical;
        ArCameraView.autoFov = auto;
        ArCameraView.cameraState = state;
    }
}
