// Stand-in for androidx.media3.cast.CastPlayer (media3-cast is not served at 1.5.1): the Player that
// plays on a Cast receiver. It follows the CastContext's sessions (a session's RemoteMediaClient while one
// is connected, telling its SessionAvailabilityListener), sends the queue converted by its
// MediaItemConverter and the transport calls to the receiver, and reports the receiver's status as its
// state (a SimpleBasePlayer, so listeners hear of each change).
package androidx.media3.cast;

import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CastPlayer extends SimpleBasePlayer {
  /**
   * Unlike media3's CastPlayer, this stub offers no COMMAND_SET_REPEAT_MODE, so callers cannot
   * change the repeat mode.
   */
  private static final Commands COMMANDS = new Commands.Builder().addAll(
      COMMAND_PLAY_PAUSE, COMMAND_PREPARE, COMMAND_STOP, COMMAND_SEEK_TO_DEFAULT_POSITION,
      COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, COMMAND_SEEK_TO_PREVIOUS,
      COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, COMMAND_SEEK_TO_NEXT, COMMAND_SEEK_TO_MEDIA_ITEM, COMMAND_SEEK_BACK,
      COMMAND_SEEK_FORWARD, COMMAND_GET_CURRENT_MEDIA_ITEM, COMMAND_GET_TIMELINE, COMMAND_GET_METADATA,
      COMMAND_SET_MEDIA_ITEM, COMMAND_CHANGE_MEDIA_ITEMS, COMMAND_GET_TRACKS, COMMAND_RELEASE).build();

  private final CastContext castContext;
  private final MediaItemConverter mediaItemConverter;
  // The items last sent, by content id, so that the state gives them back as they were set.
  private final Map<String, MediaItem> mediaItemsByContentId = new HashMap<>();
  private final RemoteMediaClient.Callback statusCallback = new RemoteMediaClient.Callback() {
    @Override
    public void onStatusUpdated() {
      invalidateState();
    }
  };
  private final SessionManagerListener<Session> sessionListener = new SessionManagerListener<Session>() {
    @Override public void onSessionStarting(Session session) {}
    @Override public void onSessionStarted(Session session, String sessionId) { follow(session); }
    @Override public void onSessionStartFailed(Session session, int error) {}
    @Override public void onSessionEnding(Session session) {}
    @Override public void onSessionEnded(Session session, int error) { setRemoteMediaClient(null); }
    @Override public void onSessionResuming(Session session, String sessionId) {}
    @Override public void onSessionResumed(Session session, boolean wasSuspended) { follow(session); }
    @Override public void onSessionResumeFailed(Session session, int error) {}
    @Override public void onSessionSuspended(Session session, int reason) { setRemoteMediaClient(null); }
  };

  @Nullable private RemoteMediaClient remoteMediaClient;
  @Nullable private SessionAvailabilityListener sessionAvailabilityListener;
  private boolean playWhenReady;

  public CastPlayer(CastContext castContext, MediaItemConverter mediaItemConverter) {
    super(Looper.getMainLooper());
    this.castContext = castContext;
    this.mediaItemConverter = mediaItemConverter;
    castContext.getSessionManager().addSessionManagerListener(sessionListener);
    CastSession session = castContext.getSessionManager().getCurrentCastSession();
    remoteMediaClient = session != null ? session.getRemoteMediaClient() : null;
    if (remoteMediaClient != null) remoteMediaClient.registerCallback(statusCallback);
  }

  public void setSessionAvailabilityListener(@Nullable SessionAvailabilityListener listener) {
    sessionAvailabilityListener = listener;
  }

  private void follow(Session session) {
    if (session instanceof CastSession) setRemoteMediaClient(((CastSession) session).getRemoteMediaClient());
  }

  private void setRemoteMediaClient(@Nullable RemoteMediaClient client) {
    if (remoteMediaClient == client) return;
    if (remoteMediaClient != null) remoteMediaClient.unregisterCallback(statusCallback);
    remoteMediaClient = client;
    if (client != null) client.registerCallback(statusCallback);
    invalidateState();
    if (sessionAvailabilityListener == null) return;
    if (client != null) {
      sessionAvailabilityListener.onCastSessionAvailable();
    } else {
      sessionAvailabilityListener.onCastSessionUnavailable();
    }
  }

  @Override
  protected State getState() {
    State.Builder state = new State.Builder().setAvailableCommands(COMMANDS);
    RemoteMediaClient client = remoteMediaClient;
    MediaStatus status = client != null ? client.getMediaStatus() : null;
    if (status == null || status.getQueueItemCount() == 0) {
      return state.setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST).build();
    }
    if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) playWhenReady = true;
    if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) playWhenReady = false;
    ImmutableList.Builder<MediaItemData> playlist = ImmutableList.builder();
    for (MediaQueueItem item : status.getQueueItems()) {
      MediaInfo media = item.getMedia();
      MediaItem mediaItem = media != null ? mediaItemsByContentId.get(media.getContentId()) : null;
      long durationMs = media != null ? media.getStreamDuration() : C.TIME_UNSET;
      playlist.add(new MediaItemData.Builder(item.getItemId())
          .setMediaItem(mediaItem != null ? mediaItem : mediaItemConverter.toMediaItem(item))
          .setTracks(item.getItemId() == status.getCurrentItemId() ? tracksOf(status) : Tracks.EMPTY)
          .setDurationUs(durationMs > 0 ? durationMs * 1000 : C.TIME_UNSET)
          .setIsSeekable(true)
          .build());
    }
    Integer currentIndex = status.getIndexById(status.getCurrentItemId());
    return state
        .setPlaylist(playlist.build())
        .setCurrentMediaItemIndex(currentIndex != null ? currentIndex : 0)
        .setPlaybackState(status.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE ? STATE_ENDED : STATE_READY)
        .setPlayWhenReady(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_REMOTE)
        .setContentPositionMs(client::getApproximateStreamPosition)
        .build();
  }

  // The receiver's tracks of the current item, each a group of one format, selected when active.
  private static Tracks tracksOf(MediaStatus status) {
    MediaInfo media = status.getMediaInfo();
    List<MediaTrack> mediaTracks = media != null ? media.getMediaTracks() : null;
    if (mediaTracks == null) return Tracks.EMPTY;
    long[] active = status.getActiveTrackIds() != null ? status.getActiveTrackIds() : new long[0];
    ImmutableList.Builder<Tracks.Group> groups = ImmutableList.builder();
    for (MediaTrack track : mediaTracks) {
      Format format = new Format.Builder().setId(track.getContentId())
          .setContainerMimeType(track.getContentType()).setLanguage(track.getLanguage()).build();
      groups.add(new Tracks.Group(new TrackGroup(Long.toString(track.getId()), format), false,
          new int[] {C.FORMAT_HANDLED}, new boolean[] {Longs.contains(active, track.getId())}));
    }
    return new Tracks(groups.build());
  }

  @Override
  protected ListenableFuture<?> handleSetPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
    if (remoteMediaClient != null) {
      if (playWhenReady) remoteMediaClient.play(); else remoteMediaClient.pause();
    }
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handlePrepare() {
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleStop() {
    if (remoteMediaClient != null) remoteMediaClient.stop();
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleRelease() {
    setRemoteMediaClient(null);
    castContext.getSessionManager().removeSessionManagerListener(sessionListener);
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleSetMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
    if (remoteMediaClient == null || mediaItems.isEmpty()) return Futures.immediateVoidFuture();
    MediaQueueItem[] items = new MediaQueueItem[mediaItems.size()];
    mediaItemsByContentId.clear();
    for (int i = 0; i < items.length; i++) {
      items[i] = mediaItemConverter.toMediaQueueItem(mediaItems.get(i));
      mediaItemsByContentId.put(items[i].getMedia().getContentId(), mediaItems.get(i));
    }
    // The queue is always loaded with repeat off here, while media3's CastPlayer passes its
    // current repeat mode to queueLoad.
    remoteMediaClient.queueLoad(items, startIndex == C.INDEX_UNSET ? 0 : startIndex,
        MediaStatus.REPEAT_MODE_REPEAT_OFF, startPositionMs == C.TIME_UNSET ? 0 : startPositionMs, null);
    if (!playWhenReady) remoteMediaClient.pause();
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleRemoveMediaItems(int fromIndex, int toIndex) {
    MediaStatus status = remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;
    if (status == null) return Futures.immediateVoidFuture();
    int end = Math.min(toIndex, status.getQueueItemCount());
    int[] itemIds = new int[Math.max(0, end - fromIndex)];
    for (int i = fromIndex; i < end; i++) itemIds[i - fromIndex] = status.getItemByIndex(i).getItemId();
    remoteMediaClient.queueRemoveItems(itemIds, null);
    return Futures.immediateVoidFuture();
  }

  @Override
  protected ListenableFuture<?> handleSeek(int mediaItemIndex, long positionMs, @Player.Command int seekCommand) {
    MediaStatus status = remoteMediaClient != null ? remoteMediaClient.getMediaStatus() : null;
    if (status == null) return Futures.immediateVoidFuture();
    long position = positionMs == C.TIME_UNSET ? 0 : positionMs;
    MediaQueueItem item = mediaItemIndex == C.INDEX_UNSET ? null : status.getItemByIndex(mediaItemIndex);
    if (item == null || item.getItemId() == status.getCurrentItemId()) {
      remoteMediaClient.seek(position);
    } else {
      remoteMediaClient.queueJumpToItem(item.getItemId(), position, null);
    }
    return Futures.immediateVoidFuture();
  }
}
