// Stand-in for the framework's exception helper (com.tridium.util.ThrowableUtil).
package com.tridium.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableUtil
{
  private ThrowableUtil() {}

  /** The stack trace cut to its first lines. */
  public static String dumpToString(Throwable t, int maxLines)
  {
    String[] lines = dumpToString(t).split("\\R");
    return String.join(System.lineSeparator(), java.util.Arrays.copyOf(lines, Math.min(maxLines, lines.length)));
  }

  /** The stack trace as text; no exception gives an empty string. */
  public static String dumpToString(Throwable t)
  {
    if (t == null) return "";
    StringWriter s = new StringWriter();
    t.printStackTrace(new PrintWriter(s));
    return s.toString();
  }

  /** The exception's cause (what a wrapping exception carries), or null. */
  public static Throwable getCause(Throwable t) { return t == null ? null : t.getCause(); }
}
