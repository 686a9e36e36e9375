package ads.mediation;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

/** Listener notified of events from a mediation interstitial adapter. */
@Deprecated
public interface MediationInterstitialListener {

  void onAdLoaded(MediationInterstitialAdapter mediationAdapter);

  /** @deprecated Use onAdFailedToLoad(MediationInterstitialAdapter, c1.a_2) instead. */
  @Deprecated
  void onAdFailedToLoadWithCode(MediationInterstitialAdapter adapter, int errorCode);

  /**
   * Takes a c1.a_2 value where the deprecated method above takes an int code.
   */
  void onAdFailedToLoad(MediationInterstitialAdapter mediationAdapter, c1.a_2 errorCode);

  void onAdOpened(MediationInterstitialAdapter mediationAdapter);

  void onAdClosed(MediationInterstitialAdapter mediationAdapter);
}
