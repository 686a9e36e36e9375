/*
 * Hosts the live camera preview surface for CameraActivity and holds the Camera from surface
 * creation until surface destruction. When the surface is created it opens the requested camera,
 * picks the widest picture size, applies the caller's key=value settings one at a time, writes the
 * resulting parameters to a file and attaches the preview. surfaceChanged then starts the preview
 * and autofocus, whose callback sets the focused flag that the activity's timer polls. Setup
 * failures set the static cameraError (0 OK, 1 setup failed, 2 preview display failed) and are
 * appended to the static errorLog that the activity also writes to.
 */
package sylelor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

import app.astro2.AstronomyMath;
import app.astro2.FileUtils;
import app.astro2.StorageUtil;
import app.astro2.SystemUtils;

@SuppressWarnings("deprecation")

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback{
    
 
    SurfaceHolder holder;
    public Camera camera;
    public String cameraParameters = "";
    public String paramErrors = "";
    public Context context;
    /**
     * Static so the activity reads it without a reference; each constructor resets it to 0.
     */
    public static int cameraError = -1;
    public int rotationAngle = 0;
    /**
     * Shared with CameraActivity and only ever appended to.
     */
    public static String errorLog = "";
    /**
     * Cleared when the surface is created and set by the autofocus callback.
     */
    public boolean focused = false;
    
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback(){
        @Override
        public void onAutoFocus(boolean success, Camera camera){
            focused = true;
            Log.d("CameraUtil", "\nCameraPreview: myAutoFocusCallback called, Focusing completed");

        }
    };

    @SuppressWarnings("deprecation")
    CameraPreview(Context context) {
        super(context);
        this.context = context;
        // Clears any error left by an earlier capture, because the field is static.
        CameraPreview.cameraError = 0;
        // Install a SurfaceHolder.Callback so we get notified
        // when the
        // underlying surface is created and destroyed.

        holder = getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces are required for camera preview on early Android versions and
        // ignored on later ones.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){

        try {
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
        } catch (RuntimeException e) {
            // disregard if the preview was already started
            e.printStackTrace();
            Log.d("CameraUtil", "CameraPreview: surfaceChanged: " + e.toString()); 
            errorLog = errorLog + "\nCameraPreview: surfaceChanged :\n" + Log.getStackTraceString(e);
            }
        }

    @SuppressLint("NewApi")
    @Override
    public void surfaceCreated(SurfaceHolder holder){
        Camera.Parameters parameters = null;
        int cameraId = 0;

        Log.d("CameraUtil", "CameraPreview: Try Camera.open()"); 
        focused = false;

        
        try {
        // Parses from "camera_id=" to the end of the settings, so "focus-mode=macro;camera_id=1"
        // passes "camera_id=1"; without the key the id stays 0.
        if (cameraParameters.contains("camera_id=")) cameraId = (int)AstronomyMath.parseNumber(cameraParameters.subSequence(cameraParameters.indexOf("camera_id="), cameraParameters.length()).toString()) ;

        try {
            //Open the Camera in preview mode
            camera = Camera.open(cameraId);
            Log.d("CameraUtil", "CameraPreview: Camera.open(" + cameraId + ") oK, camera_id=" + cameraId);

        } catch (Exception exception) {
            //Open the Camera in preview mode
            camera = Camera.open();
            Log.d("CameraUtil", "CameraPreview: Camera.open() oK");
        }
        parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        Camera.Size maxSize = parameters.getPictureSize();
        // Keeps the current size unless a supported size is wider: with 1280x720 current and
        // 640x480 and 4000x3000 supported, 4000x3000 is chosen.
        for(int i = 0; i <= sizes.size() - 1; i++){
            if (maxSize.width < sizes.get(i).width){maxSize = sizes.get(i);}
        }
        parameters.setPictureSize(maxSize.width, maxSize.height);
        parameters.setJpegQuality(100);
        parameters.setRotation(rotationAngle); 
        Log.d("CameraUtil", "rotationAngle: " + rotationAngle);
        camera.setParameters(parameters);

        // Each "key=value" entry other than camera_id is applied on its own; entries without
        // exactly one "=" are skipped. Given "camera_id=1;focus-mode=macro;bogus=1", only
        // focus-mode and bogus are tried.
        String[] commands = cameraParameters.split(";");
        for(int i = 0; i <= commands.length-1; i++){
            if (commands[i].contains("camera_id=") == false){
                String[] items = commands[i].split("=");
                if (items.length == 2){
                    parameters.set(items[0], items[1]);
                    try {
                        camera.setParameters(parameters);
                        Log.d("CameraUtil", "CameraPreview: Set Camera: " + commands[i]); 
                    } catch (RuntimeException e) {
                        // disregard if camera parameter did not work
                        parameters = camera.getParameters();
                        paramErrors = paramErrors + "ParamError: " + commands[i] + ";";
                        Log.d("CameraUtil", "CameraPreview: ParamError: " + commands[i]); 
                        errorLog = errorLog + "\nCameraPreview: ParamError: " + commands[i] + "\n" + Log.getStackTraceString(e);
                        } 
                    }
                }
            }

        try {
            Log.d("CameraUtil", "CameraPreview: actual Camera parameters: " + parameters.flatten());
           String parameterOut =  parameters.flatten().replace(";", ";\n");
            // Puts one setting per line, ensures a trailing ";" and appends the highest valid
            // camera_id (camera count minus one); any failure while building or writing the file
            // is ignored.
            if (parameterOut.subSequence(parameterOut.length()-1, parameterOut.length()).equals(";") == false) parameterOut = parameterOut + ";";
            parameterOut = parameterOut + "\nmax camera_id=" + (Camera.getNumberOfCameras() - 1);
            FileUtils.writeFile(parameterOut, StorageUtil.getFilePath(context, SystemUtils.storagePath + "CameraParameters.txt"));
        } catch (Exception e) {
            // disregard
        }
        
        try {
            camera.setPreviewDisplay(holder);
        
        } catch (IOException e) {
            // disregard if camera refuses access
            e.printStackTrace();
            Log.d("CameraUtil", "CameraPreview: IOException"); 
            // Code 2 makes the activity finish without saving once the shutter is released.
            CameraPreview.cameraError = 2;
            errorLog = errorLog + "\nCameraPreview: IOException\n" + Log.getStackTraceString(e);
        }

        } catch (RuntimeException e) {
        e.printStackTrace();
        // Any setup failure releases an opened camera and leaves camera null and cameraError 1,
        // so the activity timer gives up.
        if (camera != null) camera.release();
        camera = null;
        Log.d("CameraUtil", "CameraPreview: RuntimeException " + e.toString()); 
        CameraPreview.cameraError = 1;
        errorLog = errorLog + "\nCameraPreview: RuntimeException :\n" + Log.getStackTraceString(e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder){
        try{
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }catch(NullPointerException e){
            e.printStackTrace();
            errorLog = errorLog + "\nCameraPreview: surfaceDestroyed NullpointerExc:\n" + Log.getStackTraceString(e);
        }catch(RuntimeException e){
            e.printStackTrace();
            errorLog = errorLog + "\nCameraPreview: surfaceDestroyed RuntimeExc:\n" + Log.getStackTraceString(e);
        }         
    }

    
    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();

    }
}
