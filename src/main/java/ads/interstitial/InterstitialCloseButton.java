/*
 * Builds the close control for an interstitial: a frame holding an image button, both of which
 * route clicks to the close handler. The icon comes from a style flag, and the padding and touch
 * area come from the spec. A flag-controlled duration fades the button in, and a second flag
 * attaches CloseButtonAnimationListener so taps are blocked during the fade. setCloseButtonHidden
 * changes visibility and stops any running fade when it hides the button.
 */
package ads.interstitial;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.internal.ads.hh0;
import com.google.android.gms.internal.ads.oh0;
import com.google.android.gms.internal.ads.pt;

public final class InterstitialCloseButton extends FrameLayout implements View.OnClickListener {
    private final InterstitialCloseHandler listener;
    private final ImageButton closeButton;

    public InterstitialCloseButton(Context context, CloseButtonSpec spec, InterstitialCloseHandler listener) {
        super(context);
        this.listener = listener;
        // The frame listens too, so a tap on it or on the inner button reaches onClick.
        this.setOnClickListener(this);
        ImageButton button = new ImageButton(context);
        this.closeButton = button;
        // Runs after closeButton is assigned, because setCloseButtonImage writes the icon into
        // that field.
        this.setCloseButtonImage();
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(this);
        int left = hh0.z(context, spec.paddingLeft);
        // Top padding is always zero, because the spec supplies only left, right and bottom
        // values.
        int top = hh0.z(context, 0);
        int right = hh0.z(context, spec.paddingRight);
        button.setPadding(left, top, right, hh0.z(context, spec.paddingBottom));
        button.setContentDescription("Interstitial close button");
        // The layout size includes the left, right and bottom padding, so the padding counts as
        // touch area.
        int width = hh0.z(context, spec.buttonSize + spec.paddingLeft + spec.paddingRight);
        int height = hh0.z(context, spec.buttonSize + spec.paddingBottom);
        this.addView(button, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        long duration = ((Long) client.AdConfig.getFlags().a(pt.b1)).longValue();
        // A duration of zero or less skips the fade, leaving the button fully opaque and enabled.
        if (duration <= 0L) {
            return;
        } else {
            CloseButtonAnimationListener animationListener = null;
            // Without this flag the listener stays null: the fade still runs, but the buttons
            // remain clickable throughout.
            if ((Boolean) client.AdConfig.getFlags().a(pt.c1)) {
                animationListener = new CloseButtonAnimationListener(this);
            }
            // Starting at alpha 0 keeps the button invisible until the fade raises it to 1 over
            // the duration.
            button.setAlpha(0.0F);
            button.animate().alpha(1.0F).setDuration(duration).setListener(animationListener);
        }
    }

    /**
     * Uses the platform dialog button drawable unless the SDK check passes, the style flag is
     * non-empty and not "default", and resources are available. In that case "white" or "black"
     * loads the matching bundled icon. Any other style, or a NotFoundException, leaves the
     * drawable null and falls back to the same platform drawable.
     */
    private final void setCloseButtonImage() {
        String style = (String) client.AdConfig.getFlags().a(pt.a1);
        if (platform.SdkLevel.isSupported()) {
            if (!TextUtils.isEmpty(style)) {
                if (!"default".equals(style)) {
                    Resources resources = runtime.AdRuntime.getResourceProvider().getResources();
                    if (resources != null) {
                        Drawable drawable = null;

                        try {
                            if ("white".equals(style)) {
                                drawable = resources.getDrawable(graphics.CloseButtonIcons.white);
                            } else {
                                if ("black".equals(style)) {
                                    drawable = resources.getDrawable(graphics.CloseButtonIcons.black);
                                }
                            }
                        } catch (Resources.NotFoundException e) {
                            oh0.b("Close button resource not found, falling back to default.");
                        }

                        if (drawable == null) {
                            this.closeButton.setImageResource(android.R.drawable.btn_dialog);
                        } else {
                            this.closeButton.setImageDrawable(drawable);
                            // Custom icons are centred without scaling inside the padded button.
                            this.closeButton.setScaleType(ImageView.ScaleType.CENTER);
                        }

                        return;
                    }

                    this.closeButton.setImageResource(android.R.drawable.btn_dialog);
                    return;
                }
            }
        }

        this.closeButton.setImageResource(android.R.drawable.btn_dialog);
    }

    /**
     * true hides the button with GONE, and false shows it with VISIBLE. Hiding cancels a
     * running fade, which fires onAnimationCancel and re-enables the buttons.
     */
    public final void setCloseButtonHidden(boolean hide) {
        if (hide) {
            this.closeButton.setVisibility(View.GONE);
            // The fade is cancelled only when the configured duration is positive, since a
            // non-positive duration starts no fade in the constructor.
            if ((Long) client.AdConfig.getFlags().a(pt.b1) > 0L) {
                this.closeButton.animate().cancel();
                this.closeButton.clearAnimation();
            }

        } else {
            this.closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets CloseButtonAnimationListener reach the private inner button so it can enable and
     * disable it.
     */
    static ImageButton getCloseButton(InterstitialCloseButton button) {
        return button.closeButton;
    }

    @Override
    public final void onClick(View view) {
        // The handler may be null, and then clicks are ignored.
        if (this.listener != null) {
            this.listener.onCloseClicked();
        }

    }
}
