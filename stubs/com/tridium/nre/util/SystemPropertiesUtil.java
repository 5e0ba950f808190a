// Stand-in for the framework's system property helper (com.tridium.nre.util.SystemPropertiesUtil).
package com.tridium.nre.util;

public final class SystemPropertiesUtil
{
  private SystemPropertiesUtil() {}

  public static boolean setSystemProperty(String name, String value) { System.setProperty(name, value); return true; }
}
