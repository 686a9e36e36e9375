// Stand-in for the Google Mobile Ads SDK, which can't be had here: its client singleton, which hands out the screen utility.
package client;

import com.google.android.gms.internal.ads.hh0;

public final class AdClient {
    private static final hh0 util = new hh0();

    public static hh0 getUtil() {
        return util;
    }
}
