package de.valleza.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int cue_launcher_background = 2131034154;
  }

  public static final class drawable {
    private drawable() {}

    public static int cue_emblem = 2131165278;

    public static int cue_launcher_foreground = 2131165279;

    public static int ic_launcher = 2131165367;

    public static int metricool_icon = 2131165368;
  }

  public static final class layout {
    private layout() {}

    public static int editor_player = 2131492893;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class style {
    private style() {}

    public static int Theme_ValleZa = 2131755310;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131886080;

    public static int file_paths = 2131886081;
  }
}
