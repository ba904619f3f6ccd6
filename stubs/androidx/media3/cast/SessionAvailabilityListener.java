// Stand-in for androidx.media3.cast.SessionAvailabilityListener (media3-cast is not served at 1.5.1).
package androidx.media3.cast;

public interface SessionAvailabilityListener {
  void onCastSessionAvailable();

  void onCastSessionUnavailable();
}
