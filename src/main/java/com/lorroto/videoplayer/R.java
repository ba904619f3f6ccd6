package com.lorroto.videoplayer;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorAccent = 0x7f06005e;
    public static int colorPrimary = 0x7f06005f;
    public static int colorPrimaryDark = 0x7f060060;
  }

  public static final class dimen {
    private dimen() {}

    public static int activity_horizontal_margin = 0x7f070056;
    public static int activity_vertical_margin = 0x7f070057;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f11002f;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f12000a;
  }
}
