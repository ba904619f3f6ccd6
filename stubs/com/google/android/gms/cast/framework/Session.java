// Stand-in for com.google.android.gms.cast.framework.Session (see CastContext): a session with a
// receiver, connected between its start and its end.
package com.google.android.gms.cast.framework;

public abstract class Session {
  private final String sessionId;
  boolean connected;

  protected Session(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public boolean isConnected() {
    return connected;
  }
}
