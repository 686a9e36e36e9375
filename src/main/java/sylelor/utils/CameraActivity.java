/*
 * Runs a one-shot still capture in its own activity and reports the outcome through the activity
 * result code and static fields. A caller launches it with startTakePicture, which stores the
 * rotation statically before the activity exists. onCreate then builds a CameraPreview that opens
 * the camera, and onStart schedules a timer whose ticks poll the preview's focus flag on the UI
 * thread and call releaseShutter once focused or out of time. The JPEG callback writes the bytes
 * to fileName, adds EXIF GPS tags from the last known location, sets the result and finishes. Each
 * error is appended to CameraPreview.errorLog.
 */
package sylelor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import app.astro2.ArCameraView;
import app.astro2.AstronomyMath;
import app.astro2.JulianDateUtils;
import app.astro2.LocationUtils;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity
{

    /**
     * Outcome passed to setResult: -1 until decided, 0 on success, 1 when the timer gives up or is
     * missing, the preview's cameraError when capture starts, 3 when takePicture throws, 10 on a
     * write error, 11 when the file cannot be opened.
     */
    public static int resultCode = -1;
    /**
     * Target JPEG path from the intent, static so the jpeg callback and later readers share it;
     * empty means a name is generated when the picture is saved.
     */
    public static String fileName;
    /**
     * Set as soon as releaseShutter runs, so later timer ticks neither start a second capture nor
     * give up.
     */
    protected boolean shutterReleased = false;
    /**
     * Counts timer ticks; the first runs 500 ms after onStart and each further one 200 ms later.
     */
    protected int timerTicks = 0;
    private Timer timer;
    protected LocationManager locationManager;
    /**
     * Caller's semicolon-separated key=value camera settings, handed to the preview in onCreate.
     */
    public static String cameraParameters = "";
    /**
     * Copied from the preview in the shutter and raw callbacks, so rejected settings can still be
     * read after the activity finishes.
     */
    public static String paramErrors = "";
    /**
     * Static so the callbacks and the timer reach the open camera; each onCreate replaces it.
     */
    static CameraPreview preview;
    /**
     * Set by startTakePicture before the activity is created and read in onCreate; launching the
     * activity another way reuses the previous angle.
     */
    public static int rotation = 0;
    /**
     * Kept between calls so the next startBlink can remove the previous view and release its
     * camera.
     */
    static ArCameraView blinkView;
    

    static Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback(){
        @Override
        public void onAutoFocus(boolean success, Camera camera){
            Log.d("CameraUtil", "Autofocus callback");

        }
    };
    
    // ****** Take a single Picture  *********    
    public static String buildFileName(String newFileName, double zoneOffset){
        if (newFileName.equals("")) {newFileName = "/sdcard/DCIMCameraUtil";}
        // Appends a space, the current date and time formatted with the given zone offset from the
        // Julian day plus a fixed small offset, and the .jpg extension.
        newFileName = newFileName + " " + JulianDateUtils.formatDateTime(JulianDateUtils.getCurrentJulianDay() + 1.273148148148148e-05, zoneOffset) + ".jpg";
        // Tidies the formatted time for use as a path: spaced hyphens are joined, doubled spaces
        // are collapsed and colons become hyphens, so "shot 12:30:05" ends as "shot 12-30-05".
        newFileName = newFileName.replace(" - ", "-").replace("  ", " ").replace(":", "-"); 
        return newFileName;   
    }
 
    /**
     * The context must be an Activity to receive the result under request code 100; any other
     * context throws ClassCastException, which is caught and gives false. True only means the
     * launch did not throw; the outcome arrives later as the result code.
     */
    public static boolean startTakePicture(Context context, String newFileName, String camParameters, int orientation){
        boolean result = false;
        // Stored before the intent is sent because the new activity's onCreate reads it.
        rotation = orientationToAngle(orientation);
        Intent myIntent = new Intent(context, CameraActivity.class);
        myIntent.putExtra("fileName", newFileName);
        myIntent.putExtra("camParameters", camParameters);
        try{
            ((Activity)context).startActivityForResult(myIntent, 100);
            result = true;
            Log.d("CameraUtil", "CameraActivity TakePicture Intent started ");
        }
        catch(RuntimeException e){
            e.printStackTrace();
            Log.d("CameraUtil", "CameraActivity TakePicture intent Error");
            CameraPreview.errorLog = CameraPreview.errorLog + "\nCameraActivity TakePicture intent Error:\n" + Log.getStackTraceString(e);
        }
        return result;
    }
    
    // ****** Blink Lamp Callback  *********    
    public static boolean startBlink(int millis, LinearLayout myLayout, Context context){
        
        Log.d("CameraUtil", "StartBlink");
        // A second call first detaches the previous view and frees its camera before creating
        // another.
        if (blinkView != null) {
            myLayout.removeView(blinkView); 
            blinkView.releaseCamera();  
            blinkView = null;
        }
        // The torch duration is a static on ArCameraView, so it must be set before the view is
        // constructed.
        ArCameraView.torchDurationMs = millis;
        blinkView = new ArCameraView(context);
        myLayout.addView(blinkView);
        Log.d("CameraUtil", "StopBlink");

        // The new view's camera is released right after the view is added; the method returns true
        // in every case.
        blinkView.releaseCamera();

        return true;
    }
    
    /**
     * Copies the preview's rejected-parameter list into the static field at the moment the shutter
     * fires.
     */
    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback(){
        @Override
        public void onShutter(){
            paramErrors = preview.paramErrors;
            Log.d("CameraUtil", "CameraActivity shutterCallback:   " + paramErrors);
        }
    };

    Camera.PictureCallback rawCallback = new Camera.PictureCallback(){
        @Override
        public void onPictureTaken(byte[] data, Camera camera){
            paramErrors = preview.paramErrors;
            Log.d("CameraUtil", "CameraActivity rawCallback:  onPictureTaken");
        }
    };

    /**
     * Saves only when the preview reported no setup error. It finishes the activity in every case,
     * which is what ends a successful capture, because releaseShutter finishes only on a non-zero
     * code.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback(){
        @Override
        public void onPictureTaken(byte[] data, Camera camera){
            String isOK = " error";
            resultCode = CameraPreview.cameraError;
            if(resultCode == 0) {
                FileOutputStream outStream;
                try{
                    // An empty name yields the default prefix plus the current local time, via
                    // makeFileName.
                    if ("".equals(fileName)){ fileName = makeFileName("");}
                    fileName = fileName.replace(":", "-");
                    outStream = new FileOutputStream(fileName);
                    outStream.write(data);
                    outStream.close();
                    Log.d("CameraUtil", "CameraActivity jpegCallback: onPictureTaken " + fileName + " - wrote bytes: "
                            + data.length);
                    isOK = " OK";
                    // Runs after the stream is closed because ExifInterface reopens the file by
                    // path; geotag failures are only logged and leave the result code at 0.
                    geotagPicture(fileName, locationManager);
                }catch(FileNotFoundException e){
                    resultCode = 11;
                    e.printStackTrace();
                    Log.d("CameraUtil", "CameraActivity jpegCallback: onPictureTaken - Camera: FileNotFound Exception: " + fileName);
                    CameraPreview.errorLog = CameraPreview.errorLog + "\nCameraActivity jpegCallback: onPictureTaken - Camera: FileNotFound Exception: " + fileName + "\n" + Log.getStackTraceString(e);
                }catch(IOException e){
                    e.printStackTrace();
                    resultCode = 10;
                    Log.d("CameraUtil", "CameraActivity jpegCallback: onPictureTaken - Camera: IO Exception");
                    CameraPreview.errorLog = CameraPreview.errorLog + "\nCameraActivity jpegCallback: onPictureTaken - Camera: IO Exception:\n" + Log.getStackTraceString(e);
                }
            }
            Log.d("CameraUtil", "CameraActivity jpegCallback: onPictureTaken - jpeg " + fileName + isOK);
            setResult(resultCode);
            finish();

        }
        
    };

    /**
     * Any RuntimeException from the location lookup, such as a SecurityException without location
     * permission, is logged, and the saved picture is kept untagged.
     */
    public static void geotagPicture(String fileName, LocationManager locationManager) {
        try{
            writeGeotag(fileName, LocationUtils.getBestLastKnownLocation(locationManager));
        }catch (RuntimeException e){
            e.printStackTrace();
            CameraPreview.errorLog = CameraPreview.errorLog + "\nCameraActivity GeoTag Error 1:\n" + Log.getStackTraceString(e);
        }
    }

    /**
     * A null location writes no tags. EXIF keeps coordinates as unsigned values plus a reference
     * letter, so the sign selects N/S or E/W and the absolute value is stored; latitude -33.9
     * becomes ref "S" with 33.9.
     */
    public static void writeGeotag(String fileName, Location location) {
        if(location != null){
            try{
                ExifInterface exif = new ExifInterface(fileName);
                //When creating EXIF entries, pay close attention to units!!!
                if(location.getLatitude()>=0){
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
                }else{
                    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
                }
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifCoordinate(Math.abs(location.getLatitude())));
                Log.d("CameraUtil", "Geotag Lat: " + exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));

                if(location.getLongitude()>=0){
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
                }else{
                    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
                }
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifCoordinate(Math.abs(location.getLongitude())));
                Log.d("CameraUtil", "Geotag Lon: " + exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));

                if(location.hasAltitude()){
                    // EXIF altitude reference: 0 = above sea level, 1 = below sea level
                    if(location.getAltitude()>=0){
                        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "0");
                    }else{
                        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, "1");
                    }
                    // Altitude is rounded to whole metres and zero-padded to three digits: 12.6 m
                    // gives "013/1", and -4.2 m gives ref "1" with "004/1".
                    exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, String.format("%03.0f/1", Math.abs(location.getAltitude())));   
                }

                // Zone offset 0.0 gives UTC as "21:05:09", the form ExifInterface takes for this
                // tag (it stores the rationals itself).
                exif.setAttribute("GPSTimeStamp", JulianDateUtils.formatTimeShort(JulianDateUtils.fromEpochMillis(location.getTime()), 0.0));
                // Reshapes the formatted UTC date by turning spaced hyphens into colons and any
                // remaining spaces into zeros.
                exif.setAttribute("GPSDateStamp", JulianDateUtils.formatDate(JulianDateUtils.fromEpochMillis(location.getTime()), 0.0).replace(" - ", ":").replace(" ", "0"));

                // Rewrites the file with the new tags; an IOException here or on opening is
                // logged, and the picture stays without saved tags.
                exif.saveAttributes();
                Log.d("CameraUtil", "Geotag finish");

            }catch(IOException e){
                e.printStackTrace();
                Log.d("CameraUtil", "GeoTag Error");
                CameraPreview.errorLog = CameraPreview.errorLog + "\nCameraActivity GeoTag Error 2:\n" + Log.getStackTraceString(e);
            }
        }else{
            Log.d("CameraUtil", "GeoTag location = null");
        }
    }
    
    /**
     * Called from a timer tick on the UI thread. It stops the timer first so no further tick can
     * fire a second capture. A null preview camera throws inside the inner try and gives code 3;
     * the outer NullPointerException catch covers a missing timer and gives code 1.
     */
    public void releaseShutter() {
        try
        {
            // Shutter release
            Log.d("CameraUtil", "CameraActivity releaseShutter: start");
            // Setting internal state variable for the class to disable the Timer Task
            timer.cancel();
            timer.purge();
            timer = null;
            shutterReleased = true;
            try
            {
                System.gc();
                // Asynchronous: the shutter, raw and jpeg callbacks follow later, and the jpeg one
                // finishes the activity.
                preview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
                // Carries over a setup failure from the preview (1 or 2), which ends the activity
                // below before any picture is saved.
                resultCode = CameraPreview.cameraError;
                Log.d("CameraUtil", "CameraActivity releaseShutter: oK, cameraError " + resultCode);
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
                // still no camera on this device?
                resultCode = 3;
                Log.d("CameraUtil", "CameraActivity releaseShutter: Failed!   cameraError " + resultCode);
            }
        }
        catch (NullPointerException e)
        {
            Log.d("CameraUtil", "CameraActivity releaseShutter: Error NullPointerException");
            e.printStackTrace();
            resultCode = 1;
            CameraPreview.errorLog = CameraPreview.errorLog + "\nCameraActivity releaseShutter: Error NullPointerException :\n" + Log.getStackTraceString(e);
        }
        finally
        {
            setResult(resultCode);
            // On success the activity stays open until jpegCallback has written the file and
            // finishes it.
            if (resultCode != 0)
            {
                finish();
            }
       }
 }
    
    /**
     * Multiplies by pi/180 because the formatter is given radians. The replacements turn the
     * degree, minute and second marks into "/1" denominators separated by commas, insert a "0"
     * after each separator, change decimal commas to points, drop the plus sign and pad spaces
     * with zeros, giving the rational triple EXIF expects.
     */
    public static String toExifCoordinate(double degrees){
        String result;

        result = AstronomyMath.formatSignedAngle((degrees * 0.017453292519943295), "dms2");
        result = result.replace(",", ".").replace("° ", "/1,0").replace("\' ", "/1,0").replace("\"", "/1").replace("+", "").replace(" ", "0");
        
        return(result);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        setContentView(frame);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        paramErrors = "";
        Intent intent = getIntent();
        if(intent != null){
            // Extras are read as CharSequence and cast; a missing extra becomes "" so later equals
            // and contains calls do not see null.
            fileName = (String)intent.getCharSequenceExtra("fileName");
            if(fileName == null){fileName = "";}
            Log.d("CameraUtil", "fileName preset: " + intent.getCharSequenceExtra("fileName")); 
            cameraParameters = (String)intent.getCharSequenceExtra("camParameters");
            if(cameraParameters == null){cameraParameters = "";}
            if(cameraParameters.equals("") == false)Log.d("CameraUtil", "CameraActivity: Camera Parameters: " + cameraParameters); 
        }
        else{
            cameraParameters = "";
        }
        // Settings and rotation are assigned before the view is added, because surfaceCreated
        // reads them when the surface appears.
        preview = new CameraPreview(this);
        preview.cameraParameters = cameraParameters;
        preview.rotationAngle = rotation;
        frame.addView(preview);
        
        // Starts at -1, so leaving the activity before any capture reports -1 to the caller.
        resultCode = -1;
        setResult(-1);
        Log.d("CameraUtil", "CameraActivity onCreate'd");

    }

    
    @Override
    public void onStart(){
        super.onStart();
        Log.d("CameraUtil", "CameraActivity onStart");
        timer = new Timer("CameraActivityTimer");
        // Timer for timing camera focusing
        shutterReleased = false;
        timerTicks = 0;
        
        final Runnable timerRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                timerTicks++;
                Log.d("CameraUtil", "    CameraActivity Timer called #" + timerTicks + ", Camera accessible:" + (preview.camera != null) + ", Focused: " + preview.focused);

                // Limit of 10 ticks, raised to 20 when the focus mode is auto or macro, which wait
                // for the autofocus callback.
                int timerTicksMax = 10;
                if (preview.camera != null)
                {
                    if (shutterReleased == false)
                    {
                        if ("auto".equals(preview.camera.getParameters().getFocusMode()) || "macro".equals(preview.camera.getParameters().getFocusMode())) timerTicksMax = 20;
                        // Fires when autofocus reports completion or the tick count passes max-2:
                        // tick 9 (about 2.1 s after onStart) with limit 10, tick 19 (about 4.1 s)
                        // with limit 20.
                        if (preview.focused || timerTicks > timerTicksMax -2)
                        {
                            releaseShutter();
                        }
                    }
                }

                // give up if the shutter was not released in time
                if (timerTicks > timerTicksMax && shutterReleased == false)
                {
                    try
                    {
                        timer.cancel();
                        timer.purge();

                    }
                    catch (NullPointerException e)
                    {
                        e.printStackTrace();
                        CameraPreview.errorLog = CameraPreview.errorLog + "\nCameraActivity run: Error NullPointerException on Timer shutdown:\n" + Log.getStackTraceString(e);
                    }
                    finally
                    {
                        timer = null;
                        resultCode = 1;
                        setResult(1);
                        finish();
                    }
                }
            }
            
                
            
        };
        final TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // The timer thread only posts the work, so camera, result and finish calls run on
                // the UI thread.
                runOnUiThread(timerRunnable);
                
            }
        };

        // First tick after 500 ms, then one every 200 ms until the timer is cancelled.
        timer.schedule(timerTask, 500, 200);
  
        
    }
    
    /**
     * Uses the device's current zone offset, so generated names show local time.
     */
    public static String makeFileName(String oldFileName)    {
        return buildFileName(oldFileName, JulianDateUtils.getZoneOffset());
    }
    
    /**
     * Maps orientation codes to rotation degrees: 0 to 90, 1 to 0, 2 to 270, 3 to 180; any other
     * value gives 0.
     */
    public static int orientationToAngle(int orientation){
        int result = 0;
                
        switch (orientation){
            case 0: result = 90; break;
            case 1: result = 0;  break;
            case 2: result = 270; break;
            case 3: result = 180; break;
        }
        Log.d("CameraUtil", "CameraActivity: Orientation: " + orientation + " Angle: " + result);
        return result;
    }
    
    @Override
    protected void onStop(){
        super.onStop();

    }        
}
