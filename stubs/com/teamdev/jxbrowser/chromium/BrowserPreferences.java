// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): process-wide settings of the engine (switches, folders, user agent).
package com.teamdev.jxbrowser.chromium;

public final class BrowserPreferences
{
  private BrowserPreferences() {}

  public static void setChromiumSwitches(String... switches) { BrowserPreferences.switches = switches.clone(); }
  public static String[] getChromiumSwitches() { return switches.clone(); }
  public static void setChromiumDir(String dir) { chromiumDir = dir; }
  public static String getChromiumDir() { return chromiumDir; }
  public static String getDefaultAcceptLanguage() { return java.util.Locale.getDefault().toLanguageTag(); }
  public static String getUserAgent() { return "Mozilla/5.0 (stand-in)"; }

  private static volatile String[] switches = new String[0];
  private static volatile String chromiumDir = "";
}
