/*
 * Gathers device helpers used across the app and owns the global storage state. chooseStoragePath
 * tests candidate folders with canWriteTo, which writes and then deletes a test file through
 * FileUtils. It stores the first writable folder in storagePath and sets pathChecked. showProgress
 * and dismissProgress share the single progressDialog field, so a new dialog appears only after
 * the old one is dismissed. Launching by name runs findActivityInfo and then launchActivity. The
 * remaining methods are independent wrappers around the window, input and package managers.
 */
package app.astro2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Static helpers for screen, keyboard, storage and launching; progress, path and busy state live
 * in static fields shared by every caller.
 */
public class SystemUtils extends FileUtils {
	/**
	 * folderName starts and ends with "/", so it can be appended directly to a folder path and
	 * defaultPath ends with a separator.
	 */
	public static String TAG = "SystemUtils", folderName = "/.com.example/";

	/**
	 * Needs only the window manager, so any Context works.
	 */
	public static int getScreenMinDimension(final Context context) {
		// returns minimum screen dimension in pixels
		final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// getMetrics on the default display reports the area available to apps, which can leave
		// out system bars, so the value can be smaller than the panel.
		final Display display = wm.getDefaultDisplay();
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Taking the smaller side gives the same value in portrait and landscape; for example,
		// 1080x1920 gives 1080 either way.
		final int minDisplaySize = Math.min(metrics.widthPixels, metrics.heightPixels);
		return minDisplaySize;
	}

	public static void hideKeyboard(final Activity activity) {
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			try {
				// getCurrentFocus() returns null when no view has focus; the catch swallows that
				// and any other failure, and the window-level hide below still runs.
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception ignore) {
			}
		}
		try {
			// This runs independently of the direct hide above, so the keyboard is also kept
			// hidden when the window next gains focus.
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (final Exception e1) {
		}
	}

	public static String getAppLabel(final Context context) {
		// returns the current app name as per manifest
		final ApplicationInfo applicationInfo = context.getApplicationInfo();
		final int stringId = applicationInfo.labelRes;
		// A labelRes of 0 means the manifest label is a literal string, so nonLocalizedLabel is
		// read instead of a resource.
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	public static boolean isBetaBuild(final Context context) {
		// does the current build have "beta" or "debug" in the version label
		try {
			PackageManager manager = context.getPackageManager();
			// Matching is case-insensitive, so "1.2-Beta" and "2.0 DEBUG" both count; a missing
			// package or null versionName falls into the catch and gives false.
			if ((manager.getPackageInfo(context.getPackageName(), 0).versionName.toLowerCase().contains("beta"))
					|| (manager.getPackageInfo(context.getPackageName(), 0).versionName.toLowerCase().contains("debug")))
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * requirePrivacy changes only the first candidate; the later fallbacks are the same either
	 * way.
	 */
	public static boolean chooseStoragePath(final Context context, final boolean requirePrivacy) {
		// pick most suitable externally accessible (depending on Android version & security
		// policies) storage, if requirePrivacy==true then try the private files dir on external storage first,
		// if requirePrivacy==false then try public external first

		String tryStoragePath = SystemUtils.defaultPath;

		// With requirePrivacy the app-specific external dir is tried first; otherwise it is the
		// public default path under the external storage root.
		if (requirePrivacy)
			tryStoragePath = context.getExternalFilesDir("").getAbsolutePath() + "/";

		// Fallback order is the first candidate, then public Documents, then the app-specific
		// external dir, then internal files. Each test writes and then deletes a file.
		if (canWriteTo(context, tryStoragePath, false)) {
			// Public external is available, storage path remains default
			// e.g. /storage/emulated/0/.com.example/
			storagePath = tryStoragePath;
			Log.d(TAG, "checkSD Public external " + storagePath + "  verified: " + false);

		} else {
			// Try to write to the public SD Card directory standard documents folder
			tryStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Documents" + folderName;
			tryStoragePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()
					+ folderName;

			if (canWriteTo(context, tryStoragePath, false)) {
				// storagePath = /storage/emulated/0/Documents/.com.example/
				// NOTE: These files are still visible to other APPs
				storagePath = tryStoragePath;
				Log.d(TAG, "checkSD Public external documents " + storagePath + "  verified: " + false);

			} else {
				// Failed to write to public external SD Card directories
				tryStoragePath = context.getExternalFilesDir("").getAbsolutePath() + "/";
				if (canWriteTo(context, tryStoragePath, false)) {
					// NOTE: These files are hidden from other APPs
					storagePath = tryStoragePath;
					Log.d(TAG, "checkSD Private external " + storagePath + "  verified: " + false);

				} else {
					// Last resort fallback to using the internal directories
					storagePath = context.getFilesDir().getPath().toString() + "/";

					// NOTE: These files are also hidden from other APPs
					Log.d(TAG,
							"checkSD Private internal " + storagePath + "  verified: "
									+ canWriteTo(context, storagePath, false));
				}
			}
		}

		// These flags are set on every branch, including the internal fallback.
		pathChecked = true;
		busy = false;
		return false;
	}

	/**
	 * A missing trailing "/" is added, so "/x/y" and "/x/y/" both test "/x/y/test.storage.csv".
	 */
	public static boolean canWriteTo(final Context context, String tryStoragePath, final boolean debugToast) {
		// verify write access to a path by writing and deleting a test file
		if (!tryStoragePath.endsWith("/"))
			tryStoragePath += "/";

		// Try to write a new test file
		String testfile = tryStoragePath + "test.storage.csv";
		// Camera and picture folders get a .jpg test name instead of .csv; both checks ignore
		// case.
		if (tryStoragePath.toUpperCase().contains("DCIM") || tryStoragePath.toLowerCase().contains("picture")
				|| tryStoragePath.toLowerCase().contains("camera")) {
			// If this is the phone camera roll directory, use an image file name
			// rather than a csv
			testfile = tryStoragePath + "test.storage.jpg";
		}

		// The answer depends only on the write; the delete result is not checked, so a leftover
		// test file does not change it.
		final boolean isOk = writeFileUtf8("Testfile, delete this file.", testfile, debugToast);
		// Only a successful write is logged; a failed one returns false without a log line.
		if (isOk) {
			// verified write access to the path, so delete the test file
			Log.d(TAG, "checkWriteAccess: " + tryStoragePath + "  verified: " + isOk);
			deleteFile(testfile);
		}

		return isOk;

	}

	public static void lockLandscapeOnTelevision(Activity act) {
		// Only television devices are forced to landscape.
		if (SystemUtils.isTelevisionMode(act))
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public static void applyDefaultActionBarStyle(Activity act) {
		// Every caller gets the same fixed bar colour, applied through styleActionBar.
		styleActionBar(act, 0xFF293D53);
	}

	@SuppressLint("NewApi")
	public static void styleActionBar(final Activity activity, final int actionBarColor) {
		try {

			// getActionBar() returns null when the theme has no action bar; the resulting
			// exception is caught and only printed.
			final ActionBar actionBar = activity.getActionBar();
			final ColorDrawable colorDrawable = new ColorDrawable(actionBarColor);
			actionBar.setBackgroundDrawable(colorDrawable);
			
			// With a single argument, setDisplayOptions replaces all options, so only home and
			// title remain and options such as home-as-up are switched off.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | 
										ActionBar.DISPLAY_SHOW_TITLE);
			
			// Lookup order is activity logo, activity icon, app logo, then app icon; the first
			// non-null one is used.
			Drawable logoImg = null;

			// These lookups can throw NameNotFoundException. The outer catch then leaves the icon
			// unchanged, while the colour and display options set above stay in effect.
			logoImg = activity.getPackageManager().getActivityLogo(activity.getComponentName());

			if (logoImg == null)
				logoImg = activity.getPackageManager().getActivityIcon(activity.getComponentName());

			if (logoImg == null)
				logoImg = activity.getPackageManager().getApplicationLogo(activity.getApplicationInfo());

			if (logoImg == null)
				logoImg = activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo());
			
			if (logoImg != null)
				activity.getActionBar().setIcon(logoImg);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public static boolean canHandleIntent(final Context context, String intentToCheck) {
		PackageManager manager = context.getPackageManager();
		Intent intent = new Intent(intentToCheck);
		List<ResolveInfo> activities = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// MATCH_DEFAULT_ONLY limits the results to activities that accept CATEGORY_DEFAULT, which
		// is what an implicit start would resolve to.
		return activities.size() > 0;
	}

	public static void showProgress(final Context context, final String message) {
		// Only one dialog is kept, so a call while one exists is ignored. If show() throws, the
		// field stays set and later calls do nothing until dismissProgress.
		if ((progressDialog == null) && (context != null)) {
			try {
				// The dialog is tied to this context. If that activity ends without
				// dismissProgress, the field still holds the old dialog and blocks new ones.
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(message);
				progressDialog.show();
			} catch (final WindowManager.BadTokenException e) {
				e.printStackTrace();
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void dismissProgress() {
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (final Exception e) {

		}
		// Clearing the field allows a new dialog, also when dismiss() threw.
		progressDialog = null;
	}

	public static void openUrl(final Context context, final String url) {
		// Uri.parse does not check the text, so an unusable URL shows up only as a start failure
		// below.
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			// A failure to start, such as no app handling the URL, is printed and otherwise
			// ignored.
			context.startActivity(intent);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static void showKeyboard(final Activity activity, final View view) {
		final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The view must hold focus before showSoftInput, or the request has no target.
			view.requestFocus();
			// SHOW_IMPLICIT marks the request as not coming directly from the user, so the system
			// may decline it.
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@SuppressWarnings("deprecation")
	public static ActivityInfo findActivityInfo(final String appToFind, final Context context) {

		final PackageManager packageManager = context.getPackageManager();
		// ACTION_MAIN with CATEGORY_LAUNCHER lists the activities that a home screen shows.
		final Intent i = new Intent(Intent.ACTION_MAIN, null);

		i.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(i, 0);

		// There are three passes over launcher activities: exact label, then label ignoring case,
		// then class name containing the text. Each pass stops at its first hit and leaves
		// foundAppNo on it, so found is only ever 0 or 1.
		int foundAppNo = -1;
		int found = 0;
		do {
			foundAppNo++;
			final ResolveInfo ri = availableActivities.get(foundAppNo);
			if (ri.loadLabel(packageManager).equals(appToFind))
				found++;
		} while ((foundAppNo < availableActivities.size() - 1) && (found <= 0));

		if (found == 0) {
			// try ignoring case
			foundAppNo = -1;
			do {
				foundAppNo++;
				final ResolveInfo ri = availableActivities.get(foundAppNo);
				// Both sides are lowered with the default locale, so "Maps" matches "maps".
				if (ri.loadLabel(packageManager).toString().toLowerCase().equals(appToFind.toLowerCase())) {
					found++;
				}
			} while ((foundAppNo < availableActivities.size() - 1) && (found <= 0));
		}

		if (found == 0) {
			// try whether the activity class name contains the searched name
			foundAppNo = -1;
			do {
				foundAppNo++;
				final ResolveInfo ri = availableActivities.get(foundAppNo);
				// activityInfo.name is the fully qualified class name, so a search for "camera"
				// matches any class whose name contains that word.
				if (ri.activityInfo.name.toLowerCase().contains(appToFind.toLowerCase()))
					found++;
			} while ((foundAppNo < availableActivities.size() - 1) && (found <= 0));
		}

		if (found > 0) {
			// foundAppNo still points at the hit from whichever pass matched.
			final ResolveInfo ri = availableActivities.get(foundAppNo);

			return ri.activityInfo;
		}

		return null;
	}

	public static boolean launchAppByName(final String appName, final Context context) {
		// Returns false only when all three passes miss; the start itself is not wrapped in a try,
		// so a failure there reaches the caller.
		final ActivityInfo ai = SystemUtils.findActivityInfo(appName, context);
		if (ai != null) {
			launchActivity(ai, context);
			return true;
		} else
			// Activity with name appName not found
			return false;
	}

	public static void launchActivity(final ActivityInfo ai, final Context context) {

		final Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK lets a non-Activity context start it; RESET_TASK_IF_NEEDED brings an existing
		// task to its launch state, as a launcher tap would.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		// The component is set from the found package and class, so the intent is explicit and
		// needs no resolution.
		i.setComponent(new ComponentName(ai.applicationInfo.packageName, ai.name));
		context.startActivity(i);
	}

	public static boolean isTelevisionMode(final Context context) {
		// television UI mode on
		final Configuration configuration = context.getResources().getConfiguration();
		// The mask keeps only the UI type bits and drops the night-mode bits.
		return ((configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION);
	}

	public static void showOptionalMenuIcons(final Menu menu) {
		// setOptionalIconsVisible is not public API, so it is reached by reflection and only on a
		// MenuBuilder. Any failure is logged at debug level and the icons stay hidden.
		if ((menu != null) && (menu.getClass().getSimpleName().equals("MenuBuilder")))
			try {
				// getDeclaredMethod finds only methods declared on the menu's own class, not
				// inherited ones.
				final Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
				// setAccessible lifts the access check so that a non-public method can be invoked.
				m.setAccessible(true);
				m.invoke(menu, true);
			} catch (final NoSuchMethodException e) {
				Log.d(TAG, "onMenuOpened", e);
			} catch (final Exception e) {
				Log.d(TAG, "onMenuOpened", e);
			}

	}

	public static double getDensity(final Context context) {
		// This is the scale over a 160 dpi baseline; for example, 320 dpi gives 2.0.
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Shared by showProgress and dismissProgress; a non-null value means a dialog counts as open.
	 */
	public static ProgressDialog progressDialog = null;
	/**
	 * This class only ever sets it to false, in chooseStoragePath.
	 */
	public static boolean busy=false;
	/**
	 * Set to true once chooseStoragePath has assigned storagePath.
	 */
	public static boolean pathChecked = false;
	/**
	 * Evaluated once when the class loads, from the external storage root at that moment.
	 */
	public static String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + folderName;
	/**
	 * Static fields initialise in textual order, so this must stay after defaultPath, which must
	 * stay after folderName.
	 */
	public static String storagePath = SystemUtils.defaultPath;

}
