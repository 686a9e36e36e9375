/*
 * Camera preview surface for an augmented-reality view, built on the legacy Camera API. When the
 * surface changes, it releases any camera it holds, opens the default camera, picks the largest
 * supported preview size that fits, starts the preview and updates the static field-of-view
 * values. If torchDurationMs is set, it instead lights the torch for that long by sleeping on the
 * calling thread, then releases the camera. The static fields are shared by all instances, and
 * surfaceDestroyed frees the camera.
 */
package app.astro2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

@TargetApi(8)
public class ArCameraView extends SurfaceView implements SurfaceHolder.Callback {
    public static String TAG = "ARView";
    public Camera camera;
    public SurfaceHolder holder;
    /**
     * Stays -1 until surfaceChanged first runs. It is set to 1 on entry and to 21 once the preview
     * has started.
     */
    public static int cameraState = -1;
    /**
     * Degrees, used as the basis for the derived vertical value.
     */
    public static double horizontalFov = 52.0;
    /**
     * Default vertical angle scales 52 degrees by a 480/800 aspect: 52 * 0.6 = 31.2 degrees.
     */
    public static double verticalFov = 52.0 * 480.0 / 800.0;
    /**
     * When positive, the next surfaceChanged turns on the torch for this many milliseconds,
     * releases the camera and resets this field to 0.
     */
    public static int torchDurationMs;
    /**
     * When true, surfaceChanged overwrites both angles with the view angles the camera reports.
     */
    public static boolean autoFov;

    public ArCameraView(Context context) {
        super(context);
        this.holder = getHolder();
        holder.addCallback(this);
        // Older platform versions require push buffers for camera preview.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Returns the supported size with the largest area whose width and height both fit the bounds,
     * or null if none fits. Example: for bounds 800x480 and sizes 1280x720, 640x480 and 800x480,
     * the 1280 size is too wide, and 800x480 (384000 px) beats 640x480 (307200 px).
     */
    private Camera.Size chooseOptimalPreviewSize(int maxWidth, int maxHeight) {
        Camera.Size bestSize = null;
        for (Camera.Size size : this.camera.getParameters().getSupportedPreviewSizes()) {
            if (size.width <= maxWidth && size.height <= maxHeight
                    && (bestSize == null || size.width * size.height > bestSize.width * bestSize.height)) {
                bestSize = size;
            }
        }
        return bestSize;
    }

    public void releaseCamera() {
        Log.d(TAG, "ARView.surfaceDestroyed");
        if (this.camera != null) {
            try {
                // The torch is switched off only when a blink was requested. torchDurationMs is
                // still positive when the blink releases the camera, so the flash is not left on.
                if (torchDurationMs > 0) {
                    Camera.Parameters parameters = this.camera.getParameters();
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    this.camera.setParameters(parameters);
                }
                // Detaches the callback, stops the preview, then releases. The field is nulled
                // only if all three succeed; failures are printed, not rethrown.
                this.camera.setPreviewCallback(null);
                this.camera.stopPreview();
                this.camera.release();
                this.camera = null;
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Camera.Parameters parameters;
        Log.d(TAG, "CameraPreview: Try Camera.open()");
        try {
            cameraState = 1;
            // A camera held from an earlier call for this surface is released before opening.
            releaseCamera();
            this.camera = Camera.open();
            Log.d(TAG, "CameraPreview: Camera.open() oK");
            try {
                parameters = this.camera.getParameters();
                // The surface's own size bounds the preview; if nothing fits, the camera keeps its
                // default preview size.
                Camera.Size previewSize = chooseOptimalPreviewSize(width, height);
                if (previewSize != null) {
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                    this.camera.setParameters(parameters);
                }
                this.camera.setPreviewDisplay(surfaceHolder);
                this.camera.startPreview();
                cameraState = 21;
                // Recomputes the vertical angle from the actual preview aspect. Example: 52
                // degrees with a 640x480 preview gives 52 * 480 / 640 = 39 degrees.
                verticalFov = horizontalFov * this.camera.getParameters().getPreviewSize().height / this.camera.getParameters().getPreviewSize().width;
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "CameraPreview: IOException");
                return;
            }
            // Blink the torch for the requested time, then release the camera
            if (torchDurationMs > 0) {
                Log.d(TAG, "CameraActivity Blink Torch: StartFlash " + torchDurationMs + " ms");
                try {
                    // Exposure lock and infinity focus are best-effort; a device that rejects them
                    // still gets the torch.
                    parameters.setAutoExposureLock(true);
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
                } catch (Exception unused) {
                }
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                this.camera.setParameters(parameters);
                try {
                    // Blocks the calling thread for the whole blink.
                    Thread.sleep(torchDurationMs);
                    Log.d(TAG, "CameraActivity Blink Torch: StopFlash");
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                    Log.d(TAG, "CameraActivity Blink Torch: SleepError");
                }
                // The camera is released before the counter is reset, so releaseCamera still sees
                // a positive value and turns the torch off. After a blink, no preview remains.
                releaseCamera();
                torchDurationMs = 0;
            }
            if (autoFov) {
                Log.d(TAG, "ARView.srfChanged: read Auto FoV");
                // parameters is a copy read before the blink, so the angles are still readable
                // after the camera is released.
                horizontalFov = parameters.getHorizontalViewAngle();
                verticalFov = parameters.getVerticalViewAngle();
            }
            Log.d(TAG, String.format("ARView.srfChanged: %.0f deg x %.0f deg Auto: " + autoFov, horizontalFov, verticalFov));
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (this.camera != null) {
                this.camera.release();
            }
            this.camera = null;
            Log.d(TAG, "CameraPreview: RuntimeException " + e.toString());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        releaseCamera();
    }
}
