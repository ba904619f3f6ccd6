// Stand-in for com.nielsen.app.sdk.IAppNotifier (the Nielsen App SDK is not served by any registry
// here): receives the SDK's events.
package com.nielsen.app.sdk;

public interface IAppNotifier {
  void onAppSdkEvent(long timestamp, int code, String description);
}
