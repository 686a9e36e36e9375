package ads.mediation;

import com.google.android.gms.ads.mediation.MediationNativeAdapter;

/** Listener notified of events from a mediation native adapter. */
@Deprecated
public interface MediationNativeListener {

  /**
   * Plain load notice; onUnifiedAdLoaded also hands over a NativeAdMapper holding the assets.
   */
  void onAdLoaded(MediationNativeAdapter mediationAdapter);

  void onAdFailedToLoad(MediationNativeAdapter mediationAdapter, c1.a_2 error);

  void onAdOpened(MediationNativeAdapter mediationAdapter);

  void onAdClicked(MediationNativeAdapter mediationAdapter);

  void onCustomEvent(MediationNativeAdapter mediationAdapter, f1.f_2 event, String extra);

  /**
   * @param mediationAdapter The adapter of the ad that has been loaded
   * @param nativeAdMapper Implementation of NativeAdMapper.
   */
  void onUnifiedAdLoaded(MediationNativeAdapter mediationAdapter, NativeAdMapper nativeAdMapper);

  /**
   * Takes the same f1.f_2 type that onCustomEvent passes as its event.
   */
  void onAdImpression(MediationNativeAdapter mediationAdapter, f1.f_2 type);

  void onAdClosed(MediationNativeAdapter mediationAdapter);
}
