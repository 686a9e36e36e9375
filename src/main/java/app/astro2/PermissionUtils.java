/*
 * Runtime permission checks and requests. Below API 23 every check and request method returns true
 * without asking, because permissions were granted at install. From API 23, a request method
 * starts a system dialog and returns false when the permission is missing. The user's answer
 * arrives later in the Activity's onRequestPermissionsResult with that method's request code: 14
 * camera, 11 fine location, 10 write storage, 100 multiple, or the caller's code. The has* methods
 * only check. isLocationEnabled and requestLocationSettings deal with the system location switch,
 * not with permissions.
 */
package app.astro2;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    public static String logTag = "PermissionChecker";

    /**
     * false means only that a request was started; the outcome comes later with code 14.
     * forcePermissionRequest asks again even when the permission is granted, but the method still
     * returns true.
     */
    public static boolean requestCameraPermission(Activity act, boolean forcePermissionRequest) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (act.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                act.requestPermissions(new String[]{Manifest.permission.CAMERA},
                        14);
                return false;
            } else { // already granted
                Log.d(logTag, " CAMERA Permission is granted");
                if (forcePermissionRequest)
                    act.requestPermissions(new String[]{Manifest.permission.CAMERA},
                            14);
                return true;
            }
        } else return true;
    }

    /**
     * Same pattern as the camera request, with request code 11.
     */
    public static boolean requestFineLocationPermission(Activity act, boolean forcePermissionRequest) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (act.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d(logTag, " ACCESS_FINE_LOCATION Permission not granted, ask for permission");
                act.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        11);
                return false;
            } else { // already granted
                Log.d(logTag, " ACCESS_FINE_LOCATION Permission is granted");
                if (forcePermissionRequest)
                    act.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            11);
                return true;
            }
        } else return true;
    }

    /* Checks for multiple permissions. permissions is an array or string e.g:
    {Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS}
     */
    public static boolean requestMultiplePermissions(Activity act, String[] permissions) {
        // Only the permissions not yet granted are requested, all in one call with code 100. An
        // empty or fully granted array returns true at once.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String p : permissions) {
                int result = act.checkCallingOrSelfPermission(p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(p);
                    Log.d(logTag, "askMultiplePermissions Permission denied:  " + p);
                } else Log.d(logTag, "askMultiplePermissions Permission granted: " + p);
            }
            if (!listPermissionsNeeded.isEmpty()) {
                Log.d(logTag, "listPermissionsNeeded: " + listPermissionsNeeded.toString());
                act.requestPermissions(listPermissionsNeeded.
                        toArray(new String[listPermissionsNeeded.size()]), 100);
                return false;

            }
        }
        return true;
    }

    /* Asks permission to write to external storage
    */
    public static boolean requestWritePermission(Activity act, boolean forcePermissionRequest) {
        // Same pattern as the camera request, with request code 10.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (act.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        10);
                return false;
            } else { // granted
                Log.d(logTag, "askWritePermission: Write Permission is granted");
                if (forcePermissionRequest)
                    act.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            10);
                return true;
            }
        } else return true;
    }

    /**
     * The caller picks the request code and must match it in onRequestPermissionsResult to tell
     * answers apart.
     */
    public static boolean requestPermission(Activity act, String androidPermission,
                                         int reqPermissionCode, boolean forcePermissionRequest) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (act.checkCallingOrSelfPermission(androidPermission) != PackageManager.PERMISSION_GRANTED) {
                Log.d(logTag, "Request Permission " + androidPermission +
                        ", forceRequest: " + forcePermissionRequest);
                act.requestPermissions(new String[]{androidPermission},
                        reqPermissionCode);
                return false;
            } else { // already granted
                Log.d(logTag, "Permission "+ androidPermission+" is granted, forceRequest: "
                        +forcePermissionRequest);
                if (forcePermissionRequest)
                    act.requestPermissions(new String[]{androidPermission},
                            reqPermissionCode);
                return true;
            }
        } else return true; // permission is granted automatically before sdk level 23
    }

    // Permission checks without a request
    public static boolean hasPermission(Activity act, String androidPermission) {
        // Never opens a dialog, so it is usable where a request would be unwanted.
        return android.os.Build.VERSION.SDK_INT < 23
                || act.checkCallingOrSelfPermission(androidPermission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Takes a Context rather than an Activity, so it works in services too, where no dialog can be
     * shown.
     */
    public static boolean hasCameraPermission(Context ctx) {
        return android.os.Build.VERSION.SDK_INT < 23
                || ctx.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCoarseLocationPermission(Context ctx) {
        return android.os.Build.VERSION.SDK_INT < 23
                || ctx.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Location switched on in the system settings: the master switch from API 28, before that the
     * GPS or the network provider.
     */
    public static boolean isLocationEnabled(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // From API 28 the single system switch decides. Earlier, either the GPS or the network
        // provider being on counts as enabled.
        if (android.os.Build.VERSION.SDK_INT >= 28)
            return lm.isLocationEnabled();
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Opens the system location settings when location is off, or always with
     * forceSettingsRequest; returns whether location was on.
     */
    public static boolean requestLocationSettings(Activity act, boolean forceSettingsRequest) {
        // The returned value is the state before the settings screen opens. A change the user
        // makes there is not reflected, so callers must check again after returning.
        boolean enabled = isLocationEnabled(act);
        if (!enabled || forceSettingsRequest)
            act.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return enabled;
    }

    /**
     * Same check-only pattern as hasCameraPermission, here for writing to external storage.
     */
    public static boolean hasWriteStoragePermission(Context ctx) {
        return android.os.Build.VERSION.SDK_INT < 23
                || ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
