/*
 * Disables both the close-button frame and its inner image button while their fade-in runs. It
 * re-enables them when the fade ends or is cancelled, so a tap during the fade does not close the
 * ad.
 */
package ads.interstitial;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class CloseButtonAnimationListener extends AnimatorListenerAdapter {
    final InterstitialCloseButton owner;

    /**
     * Both views send clicks to the close handler, so both are toggled together.
     */
    private final void setButtonsEnabled(boolean enabled) {
        this.owner.setEnabled(enabled);
        InterstitialCloseButton.getCloseButton(this.owner).setEnabled(enabled);
    }

    CloseButtonAnimationListener(InterstitialCloseButton button) {
        this.owner = button;
    }

    @Override
    public final void onAnimationCancel(Animator animation) {
        this.setButtonsEnabled(true);
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        this.setButtonsEnabled(true);
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        this.setButtonsEnabled(false);
    }
}
