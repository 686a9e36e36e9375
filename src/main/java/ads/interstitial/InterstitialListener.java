/*
 * Lifecycle callbacks an interstitial ad reports to its host, including failures and error codes.
 */
package ads.interstitial;

public interface InterstitialListener {

    void onAdShown();

    void onAdDismissed();

    void onAdLeftApplication();

    void onAdFailed();

    void onAdOpened();

    void onErrorCode(int errorCode);
}
