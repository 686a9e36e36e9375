// Stand-in for the Google Mobile Ads SDK, which can't be had here: the layout spec of the interstitial close button, in dp.
package ads.interstitial;

public class CloseButtonSpec {
    public int paddingLeft;
    public int paddingRight;
    public int paddingBottom;
    public int buttonSize;
}
