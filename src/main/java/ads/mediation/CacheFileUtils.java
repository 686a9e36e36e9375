package ads.mediation;

import j1.m2_2;

public interface CacheFileUtils {
  /**
   * Returns j1.m2_2, a different type from the VideoController used by NativeAdMapper.
   */
  m2_2 getVideoController();
}
