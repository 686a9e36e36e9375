// Stand-in for the Google Mobile Ads SDK, which can't be had here: a native ad and its image asset type.
package com.google.android.gms.ads.formats;

public class NativeAd {
    public abstract static class Image {
    }
}
