/*
 * Reads and writes the relay's own preferences file, with every setter committing asynchronously
 * through apply. load rebuilds a LivePairing only when both host and token are stored.
 */
package app.dranera.android;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.annotation.Nullable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The live relay's settings in SharedPreferences: its pairing, whether it runs, and the apps whose notifications are mirrored. */
public final class LiveStore {
  private final SharedPreferences prefs;

  public LiveStore(Context context) {
    // This file is separate from the file bridge's pairing file, and each store clears only its
    // own keys.
    prefs = context.getSharedPreferences("live", Context.MODE_PRIVATE);
  }

  public boolean getEnabled() {
    return prefs.getBoolean("enabled", false);
  }

  public void setEnabled(boolean enabled) {
    prefs.edit().putBoolean("enabled", enabled).apply();
  }

  /** Mirroring is on while at least one app is allowed. */
  public boolean getNotifications() {
    return !getAllowedApps().isEmpty();
  }

  public Set<String> getAllowedApps() {
    // The set from getStringSet must not be modified, so a copy is returned that callers may
    // change freely.
    return new HashSet<>(prefs.getStringSet("allowedApps", Collections.emptySet()));
  }

  public void setAllowedApps(Set<String> apps) {
    // Stores a copy, so later changes to the caller's set do not alter what was written.
    prefs.edit().putStringSet("allowedApps", new HashSet<>(apps)).apply();
  }

  @Nullable
  public LivePairing load() {
    String host = prefs.getString("host", null);
    String token = prefs.getString("token", null);
    // Host and token decide whether a pairing exists; the port comes back as save wrote it.
    if (host == null || token == null) return null;
    return new LivePairing(host, prefs.getInt("port", 0), token);
  }

  public void save(LivePairing pairing) {
    prefs.edit().putString("host", pairing.getHost()).putInt("port", pairing.getPort()).putString("token", pairing.getToken()).apply();
  }

  /** Forgets the pairing; the relay's switch and the chosen apps stay. */
  public void clear() {
    prefs.edit().remove("host").remove("port").remove("token").apply();
  }
}
