/*
 * Immutable settings value serving as Prefs.Data, with DEFAULT holding false and null throughout.
 * equals and hashCode use only wifiEnabled, token, notify, sync and updatedAt, so settings that
 * differ only in darkMode, name, email or timeoutMillis compare equal.
 */
package app.settings;

import app.prefs.Prefs;
import com.google.android.gms.common.internal.Objects;

public final class Settings implements Prefs.Data {
  private final boolean wifiEnabled;
  private final boolean darkMode;
  private final String token;
  private final boolean notify;
  private final String name;
  private final String email;
  private final boolean sync;
  private final Long timeoutMillis;
  private final Long updatedAt;

  /**
   * All flags false and every string and number null, builder included.
   */
  public static final Settings DEFAULT =
    new Settings(false, false, null,
      false, null, null,  false, null, null, null);
  public final boolean equals(Object o) {
    if (o == this) return true;
    if (o instanceof Settings) {
      Settings other = (Settings) o;
      // Objects.equal compares with equals after boxing and treats two nulls as equal, so null
      // tokens on both sides match.
      return Objects.equal(this.wifiEnabled, other.wifiEnabled) && Objects.equal(this.token, other.token) && Objects.equal(this.notify, other.notify) && Objects.equal(this.sync, other.sync) && Objects.equal(this.updatedAt, other.updatedAt);
    } else {
      return false;
    }
  }

  public final int hashCode() {
    // The fields of equals alone, so equal objects hash alike.
    return Objects.hashCode(this.wifiEnabled, this.token, this.notify, this.sync, this.updatedAt);
  }


  Settings(boolean wifiEnabled, boolean darkMode, String token, boolean notify, String name, String email, boolean sync, Long timeoutMillis, Long updatedAt, SettingsBuilder builder) {
    this.wifiEnabled = wifiEnabled;
    this.darkMode = darkMode;
    this.token = token;
    this.notify = notify;

    this.name = name;
    this.email = email;
    this.sync = sync;
    this.timeoutMillis = timeoutMillis;
    this.updatedAt = updatedAt;
  }
}
