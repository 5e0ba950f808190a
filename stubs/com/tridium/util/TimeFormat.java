// Stand-in for the framework's time formatting (com.tridium.util): a date written by a pattern of
// YYYY, MM and DD fields.
package com.tridium.util;

import javax.baja.sys.BAbsTime;

public final class TimeFormat
{
  private TimeFormat() {}

  /** The pattern used when none is given (set from the user options). */
  public static void setDefaultPattern(String pattern) { defaultPattern = pattern; }
  public static String getDefaultPattern() { return defaultPattern; }
  private static String defaultPattern = "YYYY-MM-DD";

  public static String format(BAbsTime t, String pattern)
  {
    return pattern
      .replace("YYYY", String.format("%04d", t.getYear()))
      .replace("MM", String.format("%02d", t.getMonth().getOrdinal() + 1))
      .replace("DD", String.format("%02d", t.getDay()));
  }
}
