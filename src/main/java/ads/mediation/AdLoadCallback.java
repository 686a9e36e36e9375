package ads.mediation;

import c1.a_2;

/** Callback for loading a mediated ad. */
public interface AdLoadCallback<MediationAdT, MediationAdCallbackT> {
  /**
   * The type parameters appear in no method signature of this interface.
   */
  void onAdReady(a_2 error);
}
