/*
 * Holds a mediated native ad's assets and flags in private fields, most exposed through final
 * getters and setters that store and return references as given. Subclasses must implement
 * trackViews and may override the no-op handleClick, recordImpression and untrackView. Several
 * values have no setter and are read through non-final getters, so a subclass reports them by
 * overriding those getters; otherwise they keep their field defaults.
 */
package ads.mediation;

import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;

import java.util.List;
import java.util.Map;

/** Holds the assets of a mediated native ad. */
public abstract class NativeAdMapper {
    /**
     * Created with the mapper and returned by getExtras as the same instance, so extras are added
     * by mutating it; there is no setter.
     */
    private Bundle extras = new Bundle();
    private boolean hasVideoContent;
    /**
     * No setter; stays 0 unless a subclass overrides getMediaContentAspectRatio.
     */
    private float mediaContentAspectRatio;
    private boolean overrideImpressionRecording;
    /**
     * No setter and defaults to false; since getOverrideClickHandling is not final, a subclass
     * reports true by overriding it.
     */
    private boolean overrideClickHandling;

    /** The headline of the ad. */
    private String headline;
    /** The ad's images. */
    private List<NativeAd.Image> images;
    private String body;
    private NativeAd.Image icon;
    private String callToAction;
    private String advertiser;
    /**
     * Boxed so a rating can be absent: null until setStarRating is called, where a primitive would
     * read as 0.0.
     */
    private Double starRating;
    private String store;
    private String price;
    private VideoController videoController;

    /** The underlying mediated ad object. */
    private Object mediatedAd;

    private View mediaView;

    private View adChoicesContent;

    /**
     * Does nothing here, like recordImpression and untrackView; a subclass overrides it to act.
     */
    public void handleClick(View view) {}

    public void recordImpression() {}

    /**
     * The only abstract method, so every concrete mapper must supply view tracking; both maps key
     * views by String.
     */
    public abstract void trackViews(View containerView, Map<String, View> clickableAssetViews,
                                    Map<String, View> nonClickableAssetViews);

    public void untrackView(View view) {}

    public final View getMediaView() {
        return mediaView;
    }

    public final String getAdvertiser() {
        return advertiser;
    }

    public final String getBody() {
        return body;
    }

    public final String getCallToAction() {
        return callToAction;
    }

    public final boolean getHasVideoContent() {
        return hasVideoContent;
    }

    /**
     * Returns 0 whatever hasVideoContent holds; a subclass with video overrides this and
     * getCurrentTime.
     */
    public float getDuration() {
        return 0.0F;
    }

    public float getCurrentTime() {
        return 0.0F;
    }

    public float getMediaContentAspectRatio() {
        return mediaContentAspectRatio;
    }

    public final boolean getOverrideImpressionRecording() {
        return overrideImpressionRecording;
    }

    public boolean getOverrideClickHandling() {
        return overrideClickHandling;
    }

    public final Bundle getExtras() {
        return extras;
    }

    /** Returns the underlying, mediated ad object. */
    public final Object getMediatedAd() {
        return mediatedAd;
    }

    /** Gets the headline. */
    public final String getHeadline() {
        return headline;
    }

    public final NativeAd.Image getIcon() {
        return icon;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in the mapper.
     */
    public final List<NativeAd.Image> getImages() {
        return images;
    }

    public final VideoController getVideoController() {
        return videoController;
    }

    public View getAdChoicesContent() {
        return adChoicesContent;
    }

    public final String getPrice() {
        return price;
    }

    public final Double getStarRating() {
        return starRating;
    }

    public final String getStore() {
        return store;
    }

    public final void setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
    }

    public final void setBody(String body) {
        this.body = body;
    }

    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public final void setHasVideoContent(boolean hasVideoContent) {
        this.hasVideoContent = hasVideoContent;
    }

    /** Set the underlying, mediated ad object. */
    public final void setMediatedAd(Object mediatedAd) {
        this.mediatedAd = mediatedAd;
    }

    /** Set the headline. */
    public final void setHeadline(String headline) {
        this.headline = headline;
    }

    public final void setIcon(NativeAd.Image icon) {
        this.icon = icon;
    }

    /**
     * Keeps the caller's list reference without copying; null is stored as null.
     */
    public final void setImages(List<NativeAd.Image> images) {
        this.images = images;
    }

    public final void setVideoController(VideoController videoController) {
        this.videoController = videoController;
    }

    public final void setOverrideImpressionRecording(boolean overrideImpressionRecording) {
        this.overrideImpressionRecording = overrideImpressionRecording;
    }

    public final void setPrice(String price) {
        this.price = price;
    }

    public final void setStarRating(Double starRating) {
        this.starRating = starRating;
    }

    public final void setStore(String store) {
        this.store = store;
    }
}
