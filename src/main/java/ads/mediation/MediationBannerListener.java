package ads.mediation;

import com.google.android.gms.ads.mediation.MediationBannerAdapter;

/** Listener notified of events from a mediation banner adapter. */
@Deprecated
public interface MediationBannerListener {

  void onAdLoaded(MediationBannerAdapter mediationAdapter);

  /**
   * Failure arrives as a com.google.android.gms.ads.AdError value, not as an int code like the older interstitial callback.
   */
  void onAdFailedToLoad(MediationBannerAdapter mediationAdapter, com.google.android.gms.ads.AdError error);

  void onAdClicked(MediationBannerAdapter mediationAdapter);

  void onAdOpened(MediationBannerAdapter mediationAdapter);

  void onAdClosed(MediationBannerAdapter mediationAdapter);

  /**
   * @param mediationAdapter Adapter sending the event.
   * @param event Name of the event.
   * @param data Extra data.
   */
  void onCustomEvent(MediationBannerAdapter mediationAdapter, String event, String data);
}
