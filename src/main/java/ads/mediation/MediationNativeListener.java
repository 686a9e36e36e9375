package ads.mediation;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;

/** Listener notified of events from a mediation native adapter. */
@Deprecated
public interface MediationNativeListener {

  /**
   * Plain load notice; onUnifiedAdLoaded also hands over a NativeAdMapper holding the assets.
   */
  void onAdLoaded(MediationNativeAdapter mediationAdapter);

  void onAdFailedToLoad(MediationNativeAdapter mediationAdapter, com.google.android.gms.ads.AdError error);

  void onAdOpened(MediationNativeAdapter mediationAdapter);

  void onAdClicked(MediationNativeAdapter mediationAdapter);

  void onCustomEvent(MediationNativeAdapter mediationAdapter, com.google.android.gms.ads.formats.NativeCustomTemplateAd ad, String extra);

  /**
   * @param mediationAdapter The adapter of the ad that has been loaded
   * @param nativeAdMapper Implementation of NativeAdMapper.
   */
  void onUnifiedAdLoaded(MediationNativeAdapter mediationAdapter, NativeAdMapper nativeAdMapper);

  /**
   * Takes the same com.google.android.gms.ads.formats.NativeCustomTemplateAd type that onCustomEvent also takes.
   */
  void onAdImpression(MediationNativeAdapter mediationAdapter, com.google.android.gms.ads.formats.NativeCustomTemplateAd ad);

  void onAdClosed(MediationNativeAdapter mediationAdapter);
}
