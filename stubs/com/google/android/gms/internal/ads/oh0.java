// Stand-in for the Google Mobile Ads SDK, which can't be had here: its logger.
package com.google.android.gms.internal.ads;

import android.util.Log;

public final class oh0 {
    public static void b(String message) {
        Log.w("Ads", message);
    }
}
