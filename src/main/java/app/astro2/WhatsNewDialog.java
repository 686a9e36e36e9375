/*
 * Shows a one-time "what's new" dialog after an app update, remembering the last version it was
 * shown for under the "WhatsNewSince" preference; the resource-ID variant looks up its message and
 * delegates to the string variant.
 */
package app.astro2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

public class WhatsNewDialog {

	public static void showWhatsNew(final Activity main, final int translateTitleID, final String whatsNewMsg,
			final String appSettingsName, final int showChangeLog) {
		try {
			final PackageInfo packageInfo = main.getPackageManager().getPackageInfo(main.getPackageName(), 0);

			final SharedPreferences settings = main.getSharedPreferences(appSettingsName,
					Context.MODE_MULTI_PROCESS);

			// The dialog appears only when the installed version code is above the stored one, the
			// stored one is below showChangeLog, and the message is not blank; e.g. stored 0,
			// version 12, showChangeLog 12 shows it and stores 12, so the next launch skips it.
			if (packageInfo.versionCode > settings.getInt("WhatsNewSince", 0)
					&& settings.getInt("WhatsNewSince", 0) < showChangeLog
					&& !whatsNewMsg.trim().equals("")) {
				final SpannableString message = new SpannableString(whatsNewMsg);
				Linkify.addLinks(message, Linkify.WEB_URLS);

				TextView messageView = new TextView(main);
				messageView.setText(message);
				new AlertDialog.Builder(main).setTitle(translateTitleID).setView(messageView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton) {
						
					}
				}).setCancelable(true).show();

				// Lets the user tap the URLs that Linkify marked in the text view.
				messageView.setMovementMethod(LinkMovementMethod.getInstance()); // required

				final SharedPreferences.Editor editor = settings.edit();
				editor.putInt("WhatsNewSince", packageInfo.versionCode);
				editor.commit();
			}
		} catch (final Exception e) {
			// Any failure, such as a missing package entry, is printed and no dialog is shown.
			e.printStackTrace();
		}

	}

	public static void showWhatsNewResId(final Activity main, final int translateTitleID, final int whatsNewMsgResID,
			final String appSettingsName, final int showChangeLog) {
		
		String msg = main.getString(whatsNewMsgResID);
		showWhatsNew(main,translateTitleID, msg, appSettingsName, showChangeLog);
	}

}
