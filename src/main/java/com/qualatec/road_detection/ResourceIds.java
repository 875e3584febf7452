/*
 * Holds integer resource identifiers grouped by resource type in nested holder classes. Each class
 * has a private constructor, so none can be instantiated. The fields are public static but not
 * final, so code can read them and also reassign them at run time.
 */
package com.qualatec.road_detection;

@SuppressWarnings("all")
public final class ResourceIds {
  private ResourceIds() {}

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_weixun = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 0x7f0d0000;

    private raw() {}
  }

  public static final class style {
    public static int LaunchTheme = 0x7f0f00a2;
    public static int NormalTheme = 0x7f0f00a3;

    private style() {}
  }

  public static final class drawable {
    public static int launch_background = 0x7f070065;
    public static int launch_logo = 0x7f070066;
    public static int launch_logo_weixun = 0x7f070067;

    private drawable() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f110000;

    private xml() {}
  }
}
