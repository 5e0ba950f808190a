// Stand-in for the station's runtime platform info (com.tridium.nre.platform): the host operating systems
// the runtime tells apart, and which one this is (from os.name).
package com.tridium.nre.platform;

import java.util.Locale;

public enum OperatingSystemEnum
{
  qnx, windows, linux, other;

  public static boolean isOS(OperatingSystemEnum os) { return os == CURRENT; }

  private static final OperatingSystemEnum CURRENT =
    System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("qnx") ? qnx
    : System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows") ? windows
    : System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("linux") ? linux : other;
}
