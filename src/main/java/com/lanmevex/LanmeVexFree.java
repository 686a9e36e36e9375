/*
 * Places an ad banner in the screen's ad layout when the base activity asks for ads.
 */
package com.lanmevex;

import android.widget.LinearLayout;

import ads.AdsHandler;

public class LanmeVexFree extends LanmeVex {

	AdsHandler adsHandler = null;
	
	@Override
	protected void initAds() {
		new AdBanner(this, (LinearLayout) findViewById(com.eclipsedroidfree.R.id.LLAds),
				"ca-app-pub-0000000000000000/0000000000", false,
				AdBanner.testDeviceId);

	}
}
