// Stand-in for com.google.android.gms.cast.framework.CastStateListener (see CastContext).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
  void onCastStateChanged(int newState);
}
