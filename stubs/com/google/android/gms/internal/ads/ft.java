// Stand-in for the Google Mobile Ads SDK, which can't be had here: a server-side configuration flag with its default value.
package com.google.android.gms.internal.ads;

public final class ft {
    private final Object defaultValue;

    ft(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object defaultValue() {
        return defaultValue;
    }
}
