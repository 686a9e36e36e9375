package ads.mediation;

import com.google.android.gms.ads.AdError;

/** Callback for loading a mediated ad. */
public interface AdLoadCallback<MediationAdT, MediationAdCallbackT> {
  /**
   * The type parameters appear in no method signature of this interface.
   */
  void onFailure(AdError error);
}
