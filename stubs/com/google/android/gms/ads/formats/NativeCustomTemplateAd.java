// Stand-in for the Google Mobile Ads SDK, which can't be had here: a native custom-template ad.
package com.google.android.gms.ads.formats;

/**
 * Empty, unlike the SDK's interface, which gives text and image assets by name.
 */
public interface NativeCustomTemplateAd {
}
