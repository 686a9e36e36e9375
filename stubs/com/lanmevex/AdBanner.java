package com.lanmevex;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the banner of the ad service (its SDK is not part of this build). It fetches
 * nothing: it puts a plain "Ad" placeholder into the given container.
 */
public class AdBanner {
	public static String testDeviceId = "";

	public AdBanner(Activity activity, LinearLayout container, String adUnitId, boolean testAds, String testDevice) {
		TextView placeholder = new TextView(activity);
		placeholder.setText("Ad");
		placeholder.setGravity(Gravity.CENTER);
		container.addView(placeholder);
	}
}
