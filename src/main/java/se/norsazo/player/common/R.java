package se.norsazo.player.common;

public final class R {
  private R() {}

  public static final class color {
    public static int subtitle_background_color=0x7f060316;

    private color() {}
  }

  public static final class font {
    public static int svt_undertext=0x7f090004;

    private font() {}
  }
}
