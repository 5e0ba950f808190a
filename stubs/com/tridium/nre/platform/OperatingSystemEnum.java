// Stand-in for the station's runtime platform info (com.tridium.nre.platform): the host operating systems
// and which one this is (from os.name).
package com.tridium.nre.platform;

import java.util.Locale;

public enum OperatingSystemEnum
{
  qnx, linux, windows, other;

  public static boolean isOS(OperatingSystemEnum os) { return os == CURRENT; }

  private static OperatingSystemEnum current()
  {
    String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (name.contains("qnx")) return qnx;
    if (name.contains("linux")) return linux;
    if (name.contains("windows")) return windows;
    return other;
  }

  private static final OperatingSystemEnum CURRENT = current();
}
