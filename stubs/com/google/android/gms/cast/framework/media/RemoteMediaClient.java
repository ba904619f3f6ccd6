// Stand-in for com.google.android.gms.cast.framework.media.RemoteMediaClient (play-services-cast-framework
// needs Google Play services and a Cast receiver device, neither of which exists here). It is a stand-in
// receiver as well as the sender's client of it: it keeps the queue it is loaded with (the items travel as
// the JSON of a LOAD message), the current item, play state and position, the active tracks and mute,
// and answers with them as a MediaStatus. Status changes reach the callbacks on the main thread, later,
// as the receiver's messages do.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.annotation.Nullable;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteMediaClient {
  public abstract static class Callback {
    public void onStatusUpdated() {}

    public void onMetadataUpdated() {}
  }

  private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final List<MediaQueueItem> queue = new ArrayList<>();
  private int nextItemId = 1;
  private int currentItemId = MediaQueueItem.INVALID_ITEM_ID;
  private long mediaSessionId;
  private int playerState = MediaStatus.PLAYER_STATE_IDLE;
  private long positionMs;
  private long positionRealtimeMs;
  private long[] activeTrackIds = new long[0];
  private boolean mute;

  public void registerCallback(Callback callback) {
    callbacks.add(callback);
  }

  public void unregisterCallback(Callback callback) {
    callbacks.remove(callback);
  }

  /** Loads a queue on the receiver, which starts to play startIndex at playPosition. */
  public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, long playPosition,
      @Nullable JSONObject customData) {
    // repeatMode and customData are ignored, so no status ever carries a repeat mode, where a real
    // receiver keeps the one it is loaded with.
    queue.clear();
    for (MediaQueueItem item : items) {
      try {
        queue.add(new MediaQueueItem.Builder(item.toJson()).setItemId(nextItemId++).build());
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
    }
    mediaSessionId++;
    MediaQueueItem current = queue.get(Math.max(0, startIndex));
    currentItemId = current.getItemId();
    activeTrackIds = current.getActiveTrackIds() != null ? current.getActiveTrackIds() : new long[0];
    setPosition(playPosition);
    playerState = MediaStatus.PLAYER_STATE_PLAYING;
    // The getters show the new state at once and only the callbacks wait; the real client's
    // getters change only when the receiver's status arrives.
    notifyCallbacks(true);
  }

  /** Removes the items of these ids; the next one plays when the current one goes; none left ends the session. */
  public void queueRemoveItems(int[] itemIdsToRemove, @Nullable JSONObject customData) {
    int currentIndex = indexOf(currentItemId);
    for (int itemId : itemIdsToRemove) {
      int index = indexOf(itemId);
      if (index >= 0) queue.remove(index);
    }
    if (queue.isEmpty()) {
      stop();
      return;
    }
    if (indexOf(currentItemId) < 0) {
      currentItemId = queue.get(Math.min(currentIndex, queue.size() - 1)).getItemId();
      activeTrackIds = new long[0];
      setPosition(0);
    }
    notifyCallbacks(true);
  }

  public void queueJumpToItem(int itemId, long playPosition, @Nullable JSONObject customData) {
    // An unknown id is dropped without a word: every command here returns void, where the real
    // client returns a PendingResult that reports failure.
    if (indexOf(itemId) < 0) return;
    currentItemId = itemId;
    activeTrackIds = new long[0];
    setPosition(playPosition);
    notifyCallbacks(true);
  }

  public void play() {
    setPlayerState(MediaStatus.PLAYER_STATE_PLAYING);
  }

  public void pause() {
    setPlayerState(MediaStatus.PLAYER_STATE_PAUSED);
  }

  /** Stops playback; the receiver drops its queue and its media session ends. */
  public void stop() {
    if (mediaSessionId == 0) return;
    queue.clear();
    currentItemId = MediaQueueItem.INVALID_ITEM_ID;
    mediaSessionId = 0;
    playerState = MediaStatus.PLAYER_STATE_IDLE;
    activeTrackIds = new long[0];
    setPosition(0);
    notifyCallbacks(true);
  }

  public void seek(long position) {
    if (!hasMediaSession()) return;
    setPosition(position);
    notifyCallbacks(false);
  }

  public void setActiveMediaTracks(long[] trackIds) {
    if (!hasMediaSession()) return;
    activeTrackIds = trackIds.clone();
    notifyCallbacks(false);
  }

  public void setStreamMute(boolean muted) {
    mute = muted;
    notifyCallbacks(false);
  }

  /**
   * Stands in for the receiver having read the current item's manifest: its tracks join the current
   * media, as a receiver reports them.
   */
  public void setReceiverMediaTracks(List<MediaTrack> tracks) {
    MediaInfo mediaInfo = getMediaInfo();
    if (mediaInfo == null) return;
    mediaInfo.getWriter().setMediaTracks(tracks);
    notifyCallbacks(true);
  }

  public boolean isMute() {
    return mute;
  }

  public boolean hasMediaSession() {
    return mediaSessionId != 0;
  }

  public boolean isPlaying() {
    return playerState == MediaStatus.PLAYER_STATE_PLAYING;
  }

  @Nullable
  public MediaQueueItem getCurrentItem() {
    int index = indexOf(currentItemId);
    return index < 0 ? null : queue.get(index);
  }

  @Nullable
  public MediaInfo getMediaInfo() {
    MediaQueueItem item = getCurrentItem();
    return item == null ? null : item.getMedia();
  }

  @Nullable
  public MediaStatus getMediaStatus() {
    if (!hasMediaSession()) return null;
    return new MediaStatus.Builder()
        .setMediaSessionId(mediaSessionId)
        .setMediaInfo(getMediaInfo())
        .setQueueItems(new ArrayList<>(queue))
        .setCurrentItemId(currentItemId)
        .setPlayerState(playerState)
        .setStreamPosition(getApproximateStreamPosition())
        .setActiveTrackIds(activeTrackIds)
        .setIsMute(mute)
        .build();
  }

  public boolean isLiveStream() {
    MediaInfo mediaInfo = getMediaInfo();
    return mediaInfo != null && mediaInfo.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
  }

  /** The duration of the current media, 0 when there is none. */
  public long getStreamDuration() {
    MediaInfo mediaInfo = getMediaInfo();
    return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
  }

  /** The position extrapolated from the last known one while playing, within the duration when known. */
  public long getApproximateStreamPosition() {
    long position = positionMs;
    if (isPlaying()) position += SystemClock.elapsedRealtime() - positionRealtimeMs;
    long duration = getStreamDuration();
    return duration > 0 && !isLiveStream() ? Math.min(position, duration) : position;
  }

  /** The stand-in receiver plays a live stream at its edge: the seekable range ends where it plays. */
  public long getApproximateLiveSeekableRangeEnd() {
    return isLiveStream() ? getApproximateStreamPosition() : 0;
  }

  private void setPlayerState(int state) {
    if (!hasMediaSession() || playerState == state) return;
    setPosition(getApproximateStreamPosition());
    playerState = state;
    notifyCallbacks(false);
  }

  private void setPosition(long position) {
    positionMs = Math.max(0, position);
    positionRealtimeMs = SystemClock.elapsedRealtime();
  }

  private int indexOf(int itemId) {
    for (int i = 0; i < queue.size(); i++) {
      if (queue.get(i).getItemId() == itemId) return i;
    }
    return -1;
  }

  private void notifyCallbacks(boolean metadataChanged) {
    mainHandler.post(() -> {
      for (Callback callback : callbacks) {
        callback.onStatusUpdated();
        if (metadataChanged) callback.onMetadataUpdated();
      }
    });
  }
}
