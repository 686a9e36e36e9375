package ads.mediation;

import java.util.Map;

/** Methods common to the native ad templates. */
@Deprecated
public interface NativeMediationInfo extends n1.e_2 {
  @Deprecated
  f1.e_2 getAdChoicesContent();

  /**
   * Raw Map, so callers get no key or value types from it.
   */
  Map getExtras();

  q1.d_2 getVideoController();

  boolean getOverrideImpressionRecording();

  boolean getOverrideClickHandling();
}
