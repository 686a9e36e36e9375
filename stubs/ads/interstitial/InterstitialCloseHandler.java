// Stand-in for the Google Mobile Ads SDK, which can't be had here: the ad overlay that owns the close button.
package ads.interstitial;

public interface InterstitialCloseHandler {
    void onCloseClicked();
}
