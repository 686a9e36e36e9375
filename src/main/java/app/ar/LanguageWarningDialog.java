/*
 * Shows user-facing storage and permission notices. showAndroidQWarning shows a storage notice on
 * API 29 and later when the given path exists, using the static isDialogShowing flag to keep a
 * single copy open and a shared-preferences flag to honour "don't show again". showUriDialog
 * formats a message around a document path and passes it to StorageUtil. buildPermissionMessage
 * lists each permission's grant state and swaps raw permission names for readable labels.
 */
package app.ar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.CheckBox;

import java.io.File;

import app.astro2.PermissionUtils;
import app.astro2.StorageUtil;
import app.astro2.SystemUtils;
import com.eclipsedroidfree.R;

public class LanguageWarningDialog extends PermissionUtils {





    /**
     * Name of the preferences file holding the "don't show again" flag.
     */
    public static String PREF_NAME = "showAndroidQLamento";
    public static void showAndroidQWarning(final Context context, String storage, String accessInAndroidQ, final Handler accept) {

        final SharedPreferences pr = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Nothing is shown below API 29 or when the storage path does not exist.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File sd = new File(storage);
            if(sd.exists()) {
                // isDialogShowing is cleared when the dialog goes, by OK, the back key or a touch
                // outside it.
                if(!isDialogShowing && !pr.getBoolean("DontShowAndroidQLamento", false)) {
                    isDialogShowing = true;
                    final CheckBox cb = new CheckBox(context);
                    cb.setText(R.string.dont_show_again);

                    String appLabel = SystemUtils.getAppLabel(context);
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle(R.string.storage_access_title);
                    // The message format takes four arguments in order: app label, storage path,
                    // the Q access text, and the app label again.
                    b.setMessage(String.format(context.getString(R.string.android_q_storage_message), appLabel, storage, accessInAndroidQ, appLabel))
                            .setView(cb)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences.Editor ed = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
                                    boolean save = cb.isChecked();
                                    ed.putBoolean("DontShowAndroidQLamento", save); // Storing boolean - true/false
                                    // commit writes synchronously, so the flag is stored before
                                    // the handler is invoked.
                                    ed.commit();
                                    isDialogShowing = false;
                                    if(accept != null) {
                                        Message m = new Message();
                                        m.what = 1;
                                        // dispatchMessage handles the message immediately on the
                                        // calling thread instead of queuing it, so the caller's
                                        // handler runs before onClick returns, with what set to 1.
                                        accept.dispatchMessage(m);
                                    }
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialog) {
                                    isDialogShowing = false;
                                }
                            }).show();
                }
            }

        }
    }




    public static void showUriDialog(Activity context, int messageId, Uri uri, String fileName, int requestCode) {
        String appLabel = SystemUtils.getAppLabel(context);
        // The message resource takes the app label, the document path resolved from the Uri, and
        // the file name, in that order.
        StorageUtil.showAccessDialog(context, context.getString(R.string.storage_access_title), String.format(context.getString(messageId), appLabel, StorageUtil.getDocumentPath(context, uri), fileName), uri, requestCode);
    }

        public static String buildPermissionMessage(Activity context, String []permissions, boolean includeGrantedPermissions) {
        // Runtime permissions exist only from API 23; earlier versions get an empty string.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String message = "";
            // Counts every line added, so with includeGrantedPermissions set it also counts
            // granted ones, and the total picks the singular or plural heading.
            int neededPermissionCount = 0;
            for (String permission : permissions) {
                if (!hasPermission(context, permission)) {
                    if (!message.equals(""))
                        message += "\n";
                    message += permission + " " + context.getString(R.string.permission_not_granted);
                    neededPermissionCount++;
                } else if (includeGrantedPermissions) {
                    if (!message.equals(""))
                        message += "\n";
                    message += permission + " " + context.getString(R.string.permission_granted);
                    neededPermissionCount++;
                }

            }

            // For example, a single missing CAMERA gives the permission_needed text, a space,
            // "android.permission.CAMERA", a space and the not-granted text before the
            // substitutions below. Two or more lines get the plural heading, a colon and a
            // newline. With no permissions the message stays empty and gets no heading.
            if(neededPermissionCount == 1)
                message = context.getString(R.string.permission_needed) + " " + message;
            else if(neededPermissionCount > 1)
                message = context.getString(R.string.permissions_needed) + ":\n" + message;



            // replaceAll treats each permission name as a regular expression whose dots match any
            // character; the full names still match themselves.
            message = message.replaceAll(Manifest.permission.ACCESS_COARSE_LOCATION, context.getString(R.string.permission_location));
            message = message.replaceAll(Manifest.permission.ACCESS_FINE_LOCATION, context.getString(R.string.permission_location));
            message = message.replaceAll(Manifest.permission.CAMERA, context.getString(R.string.permission_camera));
            message = message.replaceAll(Manifest.permission.READ_CALENDAR, context.getString(R.string.permission_calendar));
            message = message.replaceAll(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getString(R.string.permission_storage));
            message = message.replaceAll(Manifest.permission.READ_EXTERNAL_STORAGE, context.getString(R.string.permission_storage));
            message = message.replaceAll(Manifest.permission.READ_EXTERNAL_STORAGE, context.getString(R.string.permission_location));
            // Strips the prefix from any permission that has no readable label.
            message = message.replaceAll("android.permission.", "");

            Log.d(logTag, message);
            return message;
        }
        return "";
    }
    /**
     * Shared by every call regardless of context; it is set when the warning opens and cleared by
     * OK or dismissal.
     */
    public static boolean isDialogShowing;
    }
