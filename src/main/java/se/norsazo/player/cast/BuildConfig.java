package se.norsazo.player.cast;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "se.norsazo.player.cast";
  public static final String BUILD_TYPE = "release";
  public static final String EXOPLAYER_VERSION = "2.18.7";
  public static final String LIBRARY_VERSION = "1.9.1";
  public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";
}
