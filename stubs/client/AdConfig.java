// Stand-in for the Google Mobile Ads SDK, which can't be had here: its flag reader; with no ad server every flag keeps its default value.
package client;

import com.google.android.gms.internal.ads.ft;

public final class AdConfig {
    public interface FlagReader {
        Object a(ft flag);
    }

    private static final FlagReader flags = ft::defaultValue;

    public static FlagReader getFlags() {
        return flags;
    }
}
