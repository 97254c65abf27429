package app.cyneno.vpn;

public final class R {
  private R() {}

  public static final class color {
    public static int pig_icon_background = 0x7f020002;

    private color() {}
  }

  public static final class drawable {
    public static int little_pig_art = 0x7f040000;
    public static int little_pig_mono = 0x7f040001;

    private drawable() {}
  }

  public static final class mipmap {
    public static int little_pig = 0x7f080000;

    private mipmap() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0a0000;

    private style() {}
  }

  public static final class xml {
    public static int network_security = 0x7f0c0000;

    private xml() {}
  }
}
