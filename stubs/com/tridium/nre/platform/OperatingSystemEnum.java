// Stand-in for the station's runtime platform info (com.tridium.nre.platform): the host operating systems
// the runtime tells apart, and which one this is (from os.name).
package com.tridium.nre.platform;

import java.util.Locale;

public enum OperatingSystemEnum
{
  qnx, windows, linux, other;

  public static boolean isOS(OperatingSystemEnum os) { return os == CURRENT; }

  private static final OperatingSystemEnum CURRENT = of(System.getProperty("os.name", "").toLowerCase(Locale.ROOT));

  private static OperatingSystemEnum of(String os)
  {
    return os.contains("qnx") ? qnx : os.startsWith("windows") ? windows : os.startsWith("linux") ? linux : other;
  }
}
