// Stand-in for the Google Mobile Ads SDK, which can't be had here: a mediation adapter type.
package com.google.android.gms.ads.mediation;

/**
 * Empty, unlike the SDK's interface, which declares requestInterstitialAd and showInterstitial.
 */
public interface MediationInterstitialAdapter {
}
