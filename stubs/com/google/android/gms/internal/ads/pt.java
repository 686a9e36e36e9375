// Stand-in for the Google Mobile Ads SDK, which can't be had here: the close-button flags (style, fade duration in ms, listener during the fade).
package com.google.android.gms.internal.ads;

public final class pt {
    public static final ft a1 = new ft("default");
    public static final ft b1 = new ft(0L);
    public static final ft c1 = new ft(Boolean.FALSE);
}
