// Stand-in for the framework's time formatting (com.tridium.util): a date written by a pattern of
// YYYY (or YY), MM, DD, HH, mm and ss fields.
package com.tridium.util;

import javax.baja.sys.BAbsTime;

public final class TimeFormat
{
  private TimeFormat() {}

  /** The pattern used when none is given (set from the user options). */
  public static void setDefaultPattern(String pattern) { defaultPattern = pattern; }
  public static String getDefaultPattern() { return defaultPattern; }
  private static String defaultPattern = "YYYY-MM-DD";

  /**
   * The fields of the date-time pattern of the context ("timeFormat" facet, else the default date
   * pattern and HH:mm:ss z, less the parts that the showDate, showTime, showSeconds and showTimeZone
   * facets turn off): 1 YY, 2 YYYY, 3 M, 4 MM, 5 MMM, 6 D, 7 DD, 8 h, 9 hh, 10 H, 11 HH,
   * 12 mm, 13 a, 14 ss, 15 z; any other entry is a literal character.
   */
  public static int[] pattern(javax.baja.sys.Context cx)
  {
    javax.baja.sys.BObject f = cx == null ? null : cx.getFacet("timeFormat");
    String p = f != null ? f.toString()
      : ((show(cx, "showDate") ? defaultPattern + " " : "") + (show(cx, "showTime") ? "HH:mm" + (show(cx, "showSeconds") ? ":ss" : "") : "")
         + (show(cx, "showTimeZone") ? " z" : "")).trim();
    String[] tokens = { "YYYY", "YY", "MMM", "MM", "M", "DD", "D", "hh", "h", "HH", "H", "mm", "a", "ss", "z" };
    int[] codes = { 2, 1, 5, 4, 3, 7, 6, 9, 8, 11, 10, 12, 13, 14, 15 };
    java.util.List<Integer> r = new java.util.ArrayList<>();
    int i = 0;
    next:
    while (i < p.length())
    {
      for (int k = 0; k < tokens.length; k++)
        if (p.startsWith(tokens[k], i)) { r.add(codes[k]); i += tokens[k].length(); continue next; }
      r.add((int)p.charAt(i++));
    }
    return r.stream().mapToInt(Integer::intValue).toArray();
  }

  /** A show facet of the context: shown unless the facet is false. */
  private static boolean show(javax.baja.sys.Context cx, String facet)
  {
    javax.baja.sys.BObject v = cx == null ? null : cx.getFacet(facet);
    return !(v instanceof javax.baja.sys.BBoolean) || ((javax.baja.sys.BBoolean)v).getBoolean();
  }

  public static String format(BAbsTime t, String pattern)
  {
    return pattern
      .replace("YYYY", String.format("%04d", t.getYear()))
      .replace("YY", String.format("%02d", t.getYear() % 100))
      .replace("MM", String.format("%02d", t.getMonth().getOrdinal() + 1))
      .replace("DD", String.format("%02d", t.getDay()))
      .replace("HH", String.format("%02d", t.getHour()))
      .replace("mm", String.format("%02d", t.getMinute()))
      .replace("ss", String.format("%02d", t.getSecond()));
  }

  /** The time in the pattern of the facets' timeFormat (else the default pattern and HH:mm:ss). */
  public static String format(BAbsTime t, javax.baja.sys.BFacets facets)
  {
    javax.baja.sys.BObject f = facets == null ? null : facets.get("timeFormat");
    return format(t, f != null ? f.toString() : defaultPattern + " HH:mm:ss");
  }

  /** The date part of the time, in the default pattern's order of year, month and day. */
  public static String formatDate(BAbsTime t, javax.baja.sys.Context cx)
  {
    return String.format("%04d-%02d-%02d", t.getYear(), t.getMonth().getOrdinal() + 1, t.getDay());
  }
}
