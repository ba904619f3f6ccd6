// Stand-in for com.nielsen.app.sdk.AppSdk (the Nielsen App SDK is not served by any registry here).
// Measures nothing: it records each call it is told, in order.
package com.nielsen.app.sdk;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class AppSdk {
  /** One call: the method name and its argument (a JSON string, a number or null). */
  public record Call(String name, String argument) {}

  private final JSONObject config;
  private final List<Call> calls = new ArrayList<>();

  public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
    // The context and notifier go unused, so no event ever reaches the notifier; the real SDK
    // reports its events through it.
    this.config = config;
  }

  public void play(JSONObject channelInfo) {
    record("play", channelInfo.toString());
  }

  public void loadMetadata(JSONObject metadata) {
    record("loadMetadata", metadata.toString());
  }

  public void setPlayheadPosition(long seconds) {
    record("setPlayheadPosition", Long.toString(seconds));
  }

  public void stop() {
    record("stop", null);
  }

  public void end() {
    record("end", null);
  }

  /** The calls so far, oldest first. */
  public synchronized List<Call> calls() {
    return new ArrayList<>(calls);
  }

  public JSONObject config() {
    return config;
  }

  private synchronized void record(String name, String argument) {
    calls.add(new Call(name, argument));
  }
}
