// Stand-in for com.google.android.gms.cast.framework.CastContext (play-services-cast-framework needs Google
// Play services and a Cast receiver device, neither of which exists here). One shared instance, loaded on
// the given executor as the framework does; one stand-in receiver is always in reach (NOT_CONNECTED until
// a session starts through its SessionManager).
package com.google.android.gms.cast.framework;

import android.content.Context;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class CastContext {
  @Nullable private static volatile CastContext sharedInstance;

  private final SessionManager sessionManager = new SessionManager(this);
  private final List<CastStateListener> castStateListeners = new CopyOnWriteArrayList<>();
  private int castState = CastState.NOT_CONNECTED;

  private CastContext() {}

  /** The shared instance, or null while it is not loaded. */
  @Nullable
  public static CastContext getSharedInstance() {
    return sharedInstance;
  }

  public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
    // The context goes unused, so no options provider is read; the real CastContext reads its
    // options provider from the app manifest through it and fails without one.
    return Tasks.call(executor, () -> {
      synchronized (CastContext.class) {
        if (sharedInstance == null) sharedInstance = new CastContext();
        return sharedInstance;
      }
    });
  }

  public SessionManager getSessionManager() {
    return sessionManager;
  }

  public void addCastStateListener(CastStateListener listener) {
    castStateListeners.add(listener);
  }

  public void removeCastStateListener(CastStateListener listener) {
    castStateListeners.remove(listener);
  }

  void setCastState(int state) {
    if (castState == state) return;
    castState = state;
    for (CastStateListener listener : castStateListeners) listener.onCastStateChanged(state);
  }
}
