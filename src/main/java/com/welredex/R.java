package com.welredex;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int accuracy = 0x7f040000;
    public static int alphaColor = 0x7f040032;
    public static int autoPlayAfterResume = 0x7f040041;
    public static int loopEndMs = 0x7f0402be;
    public static int loopSeekingMethod = 0x7f0402bf;
    public static int loopStartMs = 0x7f0402c0;
    public static int packed = 0x7f040351;
    public static int shader = 0x7f0403c6;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] AlphaMovieView = { 0x7f040000, 0x7f040032, 0x7f040041, 0x7f0402be, 0x7f0402bf, 0x7f0402c0, 0x7f040351, 0x7f0403c6 };
    public static int AlphaMovieView_accuracy = 0;
    public static int AlphaMovieView_alphaColor = 1;
    public static int AlphaMovieView_autoPlayAfterResume = 2;
    public static int AlphaMovieView_loopEndMs = 3;
    public static int AlphaMovieView_loopSeekingMethod = 4;
    public static int AlphaMovieView_loopStartMs = 5;
    public static int AlphaMovieView_packed = 6;
    public static int AlphaMovieView_shader = 7;
  }
}
