// Stand-in for com.google.android.gms.cast.framework.SessionManager (see CastContext): starts and ends
// sessions with a stand-in receiver and tells its listeners and the cast state listeners, in the order
// the framework does: starting (CONNECTING), started (CONNECTED), ending, ended (NOT_CONNECTED).
package com.google.android.gms.cast.framework;

import androidx.annotation.Nullable;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
  private final CastContext castContext;
  private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();
  @Nullable private CastSession currentCastSession;

  SessionManager(CastContext castContext) {
    this.castContext = castContext;
  }

  @Nullable
  public CastSession getCurrentCastSession() {
    return currentCastSession;
  }

  public void addSessionManagerListener(SessionManagerListener<Session> listener) {
    listeners.add(listener);
  }

  public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
    listeners.remove(listener);
  }

  /**
   * Stands in for the user choosing a receiver in the Cast dialog (the MediaRouter): ends a current
   * session, then starts one with a new stand-in receiver.
   */
  public CastSession startSession() {
    endCurrentSession(true);
    CastSession session = new CastSession(UUID.randomUUID().toString(), new RemoteMediaClient());
    castContext.setCastState(CastState.CONNECTING);
    for (SessionManagerListener<Session> listener : listeners) listener.onSessionStarting(session);
    session.connected = true;
    currentCastSession = session;
    for (SessionManagerListener<Session> listener : listeners) {
      listener.onSessionStarted(session, session.getSessionId());
    }
    castContext.setCastState(CastState.CONNECTED);
    return session;
  }

  /** Ends the current session; with stopCasting the receiver also stops what it plays. */
  public void endCurrentSession(boolean stopCasting) {
    // Listeners hear of the end before this returns, on the caller's thread; the real
    // SessionManager ends a session asynchronously and reports it later.
    CastSession session = currentCastSession;
    if (session == null) return;
    for (SessionManagerListener<Session> listener : listeners) listener.onSessionEnding(session);
    if (stopCasting) session.getRemoteMediaClient().stop();
    session.connected = false;
    currentCastSession = null;
    for (SessionManagerListener<Session> listener : listeners) listener.onSessionEnded(session, 0);
    castContext.setCastState(CastState.NOT_CONNECTED);
  }
}
