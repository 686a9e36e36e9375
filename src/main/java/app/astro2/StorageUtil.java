/*
 * Decides for each path whether the app can open a file directly or needs a persisted document
 * grant, and carries that decision through the picker flow. getFileAccess and getFilePath use
 * isShared to sort paths into the app's own folders and shared storage. They then use
 * hasPersistablePermission, which turns each granted URI back into a path with getDocumentPath and
 * compares the two. The dialogs and pickers start the system chooser with startActivityForResult,
 * and takePersistablePermission takes the Intent such a picker returns. grantedUri and
 * persistedUri are static and shared, so each check overwrites what the last one found.
 */
package app.astro2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Access to the app's files: plain files before Android 10, from Android 10 on the Storage Access
 * Framework for shared storage outside the app's own folders. Access states: 3 readable, 2 present
 * but needs a grant, 0 missing.
 */
public class StorageUtil {
    public static String TAG = "StorageUtil";
    private static final String EXTERNAL_AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Folder the app asks a document-tree grant for on Android 10+.
     */
    public static String treePath = SystemUtils.defaultPath;
    /**
     * The tree last granted through the picker, and the grant found by the last check.
     */
    public static Uri persistedUri = null;
    public static Uri grantedUri = null;

    /**
     * Null, empty and missing paths return 0 before any grant check. A shared path gets 3 only
     * with a covering grant, and one of the app's own paths gets 3 when File.canRead allows it.
     */
    public static int getFileAccess(Context context, String path) {
        if (path == null || path.equals("") || !new File(path).exists()) {
            return 0;
        }
        if (isShared(context, path)) {
            return hasPersistablePermission(context, null, path) ? 3 : 2;
        }
        return new File(path).canRead() ? 3 : 2;
    }

    /**
     * True when a persisted grant is the given URI or covers the path (a tree holding it or the
     * document itself); the grant found is kept in grantedUri.
     */
    public static boolean hasPersistablePermission(Context context, Uri uri, String path) {
        // The absolute form lets a relative path compare like the paths that getDocumentPath
        // yields.
        String p = path == null ? null : new File(path).getAbsolutePath();
        // Only the first matching grant is kept; when nothing matches, grantedUri keeps its
        // previous value.
        for (UriPermission perm : context.getContentResolver().getPersistedUriPermissions()) {
            String granted = getDocumentPath(context, perm.getUri());
            // The "/" suffix stops a sibling folder from matching: a grant on /x/Docs covers
            // /x/Docs/a.csv but not /x/Docs2/a.csv.
            if (perm.getUri().equals(uri) || (p != null && (p.equals(granted) || p.startsWith(granted + "/")))) {
                grantedUri = perm.getUri();
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the grant of a picked document or tree across restarts; a tree becomes persistedUri.
     */
    public static void takePersistablePermission(Context context, Intent data) {
        Uri uri = data.getData();
        if (uri == null) {
            return;
        }
        try {
            // A SecurityException here is logged and not rethrown, and grantedUri is still set
            // below.
            context.getContentResolver().takePersistableUriPermission(uri,
                    data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        } catch (SecurityException e) {
            Log.d(TAG, "takePersistablePermission: " + uri, e);
        }
        grantedUri = uri;
        // A single document's URI updates only grantedUri; persistedUri is kept for folder trees.
        if (DocumentsContract.isTreeUri(uri)) {
            persistedUri = uri;
        }
    }

    /**
     * File path of a file:// URI or of an external-storage document or tree URI
     * ("primary:Documents/a.csv" gives <external storage>/Documents/a.csv); else the URI's path.
     */
    public static String getDocumentPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        String id = null;
        // Document URIs give their id through getDocumentId; a tree URI makes that throw, so
        // getTreeDocumentId is tried next.
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            try {
                id = DocumentsContract.getDocumentId(uri);
            } catch (Exception e) {
                try {
                    id = DocumentsContract.getTreeDocumentId(uri);
                } catch (Exception e2) {
                }
            }
        }
        if (id == null || !id.contains(":")) {
            return uri.getPath();
        }
        // A "raw:" id holds a full path after the prefix, so "raw:/storage/x/a.csv" gives
        // "/storage/x/a.csv".
        if (id.startsWith("raw:")) {
            return id.substring(4);
        }
        String volume = id.substring(0, id.indexOf(':'));
        // Volumes other than primary map to /storage/<volume>, so "1234-ABCD:a.csv" gives
        // "/storage/1234-ABCD/a.csv".
        String root = volume.equals("primary") ? Environment.getExternalStorageDirectory().getAbsolutePath()
                : "/storage/" + volume;
        return root + "/" + id.substring(id.indexOf(':') + 1);
    }

    /**
     * Copies a picked document into the app's storage folder (its data folder when that needs a
     * grant) and returns the copy's path.
     */
    public static String getLocalPath(Context context, Uri uri) {
        // The copy keeps the document's file name, and getFilePath moves it to the data folder
        // when storagePath is shared and has no grant.
        String path = getFilePath(context, SystemUtils.storagePath + FileUtils.fileNameOf(getDocumentPath(context, uri)));
        // A read failure is not reported here; the copy is written with whatever readText
        // returned.
        FileUtils.writeFile(readText(context, uri), path);
        return path;
    }

    /**
     * Where the app can write a file of that name: the path itself, or the app's data folder when
     * the path needs a grant.
     */
    public static String getFilePath(Context context, String path) {
        // For example, on Android 10 and later a shared /sdcard/X/a.csv without a grant becomes
        // <data folder>/a.csv, while a granted path or one of the app's own paths comes back
        // unchanged.
        return isShared(context, path) && !hasPersistablePermission(context, null, path) ? getDataDirectory(context) + "/" + FileUtils.fileNameOf(path) : path;
    }

    /**
     * Document URI of the shared data folder, where the pickers open.
     */
    public static Uri getAccessUri(Activity activity, int reqCode) {
        return toDocumentUri(getPublicFolder(activity));
    }

    /**
     * Shared folder of the app's files that other apps see (no trailing "/").
     */
    public static String getPublicFolder(Context context) {
        // Both branches end in "/" through folderName or defaultPath, and the substring removes
        // it.
        String folder = Build.VERSION.SDK_INT >= 29
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + SystemUtils.folderName
                : SystemUtils.defaultPath;
        return folder.substring(0, folder.length() - 1);
    }

    /**
     * The app's own data folder, which needs no grant (no trailing "/").
     */
    public static String getDataDirectory(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Falls back to internal files when getExternalFilesDir returns null because external
        // storage is unavailable.
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public static String readText(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads in 8 KB blocks until the stream ends, so the whole text is held in memory.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Any failure, including a null stream, is caught and logged, and the empty string is
            // returned.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.d(TAG, "readText: " + uri, e);
            return "";
        }
    }

    public static boolean writeText(Context context, String text, Uri uri) {
        // Mode "wt" truncates, so a shorter text leaves no old bytes at the end of the file.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            Log.d(TAG, "writeText: " + uri, e);
            return false;
        }
    }

    /**
     * Explains why a file is needed, then opens the document picker there with reqCode.
     */
    public static void showAccessDialog(final Activity activity, String title, String msg, final Uri initial, final int reqCode) {
        // The dialog cannot be cancelled, so it closes only through OK, which always opens the
        // picker.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> requestFile(activity, initial, reqCode))
                .show();
    }

    /**
     * Explains why the folder is needed, then opens the folder picker there with reqCode. The
     * message gets the app label, the folder and its name.
     */
    public static void showTreeRequestDialog(final Activity activity, int titleRes, int msgRes, final String path, final int reqCode) {
        new AlertDialog.Builder(activity).setTitle(titleRes).setCancelable(false)
                .setMessage(String.format(activity.getString(msgRes), SystemUtils.getAppLabel(activity), path, new File(path).getName()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> launchDirectoryPicker(activity, path, reqCode))
                .show();
    }

    public static void requestFile(Activity activity, Uri initial, int reqCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered, and CATEGORY_OPENABLE limits the list to documents that can be
        // opened as streams.
        intent.setType("*/*");
        startPicker(activity, intent, initial, reqCode);
    }

    public static void launchDirectoryPicker(Activity activity, String path, int reqCode) {
        startPicker(activity, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), toDocumentUri(path), reqCode);
    }

    private static void startPicker(Activity activity, Intent intent, Uri initial, int reqCode) {
        // The persistable flag is what lets takePersistablePermission keep the grant after the
        // picker returns.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        if (initial != null && !"content".equals(initial.getScheme())) {
            initial = toDocumentUri(initial.getPath());
        }
        if (initial != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial);
        }
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * Document URI of a path on the primary external storage; null for other paths.
     */
    private static Uri toDocumentUri(String path) {
        // With root "/storage/emulated/0/", the path "/storage/emulated/0/Documents/App/" gives
        // the id "primary:Documents/App".
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        if (path == null || !path.startsWith(root)) {
            return null;
        }
        String rel = path.substring(root.length());
        if (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        return DocumentsContract.buildDocumentUri(EXTERNAL_AUTHORITY, "primary:" + rel);
    }

    /**
     * From Android 10 on, a path outside the app's own folders (internal data, and its folder on
     * external storage) is reached only through a grant.
     */
    private static boolean isShared(Context context, String path) {
        String p = new File(path).getAbsolutePath();
        File ext = context.getExternalFilesDir(null);
        // Below Android 10 no path counts as shared. The parents of getFilesDir and of the
        // external files folder stand for the app's whole folder on each storage.
        return Build.VERSION.SDK_INT >= 29
                && !p.startsWith(context.getFilesDir().getParent() + "/")
                && (ext == null || !p.startsWith(ext.getParentFile().getAbsolutePath() + "/"));
    }
}
