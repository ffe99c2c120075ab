package se.miroro.aya;

/** Application resource IDs. */
public final class R {

  private R() {}

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f07005d;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0d001c;

    private string() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f100000;

    private xml() {}
  }

  public static final class color {
    public static int paper = 0x7f050044;

    public static int maroon = 0x7f050035;

    private color() {}
  }

  public static final class style {
    public static int Theme_Aya = 0x7f0e010a;

    private style() {}
  }
}
