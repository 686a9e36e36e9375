// Stand-in for the Google Mobile Ads SDK, which can't be had here: its runtime, which would give the SDK's own resources; here there are none.
package runtime;

import android.content.res.Resources;

public final class AdRuntime {
    public interface ResourceProvider {
        Resources getResources();
    }

    public static ResourceProvider getResourceProvider() {
        return () -> null;
    }
}
