// Stand-in for com.google.android.gms.cast.framework.CastSession (see CastContext): a session with one
// stand-in receiver, reached through its RemoteMediaClient; mute is the receiver's.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
  private final RemoteMediaClient remoteMediaClient;

  CastSession(String sessionId, RemoteMediaClient remoteMediaClient) {
    super(sessionId);
    this.remoteMediaClient = remoteMediaClient;
  }

  public RemoteMediaClient getRemoteMediaClient() {
    return remoteMediaClient;
  }

  public boolean isMute() {
    return remoteMediaClient.isMute();
  }

  /**
   * Mutes the stream, where the real CastSession mutes the receiver device.
   */
  public void setMute(boolean mute) {
    remoteMediaClient.setStreamMute(mute);
  }
}
