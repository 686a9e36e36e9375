// Stand-in for Google Play services' availability check (play-services-basement has only the
// Light form): the Google Maps stand-in in com.google.android.gms.maps needs no Play services
// app, so the check answers ConnectionResult.SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores the context; Google Play services' own check reads the Play services installed on
     * the device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
