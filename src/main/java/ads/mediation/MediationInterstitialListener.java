package ads.mediation;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

/** Listener notified of events from a mediation interstitial adapter. */
@Deprecated
public interface MediationInterstitialListener {

  void onAdLoaded(MediationInterstitialAdapter mediationAdapter);

  /** @deprecated Use onAdFailedToLoad(MediationInterstitialAdapter, AdError) instead. */
  @Deprecated
  void onAdFailedToLoadWithCode(MediationInterstitialAdapter adapter, int errorCode);

  /**
   * Takes an AdError value where the deprecated method above takes an int code.
   */
  void onAdFailedToLoad(MediationInterstitialAdapter mediationAdapter, com.google.android.gms.ads.AdError error);

  void onAdOpened(MediationInterstitialAdapter mediationAdapter);

  void onAdClosed(MediationInterstitialAdapter mediationAdapter);
}
