// Stand-in for the Google Mobile Ads SDK, which can't be had here: the controller of an ad's video (no video plays here).
package com.google.android.gms.ads;

public class VideoController {
}
