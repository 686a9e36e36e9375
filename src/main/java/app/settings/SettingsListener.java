/*
 * Prefs observer notified with a SunMoonMath value on change, or on reset.
 */
package app.settings;

import app.astro2.SunMoonMath;
import app.prefs.Prefs;

public interface SettingsListener extends Prefs.Observer {
    void onChanged(SunMoonMath message);

    void onReset();
}
