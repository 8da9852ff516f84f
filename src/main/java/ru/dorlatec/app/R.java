package ru.dorlatec.app;

/** Application resource IDs. */
public final class R {
  private R() {}

  public static final class color {
    public static int bar = 0x7f050021;
    public static int bg = 0x7f050022;
    private color() {}
  }

  public static final class drawable {
    public static int ic_stat = 0x7f07005d;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;
    public static int channel_name = 0x7f0d0024;
    private string() {}
  }

  public static final class style {
    public static int Theme_Nuvora = 0x7f0e010a;
    private style() {}
  }

  public static final class xml {
    public static int update_paths = 0x7f100000;
    private xml() {}
  }
}
